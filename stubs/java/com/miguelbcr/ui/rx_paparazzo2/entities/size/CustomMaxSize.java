/*
 * Stand-in for the image picker library's CustomMaxSize (com.miguelbcr.ui.rx_paparazzo2), which no
 * registry here serves: the largest side, in pixels, that a picked image may have.
 */
package com.miguelbcr.ui.rx_paparazzo2.entities.size;

public class CustomMaxSize {
    private final int maxImageSize;

    public CustomMaxSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    public int getMaxImageSize() {
        return maxImageSize;
    }
}
