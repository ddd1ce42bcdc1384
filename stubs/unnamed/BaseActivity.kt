// Stand-in: the activity of the UI engine that MainActivity extends in the full app. That engine
// (its screens and method channels) is not rebuilt here; this is a plain Activity.
package unnamed

import android.app.Activity

open class BaseActivity : Activity()
