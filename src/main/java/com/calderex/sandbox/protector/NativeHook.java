/*
 * Loads the native library "sahelper" when the class is first initialized and declares its two
 * native entry points; a load failure is only logged.
 */
package com.calderex.sandbox.protector;

import android.content.Context;
import android.util.Log;

public class NativeHook {

    public static boolean is64Bit;

    static {
        try {
            System.loadLibrary("sahelper");
        } catch (Throwable e) {
            Log.e("TAG", "" + e);
        }
    }

    public static native void nativeInit1(Context context, String appDir);

    public static native Class nativeInit2(Context context);

}
