/*
 * Maps activity classes to entries of the activity_000_classes string-array resource, and titles
 * to the parallel activity_000_titles array by the same index. It also routes options-menu
 * selections to MenuActions. A caller typically gets an index from getActivityIndex and passes it
 * to getActivityTitle.
 */
package com.mivorio.dev455392.app656479;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class ActivityHelper {

    static int getActivityIndex(Context context) {
        String[] arrayNames = context.getResources().getStringArray(R.array.activity_000_classes);
        String className = context.getClass().getName();
        String appPackageName = context.getPackageName() + ".";

        // Array entries are relative to the app package, so the entry "Main" matches the runtime
        // class "<package>.Main"; when no entry matches, the method returns -1.
        for (int i = 0, len = arrayNames.length; i < len; i++) {
            if (className.equals(appPackageName + arrayNames[i])) {
                return i;
            }
        }
        return -1;
    }

    static String getActivityTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] arrayTitle = res.getStringArray(R.array.activity_000_titles);
        String title = "";
        // An index of -1 or one past the array yields an empty title instead of an exception.
        if (arrayTitle != null && arrayTitle.length > 0 && index >= 0 && index < arrayTitle.length) {
            title = arrayTitle[index];
        }
        return title;
    }

    static String getActivityClassName(final Context context, final String className) {
        int[] classArrays = new int[]{R.array.activity_000_classes};
        for (int i = 0; i < classArrays.length; i++) {
            int classesId = classArrays[i];
            Resources res = context.getResources();
            String[] arrayNames = res.getStringArray(classesId);

            for (String arrayName : arrayNames) {
                // The match ignores case, but the result keeps the array entry's own casing, so
                // "main" finds entry "Main" and returns "<package>.Main"; an empty string means no
                // match.
                if (arrayName.equalsIgnoreCase(className)) {
                    return context.getPackageName() + "." + arrayName;
                }
            }
        }
        return "";
    }

    static boolean handleOptionsItem(AppCompatActivity activity, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return MenuActions.navigateHome(activity);
            case R.id.about:
                return MenuActions.showAbout(activity);
            default:
                return false;
        }
    }
}
