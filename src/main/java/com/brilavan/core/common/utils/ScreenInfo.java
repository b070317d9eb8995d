package com.brilavan.core.common.utils;

/**
 * A width and height in pixels.
 */
public class ScreenInfo {
    /**
     * Immutable. The values are not checked, so zero or negative sizes pass through.
     */
    private final int width;
    private final int height;

    public ScreenInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
