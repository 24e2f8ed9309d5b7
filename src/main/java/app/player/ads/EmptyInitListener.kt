package app.player.ads

import b.e.d
import b.e.f

/**
 * Ignores the status passed to a, so nothing reacts to this callback.
 */
internal object EmptyInitListener : d {
    override fun a(status: f) {
    }
}
