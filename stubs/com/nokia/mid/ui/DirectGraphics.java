package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone vendor's UI API, which no registry serves: only the image drawing with a
 * manipulation that GameCanvas uses. DirectUtils hands out the working implementation.
 */
public interface DirectGraphics {

    /** Draws the image mirrored left to right. */
    int FLIP_HORIZONTAL = 1;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
