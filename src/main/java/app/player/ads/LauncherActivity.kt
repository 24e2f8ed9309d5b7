/*
 * Runs MainActivity unchanged except for an empty initContent hook.
 */
package app.player.ads

/**
 * The launcher activity: MainActivity as it is, with no content of its own to add.
 */
class LauncherActivity : MainActivity() {
    override fun initContent() {
    }
}
