/*
 * BroadcastReceiver base that keeps a flag that callers set and read to track whether the receiver
 * is registered.
 */
package com.cydezo.util;

import android.content.BroadcastReceiver;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    private boolean isRegister;

    public void setRegister(boolean isRegister) {
        this.isRegister = isRegister;
    }

    public boolean isRegister() {
        return isRegister;
    }

}
