/*
 * Contract the dialog fragments use to find where to report: the host returns a handler chosen by
 * the dialog's tag.
 */
package com.tallero.ui.activities;

import android.os.Handler;

/**
 * An activity that hosts the dialogs of com.tallero.ui.dialogs. Each dialog asks for the handler
 * under its own fragment tag and reports its result there; null means nothing is reported.
 */
public interface HostActivity
{
	Handler getDialogHandler(String tag);
}
