// Small working replacement for MPAndroidChart (its 2.1 API, the members this app calls): easing names; the stand-in charts move at once.
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        Linear,
        EaseInOutQuad,
        EaseOutBack
    }
}
