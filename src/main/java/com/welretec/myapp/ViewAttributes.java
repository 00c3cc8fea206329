package com.welretec.myapp;

/**
 * Attribute sets that the app's custom views read.
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class AspectRatioStyleable {

        /** fit (flags: width=1, height=2), heightRatio, parentId, widthRatio: indexes 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioStyleable() {
        }
    }
}
