// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): only what the app calls.
package com.github.mikephil.charting.data;

/** A point drawn as a filled circle of the given size. */
public class BubbleEntry extends Entry {
    private final float size;

    public BubbleEntry(float x, float y, float size) {
        super(x, y);
        this.size = size;
    }

    public float getSize() { return size; }
}
