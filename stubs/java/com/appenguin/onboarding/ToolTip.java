// Stand-in for appenguin onboarding (tooltip options): the animation, gravity and position values the app passes to PVActionBarActivity.addTooltip.
package com.appenguin.onboarding;

public final class ToolTip {

    public enum AnimationType {
        FROM_MASTER_VIEW
    }

    public enum Gravity {
        CENTER
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    private ToolTip() {
    }
}
