/*
 * Builds and shows a non-cancelable alert dialog with one neutral button when run. A caller passes
 * it to runOnUiThread so the dialog is created on the UI thread. All dialog content is fixed at
 * construction, and the icon is always the platform alert drawable.
 */
package com.jalrilia.trainingapps.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class AlertDialogRunnable implements Runnable
{
	final SplashScreenActivity activity;
	final String title;
	final String message;
	final String buttonText;
    final int iconId;
	final DialogInterface.OnClickListener listener;

	AlertDialogRunnable(SplashScreenActivity activity, String title, String message, String buttonText, DialogInterface.OnClickListener listener)
	{
		this.activity = activity;
		this.title = title;
		this.message = message;
		this.buttonText = buttonText;
		this.listener = listener;

        this.iconId = android.R.drawable.ic_dialog_alert;
	}

	@Override
	public void run()
	{
		// Because setCancelable(false) is set, back presses and outside taps do nothing, so the
		// neutral button's listener is the only way to leave the dialog.
		new AlertDialog.Builder(this.activity)
				.setTitle(this.title)
				.setMessage(this.message)
				.setNeutralButton(this.buttonText, this.listener)
				.setCancelable(false)
				.setIcon(this.iconId)
				.show();
	}
}
