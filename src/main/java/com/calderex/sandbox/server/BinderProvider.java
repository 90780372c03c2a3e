package com.calderex.sandbox.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.calderex.sandbox.protector.HookBridge;

import java.lang.reflect.Method;

/**
 * Provider whose call() is forwarded to static methods of the class looked up as
 * "stub_BinderProvider". The query, insert, update, delete and getType methods do nothing.
 */
public class BinderProvider extends ContentProvider {
    private static final String TAG = BinderProvider.class.getSimpleName();
    private Class stubClass;

    @Override
    public boolean onCreate() {
        // The service is started before the stub lookup, so it starts even if the lookup or the
        // stub's onCreate fails.
        PluginService.startPluginService(getContext());
        stubClass = HookBridge.lookupClass("stub_BinderProvider");
        try {
            Method onCreateMethod = stubClass.getDeclaredMethod("onCreate", ContentProvider.class);
            onCreateMethod.setAccessible(true);
            return (Boolean) onCreateMethod.invoke(null, this);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        // Reached only after a logged failure; the provider still reports itself created.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle ret = null;
        try {
            Method callMethod = stubClass.getDeclaredMethod("call", String.class, String.class, Bundle.class);
            ret = (Bundle) callMethod.invoke(null, method, arg, extras);
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
        // If onCreate could not find the stub class, stubClass is null and every call returns
        // null.
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
