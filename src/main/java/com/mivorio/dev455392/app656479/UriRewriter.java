/*
 * Static helpers that adjust a Uri before the web page screen passes it to another app. The class
 * keeps no state and cannot be instantiated.
 */
package com.mivorio.dev455392.app656479;

import android.net.Uri;

/** Rewrites links before the web page screen hands them to another app. */
final class UriRewriter {

    private UriRewriter() {
    }

    /**
     * Rewrites the link by the rule the code names. The codes the screen passes are opaque and no
     * rule is known for them, so a uri with a code that has no rule comes back as given.
     */
    static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /** The link for an outside browser: a link without a scheme becomes an http link. */
    static Uri toExternalUri(Uri uri) {
        return uri.getScheme() == null ? Uri.parse("http://" + uri) : uri;
    }
}
