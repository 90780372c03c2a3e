/*
 * Forwards content requests that arrive on a wrapper URI to the real provider the URI names. The
 * wrapper's path carries a user id, a package name and an authority, and the target URI is
 * embedded at the end of the string after a later "content:". resolveRoute turns that into a
 * ProviderRoute. getProviderClient then asks the ActivityManager object from HookBridge for the
 * provider's binder and wraps it in a reflectively built ContentProviderClient. Each overridden
 * operation calls that client with the embedded URI. A route and a client are rebuilt on every
 * request, and a failure at any step yields null or 0 instead of an exception.
 */
package com.calderex.sandbox.client.stub;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.calderex.sandbox.protector.HookBridge;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public class ExternalContentProviderProxy extends ContentProvider {
    /**
     * Holds the user a request is for, the provider to reach, and the embedded target URI that is
     * actually sent, not the incoming wrapper URI.
     */
    class ProviderRoute {
        public final int userId;
        public final ProviderInfo providerInfo;
        public final Uri uri;

        public ProviderRoute(int userId, ProviderInfo providerInfo, Uri uri) {
            this.userId = userId;
            this.providerInfo = providerInfo;
            this.uri = uri;
        }
    }

    /**
     * Returns null when the path has fewer than three segments, the first segment is not an
     * integer, no provider can be found, or no embedded content URI follows; the do/while(false)
     * lets each failure break out to the single return.
     */
    private ProviderRoute resolveRoute(Uri uri) {
        ProviderRoute route;
        do {
            List<String> segments = uri.getPathSegments();
            // For a path such as /0/com.example.app/com.example.data/..., this gives userId 0,
            // package com.example.app and authority com.example.data.
            if (segments == null || segments.size() < 3) {
                route = null;
                break;
            }

            int userId;
            try {
                // A first segment like "abc" throws NumberFormatException, which ends resolution
                // with a null route.
                userId = Integer.parseInt(segments.get(0));
            } catch (Exception e) {
                route = null;
                break;
            }
            String packageName = segments.get(1);
            String authority = segments.get(2);
            // Look up the provider among the providers declared by the package
            ProviderInfo providerInfo = null;
            try {
                // First attempt: ask the sandbox package manager for the package's providers in
                // this user and take the first whose authority equals the third segment;
                // exceptions are ignored so the fallback below still runs.
                Object pm = HookBridge.invokeGetObject("client_PackageManager");
                Method getPackageInfo = pm.getClass().getDeclaredMethod("getPackageInfo", String.class, int.class, int.class);
                getPackageInfo.setAccessible(true);
                PackageInfo packageInfo = (PackageInfo) getPackageInfo.invoke(pm, packageName, PackageManager.GET_PROVIDERS, userId);
                if (packageInfo != null && packageInfo.providers != null) {
                    for (ProviderInfo info : packageInfo.providers) {
                        if (TextUtils.equals(info.authority, authority)) {
                            providerInfo = info;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // Fallback: let the host's own PackageManager resolve the authority, then accept the
            // result only if the sandbox package manager also reports that package for this user.
            if (providerInfo == null) {
                ProviderInfo resolved = getContext().getPackageManager().resolveContentProvider(authority, 0);
                try {
                    Object pm = HookBridge.invokeGetObject("client_PackageManager");
                    // Make sure the provider's package is installed for this user
                    Method getPackageInfo = pm.getClass().getDeclaredMethod("getPackageInfo", String.class, int.class, int.class);
                    getPackageInfo.setAccessible(true);
                    // Flags 0 suffice because only the package's existence for this user is
                    // checked; a null result or an unresolved authority ends with no route.
                    PackageInfo packageInfo = resolved == null ? null : (PackageInfo) getPackageInfo.invoke(pm, resolved.packageName, 0, userId);
                    if (packageInfo == null || resolved == null) {
                        route = null;
                        break;
                    }
                    providerInfo = resolved;
                } catch (Exception e) {
                    Log.e("", e + "");
                    route = null;
                    break;
                }
            }
            try {
                String uriStr = uri.toString();
                // lastIndexOf picks the final "content:", so the target is the tail of the string.
                // Index 0 means the only occurrence is the wrapper's own scheme, leaving nothing
                // to forward. A -1 index makes substring throw, which the catch turns into a null
                // route.
                int index = uriStr.lastIndexOf("content:");
                if (index != 0) {
                    String raw = uri.toString().substring(index, uriStr.length());
                    if (!raw.startsWith("content://") && raw.startsWith("content:/")) {
                        raw = raw.replaceFirst("content:/", "content://");
                    }
                    route = new ProviderRoute(userId, providerInfo, Uri.parse(raw));
                } else {
                    route = null;
                    break;
                }
            } catch (Exception e) {
                route = null;
                break;
            }
            // Reached only after a route was built; this leaves the single-pass loop with that
            // route.
            break;
        } while (false);
        return route;
    }

    /**
     * Returns null if the binder cannot be acquired, converted to a provider interface, or
     * wrapped; every caller treats null as a reason to return its default value.
     */
    private ContentProviderClient getProviderClient(ProviderRoute route) {
        ContentProviderClient client = null;
        IBinder binder = null;
        try {
            // The sandbox activity manager from HookBridge is asked, with the route's user id and
            // provider info, for the provider's raw IBinder.
            Object am = HookBridge.invokeGetObject("client_ActivityManager");
            Method acquireProviderClient = am.getClass().getDeclaredMethod("acquireProviderClient", int.class, ProviderInfo.class);
            acquireProviderClient.setAccessible(true);
            binder = (IBinder) acquireProviderClient.invoke(am, route.userId, route.providerInfo);
        } catch (Exception e) {
            Log.e("bug", e + "");
        }
        if (binder != null) {
            Object provider = null;
            try {
                // ContentProviderNative.asInterface turns the binder into the framework's provider
                // interface object, which is what the ContentProviderClient constructors take.
                Class nativeClass = Class.forName("android.content.ContentProviderNative");
                Method asInterface = nativeClass.getDeclaredMethod("asInterface", IBinder.class);
                asInterface.setAccessible(true);
                provider = asInterface.invoke(null, binder);
            } catch (Exception e) {
                Log.e("", e + "");
            }
            if (provider != null) {
                // The hidden ContentProviderClient constructor has a different parameter list
                // depending on the API level, so each branch builds its own argument array.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The four-argument constructor, wherever the runtime lists it.
                    Constructor<?> constructor = null;
                    // Scans every declared constructor and keeps the last one with four
                    // parameters.
                    for (Constructor<?> c : ContentProviderClient.class.getDeclaredConstructors()) {
                        if (c.getParameterTypes().length == 4) {
                            constructor = c;
                        }
                    }
                    constructor.setAccessible(true);
                    // The order must match that constructor: resolver, provider interface, this
                    // app's package name, then a boolean flag.
                    Object[] args = new Object[]{getContext().getContentResolver(), provider, getContext().getPackageName(), true};
                    try {
                        client = (ContentProviderClient) constructor.newInstance(args);
                    } catch (Exception e) {
                        Log.e("bug", e + "");
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The constructor at index 0 must accept exactly these three arguments;
                    // otherwise newInstance throws and the client stays null.
                    Constructor<?> constructor = ContentProviderClient.class.getDeclaredConstructors()[0];
                    constructor.setAccessible(true);
                    Object[] args = new Object[]{getContext().getContentResolver(), provider, true};
                    try {
                        client = (ContentProviderClient) constructor.newInstance(args);
                    } catch (Exception e) {
                        Log.e("bug", e + "");
                    }
                } else {
                    // Before Jelly Bean the constructor takes only the resolver and the provider.
                    Constructor<?> constructor = ContentProviderClient.class.getDeclaredConstructors()[0];
                    constructor.setAccessible(true);
                    Object[] args = new Object[]{getContext().getContentResolver(), provider};
                    try {
                        client = (ContentProviderClient) constructor.newInstance(args);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return client;
    }

    /**
     * Every operation below follows the same pattern: resolve the route, build a client, and call
     * it with route.uri so that the target provider sees its own URI; a RemoteException, a null
     * route or a null client produces the default result.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Nullable
    public Uri uncanonicalize(@NonNull Uri uri) {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // The RemoteException is swallowed, so control falls through to the null return
                // below.
                return client == null ? null : client.uncanonicalize(route.uri);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Uri canonicalize(@NonNull Uri uri) {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                return client == null ? null : client.canonicalize(route.uri);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                return client == null ? 0 : client.bulkInsert(route.uri, values);
            } catch (RemoteException e) {
            }
        }
        return 0;
    }

    /**
     * There is no state to set up, because routes and clients are built per request.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @
            Nullable String[] selectionArgs, @Nullable String sortOrder) {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // The cursor comes straight from the target provider; a null route or client, or a
                // RemoteException, yields null.
                return client == null ? null : client.query(route.uri, projection, selection, selectionArgs, sortOrder);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // Unlike most operations here, a RemoteException is printed before null is
                // returned.
                return client == null ? null : client.getType(route.uri);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // The returned Uri is whatever the target provider returns for its own URI; it is
                // not rewritten back into the wrapper form.
                return client == null ? null : client.insert(route.uri, values);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // Returns 0 rows deleted on any failure; the remote error is printed first.
                return client == null ? 0 : client.delete(route.uri, selection, selectionArgs);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @
            Nullable String[] selectionArgs) {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // Returns 0 rows updated on any failure; the remote error is printed first.
                return client == null ? 0 : client.update(route.uri, values, selection, selectionArgs);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // Only RemoteException is caught, so a FileNotFoundException from the target
                // provider still reaches the caller through the throws clause.
                return client == null ? null : client.openFile(route.uri, mode);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @Nullable
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // As with openFile, a FileNotFoundException from the target propagates, and remote
                // failures give null.
                return client == null ? null : client.openAssetFile(route.uri, mode);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode, @
            Nullable CancellationSignal signal) throws FileNotFoundException {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // The caller's CancellationSignal is passed through unchanged, so cancelling it
                // reaches the remote open.
                return client == null ? null : client.openFile(route.uri, mode, signal);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Nullable
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode, @
            Nullable CancellationSignal signal) throws FileNotFoundException {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // The CancellationSignal goes to the remote call as given; only RemoteException is
                // turned into null.
                return client == null ? null : client.openAssetFile(route.uri, mode, signal);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @Nullable
    @Override
    public AssetFileDescriptor openTypedAssetFile(@NonNull Uri uri, @NonNull String mimeTypeFilter, @
            Nullable Bundle opts) throws FileNotFoundException {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // ContentProviderClient names this operation openTypedAssetFileDescriptor; the
                // MIME filter and the options are passed through unchanged.
                return client == null ? null : client.openTypedAssetFileDescriptor(route.uri, mimeTypeFilter, opts);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Nullable
    @Override
    public AssetFileDescriptor openTypedAssetFile(@NonNull Uri uri, @NonNull String mimeTypeFilter, @
            Nullable Bundle opts, @Nullable CancellationSignal signal) throws FileNotFoundException {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // Same mapping as above, plus the CancellationSignal.
                return client == null ? null : client.openTypedAssetFileDescriptor(route.uri, mimeTypeFilter, opts, signal);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @
            Nullable String[] selectionArgs, @Nullable String sortOrder, @Nullable CancellationSignal signal) {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // The cancellable query form forwards the signal along with every query argument.
                return client == null ? null : client.query(route.uri, projection, selection, selectionArgs, sortOrder, signal);
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    @Nullable
    @Override
    public String[] getStreamTypes(@NonNull Uri uri, @NonNull String mimeTypeFilter) {
        ProviderRoute route = resolveRoute(uri);
        if (route != null) {
            ContentProviderClient client = getProviderClient(route);
            try {
                // Returns null if routing fails, as well as when the target reports no matching
                // stream types.
                return client == null ? null : client.getStreamTypes(route.uri, mimeTypeFilter);
            } catch (RemoteException e) {
            }
        }
        return null;
    }
}
