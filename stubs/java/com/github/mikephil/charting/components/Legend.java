// Small working replacement for MPAndroidChart (its 2.1 API, the members this app calls): the legend (not drawn by the stand-in charts).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
