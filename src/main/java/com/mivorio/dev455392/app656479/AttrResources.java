package com.mivorio.dev455392.app656479;

/** The attribute arrays the app's own views read (declared in res/values/attrs.xml). */
final class AttrResources {

    private AttrResources() {
    }

    static final class AspectRatioStyleable {
        /** 0 aspectMode (flags), 1 heightRatio, 2 parentId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioStyleable() {
        }
    }
}
