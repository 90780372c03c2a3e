/*
 * Follows a copy from a tap to its start. launchPlugin opens the loading screen, the copy is
 * installed into the sandbox and launched, and its activity is then started through the sandbox's
 * ActivityProxy.P0 stub. Time moves only by idling the main looper for set spans, so the tests pin
 * the delays. Without ads the start comes between 1000 and 1500 ms. With ads switched on by a
 * stored config it waits for the ad to close, for a timeout between 7900 and 8600 ms, or for the
 * loaded ad to be dismissed. Leaving the screen early cancels the start, and shortcuts lacking a
 * user id or a name start nothing. Reflection reaches into the ad helper to drive its listener and
 * read its dismissal flag.
 */
package com.briletia.dualapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.briletia.dualapp.testing.Phone;
import com.briletia.dualapps.R;
import com.calderex.sandbox.client.stub.ActivityProxy;
import com.calderex.sandbox.sdk.SandboxApi;
import com.google.android.gms.ads.AdListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoadingAppTest {

    private static final String CHAT = "com.example.chat";

    private Application app;

    @Before
    public void phoneWithChat() {
        app = (Application) Phone.context();
        Phone.install(CHAT, "Chat");
    }

    private static void pass(long millis) {
        // idleFor moves the main looper's clock on and runs whatever falls due, so delayed posts
        // fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The copy's activities started through the sandbox's proxy since the last call. */
    private int copiesStarted() {
        int started = 0;
        // Each getNextStartedActivity call removes the start it returns, so a count covers only
        // starts since the last call; starts of other activities are consumed without being
        // counted.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(ActivityProxy.P0.class.getName())) {
                started++;
            }
        }
        return started;
    }

    /** Taps the copy as the grid does, and opens the loading screen that the tap asks for. */
    private ActivityController<LoadingAppActivity> open(int userId) {
        LoadingAppActivity.launchPlugin(app, CHAT, "Chat", userId);
        // launchPlugin starts the loading screen from the application, and the screen is built
        // from that exact intent so it gets the same extras.
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingAppActivity.class.getName(), loading.getComponent().getClassName());
        return Robolectric.buildActivity(LoadingAppActivity.class, loading).setup();
    }

    private LoadingAppActivity launch(int userId) {
        return open(userId).get();
    }

    @Test
    public void copyMissingFromTheSandboxIsInstalledThenLoadedAndStarted() {
        // User 1 has no copy in the sandbox yet; by the end of setup it is installed and the
        // screen shows the name and icon.
        LoadingAppActivity loading = launch(1);
        assertNotNull(SandboxApi.getApplicationInfo(CHAT, 0, 1));
        assertEquals("Chat", ((TextView) loading.findViewById(R.id.tv_name)).getText().toString());
        assertNotNull(((ImageView) loading.findViewById(R.id.iv_icon)).getDrawable());

        // At 1000 ms the copy is running but not yet started; by 1500 ms it has been started
        // exactly once.
        pass(1000);
        assertTrue(SandboxApi.isAppRunning(CHAT, 1));
        assertEquals(0, copiesStarted());
        pass(500);
        assertEquals(1, copiesStarted());
    }

    @Test
    public void leavingTheLoadingScreenBeforeTheCopyStartsCancelsIt() throws Exception {
        // The screen is destroyed at once, so after 2000 ms the copy is not running, no receiver
        // is left for the ready broadcast and nothing has been started.
        open(1).pause().stop().destroy();
        pass(2000);
        assertFalse(SandboxApi.isAppRunning(CHAT, 1));
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.calderex.sandbox_pluggapp_ready")).isEmpty());
        assertEquals(0, copiesStarted());

        ActivityController<LoadingAppActivity> waitingForTheAd = openWithAds();
        pass(1000);
        assertTrue(SandboxApi.isAppRunning(CHAT, 0));
        waitingForTheAd.pause().stop().destroy();
        // 8000 ms is past the ad timeout, yet the destroyed screen still starts nothing.
        pass(8000);
        assertEquals(0, copiesStarted());
    }

    @Test
    public void runningCopyIsBroughtUpAtOnce() {
        SandboxApi.installApp(CHAT, 0, 0);
        SandboxApi.launchApp(CHAT, 0);
        LoadingAppActivity.launchPlugin(app, CHAT, "Chat", 0);
        // Nothing is idled here: for a copy already running the proxy start is recorded during the
        // launchPlugin call itself.
        assertEquals(1, copiesStarted());
    }

    @Test
    public void appGoneFromThePhoneToastsThatItIsDeleted() {
        LoadingAppActivity.launchPlugin(app, "com.example.gone", "Gone", 0);
        // The deleted-app message takes the app name for both of its format arguments.
        assertEquals(app.getString(R.string.app_is_deleted_in_phone, "Gone", "Gone"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutLaunchesTheCopyOnlyWithAllThreeExtras() {
        Intent full = new Intent(app, ShortcutActivity.class)
                .putExtra("pkg_name", CHAT).putExtra("app_name", "Chat").putExtra("user_id", 1);
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class, full).create().get();
        assertTrue(shortcut.isFinishing());
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingAppActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(1, loading.getIntExtra("user_id", -1));

        // A user id of -1 or an empty name each make the shortcut finish without starting
        // anything.
        Intent noUser = new Intent(full).putExtra("user_id", -1);
        Intent noName = new Intent(full).putExtra("app_name", "");
        for (Intent partial : new Intent[]{noUser, noName}) {
            assertTrue(Robolectric.buildActivity(ShortcutActivity.class, partial).create().get().isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    private ActivityController<LoadingAppActivity> openWithAds() throws Exception {
        // A stored config with enabled true turns ads on for the screen opened next.
        Files.write(new File(app.getFilesDir(), "am_config.dat").toPath(),
                "{\"enabled\": true}".getBytes(StandardCharsets.UTF_8));
        return open(0);
    }

    private LoadingAppActivity launchWithAds() throws Exception {
        return openWithAds().get();
    }

    private static Object controller(LoadingAppActivity loading) {
        // The fields are read by name, so renaming adHelper, controller, interstitial, adListener
        // or fakeBackKeySent breaks these tests.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(loading, "adHelper"), "controller");
    }

    /** The listener that the controller gave the ad service. */
    private static AdListener adListener(LoadingAppActivity loading) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controller(loading), "interstitial"), "adListener");
    }

    private static boolean adDismissed(LoadingAppActivity loading) {
        return ReflectionHelpers.getField(controller(loading), "fakeBackKeySent");
    }

    @Test
    public void withNoAdServedTheCopyStartsAtTheTimeoutOnceAndALateAdIsNotShown() throws Exception {
        LoadingAppActivity loading = launchWithAds();
        // No ad loads: at 7900 ms the copy is running but waits; by 8600 ms the timeout has
        // started it.
        pass(7900);
        assertTrue(SandboxApi.isAppRunning(CHAT, 0));
        assertEquals(0, copiesStarted());
        pass(700);
        assertEquals(1, copiesStarted());

        // After the timeout start, an ad that loads late is neither shown and dismissed nor
        // allowed to cause a second start.
        SandboxApi.launchApp(CHAT, 0);
        adListener(loading).onAdLoaded();
        pass(5000);
        assertEquals(0, copiesStarted());
        assertFalse(adDismissed(loading));
    }

    @Test
    public void anAdClosedByTheUserBeforeTheCopyIsReadyLetsItStart() throws Exception {
        LoadingAppActivity loading = launchWithAds();
        adListener(loading).onAdLoaded();
        // The ad is closed 500 ms in, before the copy is ready, and the copy still starts within
        // the next 1000 ms.
        pass(500);
        adListener(loading).onAdClosed();
        pass(1000);
        assertEquals(1, copiesStarted());
    }

    @Test
    public void aShownAdIsDismissedFourSecondsOnOnceTheCopyIsReadyAndItsCloseStartsTheCopy() throws Exception {
        LoadingAppActivity loading = launchWithAds();
        adListener(loading).onAdLoaded();
        // With an ad shown the copy is ready by 3900 ms but the ad is still up; by 4100 ms it has
        // been dismissed, and only its close starts the copy.
        pass(3900);
        assertTrue(SandboxApi.isAppRunning(CHAT, 0));
        assertFalse(adDismissed(loading));
        pass(200);
        assertTrue(adDismissed(loading));
        assertEquals(0, copiesStarted());

        adListener(loading).onAdClosed();
        pass(500);
        assertEquals(1, copiesStarted());
        // The later timeout must not start the copy a second time.
        pass(8000);
        assertEquals(0, copiesStarted());
    }
}
