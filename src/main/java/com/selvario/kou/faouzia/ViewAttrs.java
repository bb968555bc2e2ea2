package com.selvario.kou.faouzia;

/** The attribute arrays the custom views read with obtainStyledAttributes. */
public final class ViewAttrs {
    private ViewAttrs() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /** adjust, heightRatio, referenceView, widthRatio (indices 0 to 3). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
