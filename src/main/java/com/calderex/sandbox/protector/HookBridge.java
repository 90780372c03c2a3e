/*
 * Wraps a class returned by native code and calls its static methods by reflection. init stores
 * that class from NativeHook.nativeInit2 and passes it a context and three resource ids, then
 * invokeGetObject and lookupClass forward a string to its static getObject and getClass methods.
 * init must run first: until then hookClass is null, and the resulting exception is caught, logged
 * and turned into a null result.
 */
package com.calderex.sandbox.protector;

import android.content.Context;
import android.util.Log;

import com.calderex.sandbox.R;

import java.lang.reflect.Method;

public class HookBridge {

    private static final String TAG = HookBridge.class.getSimpleName();
    /**
     * Set once by init and shared by the two lookup methods.
     */
    private static Class hookClass;


    public static Object invokeGetObject(String key) {
        try {
            Method method = hookClass.getDeclaredMethod("getObject", new Class[]{String.class});
            method.setAccessible(true);
            return method.invoke(null, key);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return null;
        }
    }

    public static void init(Context context) {
        try {
            hookClass = NativeHook.nativeInit2(context);
            try {
                Method method = hookClass.getDeclaredMethod("init", new Class[]{Context.class, int.class, int.class, int.class});
                method.setAccessible(true);
                // The three ints are resource ids from this app's R class, matching the three int
                // parameters looked up above.
                method.invoke(null, context, R.drawable.notification_default, R.layout.notification_empty_layout, R.id.empty);
            } catch (Exception e) {
                Log.e(TAG, "" + e);
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }

    }

    public static Class lookupClass(String name) {
        Class result = null;
        try {
            Method method = hookClass.getDeclaredMethod("getClass", new Class[]{String.class});
            method.setAccessible(true);
            result = (Class) method.invoke(null, name);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return result;
    }

}
