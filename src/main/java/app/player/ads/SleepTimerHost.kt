package app.player.ads

/**
 * The activity whose player and countdown view a SleepTimer drives.
 */
internal class SleepTimerHost(val activity: MainActivity)
