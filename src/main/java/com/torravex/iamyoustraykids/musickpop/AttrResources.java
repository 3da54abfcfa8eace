package com.torravex.iamyoustraykids.musickpop;

/**
 * Attribute id arrays for obtainStyledAttributes; each lists its ids in ascending order.
 */
public final class AttrResources {

    public static final class Styleable {
        /**
         * 0 drive flags (width 1, height 2), 1 aspect height, 2 reference view id, 3 aspect width.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.aspectDrive, R.attr.aspectHeight, R.attr.aspectReferenceView, R.attr.aspectWidth
        };
    }
}
