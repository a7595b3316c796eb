/*
 * Static handlers for the shared menu items; each returns true so the caller can report the item
 * as consumed.
 */
package com.mivorio.dev455392.app656479;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/** The menu items that every screen shares. */
final class MenuActions {

    /** Goes back to the launcher, closing the screens above it. */
    static boolean navigateHome(AppCompatActivity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP finishes the screens above an existing launcher and SINGLE_TOP reuses that
        // launcher instead of creating another, so Home never stacks a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    static boolean showAbout(AppCompatActivity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, but the checked exception must be caught;
            // the message then shows an empty version.
            version = "";
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setMessage(activity.getString(R.string.about_text, activity.getString(R.string.app_name), version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
