/*
 * Dialog callback that ignores its dialog and returns Unit.
 */
package app.player.ads

import com.afollestad.materialdialogs.MaterialDialog

internal object NoOpDialogAction : Function1<MaterialDialog, Unit> {
    override operator fun invoke(dialog: MaterialDialog) = Unit
}
