package analytics

import android.os.Bundle

/**
 * Stand-in for the analytics service (none is served here): records each event in order.
 */
object Analytics {
    val events = mutableListOf<Pair<String, Bundle>>()

    fun logEvent(name: String, params: Bundle) {
        events += name to params
    }
}
