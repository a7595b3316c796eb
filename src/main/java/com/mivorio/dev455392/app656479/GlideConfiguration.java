/*
 * Glide module that sets the decode format to prefer 32-bit ARGB_8888 bitmaps and registers no
 * additional components.
 */
package com.mivorio.dev455392.app656479;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components are kept.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
