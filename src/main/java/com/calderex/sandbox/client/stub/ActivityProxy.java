/*
 * Provides an abstract Activity base and fifty empty concrete subclasses, P0 to P49, whose only
 * behaviour is the inherited onCreate. That method first runs the framework's own creation with no
 * saved state. It then looks up a class through HookBridge by the key "stub_ActivityProxy" and
 * reflectively calls that class's static onCreate(Activity, Bundle), passing this activity and the
 * real saved state. Any failure on that path is logged and swallowed, which leaves a bare created
 * activity.
 */
package com.calderex.sandbox.client.stub;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.calderex.sandbox.protector.HookBridge;

import java.lang.reflect.Method;

public abstract class ActivityProxy extends Activity {
    /**
     * The tag is taken from ActivityProxy.class, so the P subclasses and ActivityDialogProxy also
     * log under "ActivityProxy".
     */
    private static final String TAG = ActivityProxy.class.getSimpleName();

    /**
     * Each P class is a separate concrete Activity with the implicit public no-argument
     * constructor that the framework uses to create activities by name.
     */
    public static class P0 extends ActivityProxy {
    }

    public static class P1 extends ActivityProxy {
    }

    public static class P10 extends ActivityProxy {
    }

    public static class P11 extends ActivityProxy {
    }

    public static class P12 extends ActivityProxy {
    }

    public static class P13 extends ActivityProxy {
    }

    public static class P14 extends ActivityProxy {
    }

    public static class P15 extends ActivityProxy {
    }

    public static class P16 extends ActivityProxy {
    }

    public static class P17 extends ActivityProxy {
    }

    public static class P18 extends ActivityProxy {
    }

    public static class P19 extends ActivityProxy {
    }

    public static class P2 extends ActivityProxy {
    }

    public static class P20 extends ActivityProxy {
    }

    public static class P21 extends ActivityProxy {
    }

    public static class P22 extends ActivityProxy {
    }

    public static class P23 extends ActivityProxy {
    }

    public static class P24 extends ActivityProxy {
    }

    public static class P25 extends ActivityProxy {
    }

    public static class P26 extends ActivityProxy {
    }

    public static class P27 extends ActivityProxy {
    }

    public static class P28 extends ActivityProxy {
    }

    public static class P29 extends ActivityProxy {
    }

    public static class P3 extends ActivityProxy {
    }

    public static class P30 extends ActivityProxy {
    }

    public static class P31 extends ActivityProxy {
    }

    public static class P32 extends ActivityProxy {
    }

    public static class P33 extends ActivityProxy {
    }

    public static class P34 extends ActivityProxy {
    }

    public static class P35 extends ActivityProxy {
    }

    public static class P36 extends ActivityProxy {
    }

    public static class P37 extends ActivityProxy {
    }

    public static class P38 extends ActivityProxy {
    }

    public static class P39 extends ActivityProxy {
    }

    public static class P4 extends ActivityProxy {
    }

    public static class P40 extends ActivityProxy {
    }

    public static class P41 extends ActivityProxy {
    }

    public static class P42 extends ActivityProxy {
    }

    public static class P43 extends ActivityProxy {
    }

    public static class P44 extends ActivityProxy {
    }

    public static class P45 extends ActivityProxy {
    }

    public static class P46 extends ActivityProxy {
    }

    public static class P47 extends ActivityProxy {
    }

    public static class P48 extends ActivityProxy {
    }

    public static class P49 extends ActivityProxy {
    }

    public static class P5 extends ActivityProxy {
    }

    public static class P6 extends ActivityProxy {
    }

    public static class P7 extends ActivityProxy {
    }

    public static class P8 extends ActivityProxy {
    }

    public static class P9 extends ActivityProxy {
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of savedInstanceState, so the framework restores no saved state
        // into this activity itself; the real bundle goes only to the forwarded method.
        super.onCreate(null);
        try {
            // Forwards creation to the implementation class resolved at runtime.
            Class klass = HookBridge.lookupClass("stub_ActivityProxy");
            // getDeclaredMethod finds only a method declared on that class itself with exactly the
            // parameters (Activity, Bundle). An inherited method or one with other parameter types
            // throws NoSuchMethodException, which the catch below handles.
            Method callOnCreate = klass.getDeclaredMethod("onCreate", Activity.class, Bundle.class);
            callOnCreate.setAccessible(true);
            // The null receiver works only if the target method is static; otherwise invoke throws
            // NullPointerException. Exceptions thrown inside the target arrive wrapped in
            // InvocationTargetException.
            callOnCreate.invoke(null, this, savedInstanceState);
        } catch (Exception e) {
            // Only the exception's toString is logged, with no stack trace, and the activity stays
            // open with nothing further set up.
            Log.e(TAG, "" + e);
        }
    }
}
