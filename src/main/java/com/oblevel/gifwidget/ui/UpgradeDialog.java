/*
 * Shows a dialog whose positive button opens the store details page of the pro package and whose
 * negative button only closes the dialog.
 */
package com.oblevel.gifwidget.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.oblevel.gifwidget.R;

/**
 * Drop-in upgrade dialog, can be added to an activity.
 */
public class UpgradeDialog {

    public static void show(final Context context) {
        new AlertDialog.Builder(context)
                .setView(R.layout.dialog_upgrade)
                .setPositiveButton(R.string.dialog_upgrade_market_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The referrer is percent-encoded, with %3D standing for '=', so
                        // utm_source=gifwidget stays a single value of the referrer parameter.
                        String url = "market://details?id=" + "com.oblevel.gifwidgetpro" + "&referrer=utm_source%3Dgifwidget";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        // The context may not be an Activity, so a new task is requested; a
                        // missing store handler is caught and reported with a toast.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, "Market activity not found", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_upgrade_close_button, null)
                .show();
    }
}
