/*
 * Turns links into intents: plain view intents for outside content, and internal links whose host
 * maps to a screen class through ActivityHelper and whose path goes along as an extra.
 * launchInternalLink reports failure as false, while openUrl lets ActivityNotFoundException reach
 * the caller.
 */
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds and starts the intents the web page screen opens its links with. */
final class IntentHelper {

    /**
     * Extra key under which the target screen receives the page path.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev455392.app656479.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** A view intent for the uri with the given type. */
    static Intent createIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType sets both at once; calling setData and setType separately would clear the
        // other.
        intent.setDataAndType(uri, mimeType);
        return intent;
    }

    /**
     * Opens mivorio://SCREEN/PAGE: starts the screen whose entry in the launcher's class list is
     * SCREEN, given PAGE (if any) as the page to show. False when there is no such screen.
     */
    static boolean launchInternalLink(Activity activity, Uri uri) {
        String className = ActivityHelper.getActivityClassName(activity, uri.getHost());
        // An empty class name means the host matched no screen.
        if (className.isEmpty()) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, className);
        String page = uri.getPath();
        if (page != null && !page.isEmpty()) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the url in the app that views it; throws ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
