/*
 * Lets an object store and hand back the Glide request that is currently attached to it.
 */
package com.mivorio.dev455392.app656479;

import com.bumptech.glide.request.Request;

/** Holds the Glide request that loads into a view, so it can be cleared when the view is reused. */
public interface RequestHolder {
    Request getRequest();

    void setRequest(Request request);
}
