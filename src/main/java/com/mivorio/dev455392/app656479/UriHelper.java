/*
 * Static, stateless helpers that sort a Uri by its scheme and turn links into text for display or
 * into a Uri for the dialer. The private constructor keeps the class from being instantiated.
 */
package com.mivorio.dev455392.app656479;

import android.net.Uri;

/** Sorts and shows the links of the web page screen. */
final class UriHelper {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriHelper() {
    }

    /** An in-app link, mivorio://SCREEN/PAGE, opens a screen of this app. */
    static boolean isInternalLink(Uri uri) {
        // The scheme is compared exactly and case-sensitively, and a relative link has a null
        // scheme, which gives false rather than throwing.
        return "mivorio".equals(uri.getScheme());
    }

    /** A local page (a file, such as the app's own asset pages, or an about: page) loads in place. */
    static boolean isLocalUrl(Uri uri) {
        return "file".equals(uri.getScheme()) || "about".equals(uri.getScheme());
    }

    /** The link as a person reads it, with escaped characters decoded. */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** An asset page's address without the asset prefix. */
    static String formatForDisplay(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }

    /** A tel: link in the form the dialer takes: the number alone, encoded as one part. */
    static Uri toPhoneUri(Uri uri) {
        // getSchemeSpecificPart gives the decoded text after tel:, and fromParts encodes it again
        // as one opaque part with no fragment.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
