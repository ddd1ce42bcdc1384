/*
 * Registers a broadcast receiver through two Context overloads.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/** Registers an exported receiver, as the plain registerReceiver call does. */
object ReceiverRegistrar {
    fun registerOnApi33(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        // RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver; this overload
        // exists from API 33.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    }

    fun registerOnApi26(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        // With no permission and a null scheduler, onReceive runs on the main thread; flags are 0.
        context.registerReceiver(receiver, filter, null, null, 0)
    }
}
