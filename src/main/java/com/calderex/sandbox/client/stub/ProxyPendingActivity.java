/*
 * Runs an activity whose creation, after the framework's own setup, is handed to a static
 * onCreate(Activity, Bundle) on the class HookBridge returns for "stub_ProxyPendingActivity",
 * passing itself and the saved state; failures are logged and the activity stays as created.
 */
package com.calderex.sandbox.client.stub;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.calderex.sandbox.protector.HookBridge;

import java.lang.reflect.Method;

public class ProxyPendingActivity extends Activity {

    private static final String TAG = ProxyPendingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework requires super.onCreate to run first, before the delegate touches the
        // activity.
        super.onCreate(savedInstanceState);
        // Delegate to the stub implementation resolved at runtime
        try {
            Class stub = HookBridge.lookupClass("stub_ProxyPendingActivity");
            Method onCreate = stub.getDeclaredMethod("onCreate", Activity.class, Bundle.class);
            onCreate.setAccessible(true);
            // The null receiver requires the looked-up method to be static.
            onCreate.invoke(null, this, savedInstanceState);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }
}
