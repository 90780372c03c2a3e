/*
 * Gives the host a content provider whose only working entry point is call(), which forwards each
 * call by reflection to a static method on a class that HookBridge looks up under the key
 * "stub_ContentProviderProxy", passing this provider along with the call's arguments. The data
 * methods (query, getType, insert, delete, update) do nothing and return null or 0. The fifty
 * empty nested subclasses P0 to P49 inherit exactly this behaviour, giving fifty distinct class
 * names that act the same way.
 */
package com.calderex.sandbox.client.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.calderex.sandbox.protector.HookBridge;

import java.lang.reflect.Method;

public class ContentProviderProxy extends ContentProvider {

    private static final String TAG = ContentProviderProxy.class.getSimpleName();

    @Override
    public boolean onCreate() {
        // Nothing is prepared at startup because all the work happens per call(), so reporting
        // success here is enough.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Stays null whenever the lookup or the invocation fails, so the caller receives a null
        // Bundle rather than an exception.
        Bundle result = null;
        // Delegate to the stub implementation resolved at runtime
        try {
            Class<?> stub = HookBridge.lookupClass("stub_ContentProviderProxy");
            // The target's signature must match exactly: the provider first, then method, arg and
            // extras in that order; any other shape throws NoSuchMethodException, which the catch
            // below absorbs.
            Method call = stub.getDeclaredMethod("call", ContentProvider.class, String.class,String.class, Bundle.class);
            call.setAccessible(true);
            // The null receiver means the looked-up method must be static; passing this lets it
            // know which provider instance (for example which P-subclass) received the call.
            result = (Bundle) call.invoke(null, this, method, arg, extras);
        } catch (Exception e) {
            // Failures thrown inside the target arrive wrapped in InvocationTargetException and
            // are only logged here, never rethrown.
            Log.e(TAG, e + "");
        }
        return result;
    }
    /**
     * The data operations below are deliberate no-ops that return null or 0; only call() reaches
     * the delegate.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override
    public String getType(Uri uri) { return null; }
    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    /**
     * Each numbered subclass adds nothing and behaves exactly like the parent.
     */
    public static class P0 extends ContentProviderProxy {
    }
    public static class P1 extends ContentProviderProxy {
    }
    public static class P2 extends ContentProviderProxy {
    }
    public static class P3 extends ContentProviderProxy {
    }
    public static class P4 extends ContentProviderProxy {
    }
    public static class P5 extends ContentProviderProxy {
    }
    public static class P6 extends ContentProviderProxy {
    }
    public static class P7 extends ContentProviderProxy {
    }
    public static class P8 extends ContentProviderProxy {
    }
    public static class P9 extends ContentProviderProxy {
    }
    public static class P10 extends ContentProviderProxy {
    }
    public static class P11 extends ContentProviderProxy {
    }
    public static class P12 extends ContentProviderProxy {
    }
    public static class P13 extends ContentProviderProxy {
    }
    public static class P14 extends ContentProviderProxy {
    }
    public static class P15 extends ContentProviderProxy {
    }
    public static class P16 extends ContentProviderProxy {
    }
    public static class P17 extends ContentProviderProxy {
    }
    public static class P18 extends ContentProviderProxy {
    }
    public static class P19 extends ContentProviderProxy {
    }
    public static class P20 extends ContentProviderProxy {
    }
    public static class P21 extends ContentProviderProxy {
    }
    public static class P22 extends ContentProviderProxy {
    }
    public static class P23 extends ContentProviderProxy {
    }
    public static class P24 extends ContentProviderProxy {
    }
    public static class P25 extends ContentProviderProxy {
    }
    public static class P26 extends ContentProviderProxy {
    }
    public static class P27 extends ContentProviderProxy {
    }
    public static class P28 extends ContentProviderProxy {
    }
    public static class P29 extends ContentProviderProxy {
    }
    public static class P30 extends ContentProviderProxy {
    }
    public static class P31 extends ContentProviderProxy {
    }
    public static class P32 extends ContentProviderProxy {
    }
    public static class P33 extends ContentProviderProxy {
    }
    public static class P34 extends ContentProviderProxy {
    }
    public static class P35 extends ContentProviderProxy {
    }
    public static class P36 extends ContentProviderProxy {
    }
    public static class P37 extends ContentProviderProxy {
    }
    public static class P38 extends ContentProviderProxy {
    }
    public static class P39 extends ContentProviderProxy {
    }
    public static class P40 extends ContentProviderProxy {
    }
    public static class P41 extends ContentProviderProxy {
    }
    public static class P42 extends ContentProviderProxy {
    }
    public static class P43 extends ContentProviderProxy {
    }
    public static class P44 extends ContentProviderProxy {
    }
    public static class P45 extends ContentProviderProxy {
    }
    public static class P46 extends ContentProviderProxy {
    }
    public static class P47 extends ContentProviderProxy {
    }
    public static class P48 extends ContentProviderProxy {
    }
    public static class P49 extends ContentProviderProxy {
    }
}
