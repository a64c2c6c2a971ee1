package com.tencent.klevin.ads.ad;

/** An ad's size in dp; zero or less on a side means that side fills its parent. */
public class AdSize {

    private final float width;
    private final float height;

    /**
     * There are no checks: any float, zero or negative included, is kept as given.
     */
    public AdSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
