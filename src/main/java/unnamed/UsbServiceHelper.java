/*
 * Shows a dialog offering to open the store page for a missing package. The dialog is kept in a
 * field so it can be hidden and shown again. The class also checks whether the ANT USB service
 * package is installed. The context must be an Activity for the yes button to work, because it is
 * cast to one.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class UsbServiceHelper {
	AlertDialog dialog;
	Context context;
	public UsbServiceHelper(Context context) {
		super();
		this.context=context;
	}
	public void showMissingDependencyDialog(String title, final String packageName) {
        // Only one dialog exists at a time. A call made while a dialog is showing is ignored,
        // along with its title and package.
        boolean showDialog = (null == dialog || !dialog.isShowing());

        if(showDialog)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

            builder.setTitle(AppResources2.StringResources.missing_dependency_dialog_title);
            builder.setMessage(String.format(context.getString(AppResources2.StringResources.missing_dependency_dialog_message), title));

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Builds a market: URI from the package name and launches it in a new task.
                    Intent startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
                    startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    ((Activity)context).startActivity(startStore);
                    dialog.dismiss();
                    // Clearing the field lets the next call build a fresh dialog. dismissDialog
                    // keeps the field, so showDialog can show it again.
                    UsbServiceHelper.this.dialog=null;
                }
            });

            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    UsbServiceHelper.this.dialog=null;
                }
            });

            dialog = builder.create();
            dialog.show();
        }
    }
	public void dismissDialog() {
		if (dialog!=null && dialog.isShowing())
			dialog.dismiss();
	}
	public void showDialog() {
		if (dialog!=null && !dialog.isShowing())
			dialog.show();
	}
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
	 * maps to false after the stack trace is printed.
	 */
	public boolean isUsbServiceInstalled() {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo("com.dsi.ant.usbservice", PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
            installed = false;
        }
        return installed;
	}
	public void promptUsbServiceInstall() {
    	// Uses the same dialog path with a fixed title and the USB service package.
    	showMissingDependencyDialog("ANT USB Service", "com.dsi.ant.usbservice");
	}
}
