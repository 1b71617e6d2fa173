// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): only what the app calls.
package com.github.mikephil.charting.components;

/**
 * The legend; the app only switches it off, so the stand-in never draws one.
 */
public class Legend extends ComponentBase {
}
