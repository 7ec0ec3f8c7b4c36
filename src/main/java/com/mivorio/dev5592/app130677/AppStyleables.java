package com.mivorio.dev5592.app130677;

/**
 * The attribute sets the project's own views read (declared in res/values/attrs.xml).
 */
public final class AppStyleables {
    public static final class ScrimStyleables {
        /** Index 0: insetForeground, the drawable drawn over the system-window insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;

        private ScrimStyleables() {
        }
    }

    private AppStyleables() {
    }
}
