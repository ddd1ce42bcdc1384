/*
 * Marker interfaces with no members, which callers hand around.
 */
package unnamed

/** What AppUtils' own members are handed by their callers. */
interface ViewBinder

interface CommandMessage

interface ChildListener
