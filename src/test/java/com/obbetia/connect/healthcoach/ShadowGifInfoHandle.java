package com.obbetia.connect.healthcoach;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A GIF reads as one frame of 1x1 pixels, without its native decoder. */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle")
public class ShadowGifInfoHandle {

    @Implementation
    protected static int getWidth(long gifFileInPtr) {
        return 1;
    }

    @Implementation
    protected static int getHeight(long gifFileInPtr) {
        return 1;
    }

    @Implementation
    protected static int getNumberOfFrames(long gifFileInPtr) {
        return 1;
    }
}
