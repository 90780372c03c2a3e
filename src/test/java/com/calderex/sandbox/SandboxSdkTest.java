/*
 * Drives SandboxApi and the sandbox proxy components under Robolectric, with Phone installing fake
 * packages on the simulated device and the application shadow recording what gets broadcast or
 * started. The tests cover the life of per-user copies of an app and the failure answers for a
 * package the phone lacks. They also check that the binder provider and PluginService come up and
 * keep running, and that every kind of proxy hands on the target intent or call it carries. The
 * last test sends content calls through ExternalContentProviderProxy to a provider declared by an
 * installed copy.
 */
package com.calderex.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.briletia.dualapp.testing.Phone;
import com.calderex.sandbox.client.stub.ActivityDialogProxy;
import com.calderex.sandbox.client.stub.ActivityProxy;
import com.calderex.sandbox.client.stub.ContentProviderProxy;
import com.calderex.sandbox.client.stub.ExternalContentProviderProxy;
import com.calderex.sandbox.client.stub.ProxyJob;
import com.calderex.sandbox.client.stub.ProxyPendingActivity;
import com.calderex.sandbox.client.stub.ProxyPendingReceiver;
import com.calderex.sandbox.client.stub.ProxyPendingService;
import com.calderex.sandbox.engine.ComponentStubs;
import com.calderex.sandbox.sdk.SandboxApi;
import com.calderex.sandbox.server.BinderProvider;
import com.calderex.sandbox.server.PluginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SandboxSdkTest {

    private static final String CHAT = "com.example.chat";
    private static final String NOTES = "com.example.notes";

    /**
     * The Robolectric application, whose shadow records the broadcasts, activities and services
     * that the sandbox sends or starts.
     */
    private final Application app = (Application) Phone.context();

    /**
     * Builds an explicit intent for a class of the chat package, used as the target intent that
     * the proxies carry.
     */
    private static Intent target(String className) {
        return new Intent().setClassName(CHAT, className);
    }

    @Test
    public void copiesAreInstalledLaunchedStoppedAndRemovedPerUser() {
        Phone.install(CHAT, "Chat");
        Phone.install(NOTES, "Notes");

        // The answer equals the requested user id, so a second copy of the same chat package under
        // user 1 answers 1.
        assertEquals(0, SandboxApi.installApp(CHAT, 0, 0));
        assertEquals(1, SandboxApi.installApp(CHAT, 0, 1));
        assertEquals(0, SandboxApi.installIsolatedApp(NOTES, 0, 0));
        assertEquals(CHAT, SandboxApi.getApplicationInfo(CHAT, 0, 1).packageName);
        // Notes was installed only for user 0, so user 1 has no copy of it.
        assertNull(SandboxApi.getApplicationInfo(NOTES, 0, 1));

        // Launching sends a ready broadcast that names the package. Running state is kept per
        // user, so the user-0 copy of the same app stays not running.
        assertEquals(0, SandboxApi.launchApp(CHAT, 1));
        Intent ready = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.calderex.sandbox_pluggapp_ready", ready.getAction());
        assertEquals(CHAT, ready.getStringExtra("pkg_name"));
        assertTrue(SandboxApi.isAppRunning(CHAT, 1));
        assertFalse(SandboxApi.isAppRunning(CHAT, 0));

        SandboxApi.forceStopApp(CHAT, 1);
        assertFalse(SandboxApi.isAppRunning(CHAT, 1));

        // The returned intent points at the chat app's Main activity, but the activity actually
        // started is ActivityProxy.P0, which carries that intent under EXTRA_TARGET.
        Intent main = SandboxApi.startMainActivity(CHAT, 1);
        assertEquals(new ComponentName(CHAT, CHAT + ".Main"), main.getComponent());
        Intent proxy = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityProxy.P0.class.getName(), proxy.getComponent().getClassName());
        Intent carried = proxy.getParcelableExtra(ComponentStubs.EXTRA_TARGET);
        assertEquals(main.getComponent(), carried.getComponent());

        // Removing user 1's copy also stops it, and the user-0 copy of the same package stays
        // installed.
        SandboxApi.unInstallApp(CHAT, 1);
        assertNull(SandboxApi.getApplicationInfo(CHAT, 0, 1));
        assertFalse(SandboxApi.isAppRunning(CHAT, 1));
        assertNotNull(SandboxApi.getApplicationInfo(CHAT, 0, 0));
    }

    @Test
    public void unknownPackageGetsTheFailureAnswers() {
        // The package was never put on the phone, so each call answers -1 or null and no ready
        // broadcast goes out.
        assertEquals(-1, SandboxApi.installApp("com.example.none", 0, 0));
        assertEquals(-1, SandboxApi.launchApp("com.example.none", 0));
        assertNull(SandboxApi.startMainActivity("com.example.none", 0));
        assertNull(SandboxApi.getApplicationInfo("com.example.none", 0, 0));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void binderProviderStartsPluginServiceAndForwardsCalls() {
        // Creating the binder provider under its authority is enough to start PluginService.
        Robolectric.setupContentProvider(BinderProvider.class, "com.briletia.dualapps.sandbox.binder");
        assertEquals(PluginService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The answer echoes the method and argument and names the provider class that handled
        // them, which shows that the resolver call reached BinderProvider.
        Bundle answer = app.getContentResolver().call(Uri.parse("content://com.briletia.dualapps.sandbox.binder"),
                "getService", "package", null);
        assertEquals("getService", answer.getString("method"));
        assertEquals("package", answer.getString("arg"));
        assertEquals(BinderProvider.class.getName(), answer.getString("provider"));
    }

    @Test
    public void pluginServiceRunsInTheForegroundOnASilentChannelAndComesBack() {
        // On create, PluginService must be in the foreground with a non-zero notification id, on a
        // channel named after the app package that belongs to the package's default group and has
        // no sound.
        ServiceController<PluginService> service = Robolectric.buildService(PluginService.class).create();
        String channelId = app.getPackageName() + "__channel_for_silence";
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(channelId, notification.getChannelId());
        NotificationChannel channel = ((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotificationChannel(channelId);
        assertEquals(app.getPackageName() + "_default_group", channel.getGroup());
        assertNull(channel.getSound());

        // Destroying PluginService starts it again, while KeepService leaves the foreground and
        // stops itself on its first start command.
        service.destroy();
        assertEquals(PluginService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ServiceController<PluginService.KeepService> keep =
                Robolectric.buildService(PluginService.KeepService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(keep.get()).isStoppedBySelf());
        assertTrue(shadowOf(keep.get()).isForegroundStopped());
    }

    @Test
    public void proxyActivitiesStartTheCarriedIntentAndFinish() {
        // Two numbered proxy activities and the pending-activity proxy are checked alike: each
        // must start the carried Main intent from onCreate and finish.
        List<Class<? extends Activity>> proxies = new ArrayList<>();
        proxies.add(ActivityProxy.P7.class);
        proxies.add(ActivityDialogProxy.P49.class);
        proxies.add(ProxyPendingActivity.class);
        for (Class<? extends Activity> proxyClass : proxies) {
            Intent proxy = new Intent(app, proxyClass).putExtra(ComponentStubs.EXTRA_TARGET, target(CHAT + ".Main"));
            Activity activity = Robolectric.buildActivity(proxyClass, proxy).create().get();
            assertTrue(activity.isFinishing());
            assertEquals(CHAT + ".Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void proxyReceiverServiceProviderAndJobReachTheEngine() throws Exception {
        // The receiver proxy rebroadcasts the carried intent, so the first recorded broadcast has
        // the target's action.
        new ProxyPendingReceiver().onReceive(app,
                new Intent().putExtra(ComponentStubs.EXTRA_TARGET, new Intent(CHAT + ".PING")));
        assertEquals(CHAT + ".PING", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The service proxy starts the carried Sync service and then stops itself for start id 3.
        Intent start = new Intent(app, ProxyPendingService.class).putExtra(ComponentStubs.EXTRA_TARGET, target(CHAT + ".Sync"));
        ServiceController<ProxyPendingService> service = Robolectric.buildService(ProxyPendingService.class, start)
                .create().startCommand(0, 3);
        assertEquals(CHAT + ".Sync", shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A numbered provider proxy answers call with the method and its own class name.
        ContentProvider provider = Robolectric.setupContentProvider(ContentProviderProxy.P5.class,
                "com.briletia.dualapps.sandbox.provider.P5");
        Bundle answer = provider.call("query", "notes", null);
        assertEquals("query", answer.getString("method"));
        assertEquals(ContentProviderProxy.P5.class.getName(), answer.getString("provider"));

        // Binding ProxyJob yields a binder whose interface descriptor is the ProxyJob class name.
        ServiceController<ProxyJob> job = Robolectric.buildService(ProxyJob.class).create();
        IBinder binder = job.get().onBind(new Intent(app, ProxyJob.class));
        assertEquals(ProxyJob.class.getName(), binder.getInterfaceDescriptor());
    }

    /** The provider that the sandboxed notes app ships. */
    public static class NotesProvider extends ContentProvider {
        /**
         * Notes are held in memory per instance, so the routing test's query sees the earlier
         * insert only because both calls reach the same provider object.
         */
        private final List<String> notes = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"text"});
            for (String note : notes) {
                cursor.addRow(new Object[]{uri.getLastPathSegment() + ":" + note});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned URI appends the new list size, so the first insert on .../notes answers
            // .../notes/1.
            notes.add(values.getAsString("text"));
            return Uri.withAppendedPath(uri, String.valueOf(notes.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void externalProviderProxyRoutesToTheCopysProvider() {
        // The notes package declares two providers: one backed by NotesProvider and one whose
        // class does not exist.
        ProviderInfo notesProvider = new ProviderInfo();
        notesProvider.authority = NOTES + ".data";
        notesProvider.name = NotesProvider.class.getName();
        ProviderInfo missingProvider = new ProviderInfo();
        missingProvider.authority = NOTES + ".missing";
        missingProvider.name = NOTES + ".MissingProvider";
        Phone.install(NOTES, "Notes", notesProvider, missingProvider);
        // Only user 1 gets a copy, which the user-0 query below relies on.
        SandboxApi.installApp(NOTES, 0, 1);
        ContentProvider proxy = Robolectric.setupContentProvider(ExternalContentProviderProxy.class,
                "com.briletia.dualapps.sandbox.external");
        String routed = "/" + NOTES + "/" + NOTES + ".data/content:/" + NOTES + ".data/notes";
        Uri uri = Uri.parse("content://com.briletia.dualapps.sandbox.external/1" + routed);

        ContentValues values = new ContentValues();
        values.put("text", "hello");
        // The insert reaches NotesProvider with the inner URI, so the answer is that URI plus the
        // list size 1.
        assertEquals("content://" + NOTES + ".data/notes/1", proxy.insert(uri, values).toString());
        Cursor cursor = proxy.query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("notes:hello", cursor.getString(0));
        assertEquals(1, cursor.getCount());

        // A null answer comes back for user 0, which has no copy, for an authority the package
        // does not declare, and for a declared provider whose class cannot be loaded.
        assertNull(proxy.query(Uri.parse("content://com.briletia.dualapps.sandbox.external/0" + routed),
                null, null, null, null));
        assertNull(proxy.query(Uri.parse("content://com.briletia.dualapps.sandbox.external/1/" + NOTES
                + "/com.example.unknown/content:/com.example.unknown/notes"), null, null, null, null));
        assertNull(proxy.query(Uri.parse("content://com.briletia.dualapps.sandbox.external/1/" + NOTES
                + "/" + NOTES + ".missing/content:/" + NOTES + ".missing/notes"), null, null, null, null));
    }
}
