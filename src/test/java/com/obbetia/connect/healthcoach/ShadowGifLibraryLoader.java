package com.obbetia.connect.healthcoach;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The GIF library's native code is not loaded on the JVM. */
@Implements(className = "pl.droidsonroids.gif.LibraryLoader")
public class ShadowGifLibraryLoader {

    @Implementation
    protected static void loadLibrary() {
    }
}
