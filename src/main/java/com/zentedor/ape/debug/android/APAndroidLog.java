/*
 * Forwards each APLog level call, verbose through error, to the android.util.Log method of the
 * same level, passing tag, message and throwable unchanged so the output lands in the platform
 * log.
 */
package com.zentedor.ape.debug.android;

import android.util.Log;

import com.zentedor.ape.debug.APLog;

public class APAndroidLog implements APLog {

    //region APLog Members

    @Override
    public void v(String tag, String msg, Throwable exception) {
        Log.v(tag, msg, exception);
    }

    @Override
    public void d(String tag, String msg, Throwable exception) {
        Log.d(tag, msg, exception);
    }

    @Override
    public void i(String tag, String msg, Throwable exception) {
        Log.i(tag, msg, exception);
    }

    @Override
    public void w(String tag, String msg, Throwable exception) {
        Log.w(tag, msg, exception);
    }

    @Override
    public void e(String tag, String msg, Throwable exception) {
        Log.e(tag, msg, exception);
    }

    //endregion
}
