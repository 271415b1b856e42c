package com.mivorio.dev236075.app222733;

/**
 * Resource arrays that views read their attributes with.
 */
final class AppResources {
    private AppResources() {
    }

    static final class AppStyleables {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private AppStyleables() {
        }
    }
}
