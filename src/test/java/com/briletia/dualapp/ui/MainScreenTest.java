/*
 * Exercises MainActivity's grid of stored copies. The tests cover app start, how copies fill pages
 * that the page dots follow, and what the long-press menu does to the store, the sandbox and the
 * grid: shortcut, force stop, delete and rename. Each test reopens DualAppStore and installs Chat
 * and Mail on the phone. Most tests add Chat for users 0 and 1 and Mail for user 0 through
 * Phone.addCopy, so the store and the sandbox agree before the screen opens. Menus are read as
 * Robolectric's latest popup window and dialogs as the latest dialog, so each is read right after
 * the action that shows it.
 */
package com.briletia.dualapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briletia.dualapp.testing.Phone;
import com.briletia.dualapp.testing.Screens;
import com.briletia.dualapp.ui.db.DualAppStore;
import com.briletia.dualapp.ui.model.AppBase;
import com.briletia.dualapp.ui.model.AppEntry;
import com.briletia.dualapp.ui.view.PageIndexView;
import com.briletia.dualapps.R;
import com.calderex.sandbox.engine.SandboxEngine;
import com.calderex.sandbox.protector.HookBridge;
import com.calderex.sandbox.protector.NativeHook;
import com.calderex.sandbox.sdk.SandboxApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";

    private Application app;
    private DualAppStore store;

    @Before
    public void phoneWithTwoApps() {
        app = (Application) Phone.context();
        Phone.newStore();
        store = DualAppStore.getInstance(app);
        Phone.install(CHAT, "Chat");
        Phone.install(MAIL, "Mail");
    }

    /**
     * The grid shows copies in the order they were added: Chat, Chat1, Mail.
     */
    private MainActivity mainWithChatTwiceAndMail() {
        Phone.addCopy(CHAT, "Chat", 0);
        Phone.addCopy(CHAT, "Chat1", 1);
        Phone.addCopy(MAIL, "Mail", 0);
        return Screens.openMain(3);
    }

    private void clickMenu(int item) {
        // The menu must be showing before a click and gone after it.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(item).performClick();
        assertFalse(menu.isShowing());
    }

    /** Long-presses a copy, picks a menu item and returns the dialog that it opens. */
    private Dialog dialogFromMenu(GridView grid, String name, int item) {
        Screens.longPress(grid, name);
        clickMenu(item);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void appStartHandsTheEngineToHookBridgeAndOpensTheMainScreen() {
        assertTrue(app instanceof DualAppApplication);
        // Starting the application must leave SandboxEngine in HookBridge's hookClass, and is64Bit
        // must follow whether os.arch names a 64-bit machine.
        assertSame(SandboxEngine.class, ReflectionHelpers.getStaticField(HookBridge.class, "hookClass"));
        assertEquals(System.getProperty("os.arch").contains("64"), NativeHook.is64Bit);

        MainActivity main = Screens.openMain(0);
        // The header, add button, pager and dots show even with no copies stored.
        for (int id : new int[]{R.id.logo_icon, R.id.set_icon, R.id.btn_main_add, R.id.pager_pkgs, R.id.pager_index}) {
            assertTrue(main.findViewById(id).isShown());
        }
    }

    @Test
    public void everyStoredCopyShowsWithIconAndNameInPagesThatTheDotsFollow() {
        MainActivity main = mainWithChatTwiceAndMail();
        GridView firstPage = Screens.grid(main, 0);
        assertEquals(Arrays.asList("Chat", "Chat1", "Mail"), Screens.names(firstPage));
        assertNotNull(((ImageView) Screens.cell(firstPage, "Chat1").findViewById(R.id.icon)).getDrawable());
        PageIndexView dots = main.findViewById(R.id.pager_index);
        assertEquals(1, dots.getPageCnt());

        int perPage = MainActivity.itemsPerPage;
        // Adds users 2 to perPage, so the count reaches perPage + 2 and a second page holds two.
        // With 12 per page, for example, 11 copies are added for 14 in all, and page two holds
        // Chat11 and Chat12.
        for (int userId = 2; userId < perPage + 1; userId++) {
            Phone.addCopy(CHAT, "Chat" + userId, userId);
        }
        // addCopy does not tell the open screen, so the reload is called by hand.
        main.loadApps();
        ViewPager pager = main.findViewById(R.id.pager_pkgs);
        Phone.waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals(2, dots.getPageCnt());
        float density = main.getResources().getDisplayMetrics().density;
        // Two 8dp dots and one 6dp gap, each rounded down to pixels separately; at density 1.5
        // that is 12 + 12 + 9 = 33 px.
        assertEquals(2 * (int) (8 * density) + (int) (6 * density), dots.getWidth());
        // Measuring with no limits gives the view's own height, one 8dp dot.
        dots.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals((int) (8 * density), dots.getMeasuredHeight());

        pager.setCurrentItem(1);
        // The second page's grid is filled only after the pager moves, so the test waits for its
        // two cells before checking the dots' index.
        Phone.waitFor(() -> Screens.grid(main, 1) != null && Screens.grid(main, 1).getChildCount() == 2);
        assertEquals(1, dots.getCurPageIndex());
        assertEquals(Arrays.asList("Chat" + (perPage - 1), "Chat" + perPage), Screens.names(Screens.grid(main, 1)));
    }

    @Test
    public void logoTapToastsTheSandboxName() {
        MainActivity main = Screens.openMain(0);
        main.findViewById(R.id.logo_icon).performClick();
        assertEquals(main.getString(R.string.main_tips, "Dual Apps"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowNameAndVersionAndBackCloses() {
        MainActivity main = Screens.openMain(0);
        main.findViewById(R.id.set_icon).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        assertEquals("Dual Apps v1.0", ((TextView) settings.findViewById(R.id.tv_verison)).getText().toString());
        settings.findViewById(R.id.set_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void gridTapOpensTheLoadingScreenForThatCopy() {
        MainActivity main = mainWithChatTwiceAndMail();
        // The loading intent carries the tapped cell's package and user id, 1 for Chat1.
        Screens.tap(Screens.grid(main, 0), "Chat1");
        Intent loading = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadingAppActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(CHAT, loading.getStringExtra("pkg_name"));
        assertEquals(1, loading.getIntExtra("user_id", -1));
    }

    @Test
    public void menuPinsAShortcutAndForceStopsTheCopy() {
        MainActivity main = mainWithChatTwiceAndMail();
        GridView grid = Screens.grid(main, 0);

        Screens.longPress(grid, "Chat1");
        clickMenu(R.id.create_shortcut);
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The shortcut id is the package, an underscore and the user id, so each copy gets its own
        // pinned shortcut.
        assertEquals(CHAT + "_1", pinned.get(0).getId());
        Intent entry = pinned.get(0).getIntent();
        assertEquals(ShortcutActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(1, entry.getIntExtra("user_id", -1));

        // The copy is started first so the force stop has something to stop.
        SandboxApi.launchApp(CHAT, 1);
        Screens.longPress(grid, "Chat1");
        clickMenu(R.id.fore_stop);
        assertFalse(SandboxApi.isAppRunning(CHAT, 1));
    }

    @Test
    public void deleteAsksThenRemovesTheCopyFromStoreSandboxAndGrid() {
        MainActivity main = mainWithChatTwiceAndMail();
        GridView grid = Screens.grid(main, 0);

        Dialog confirm = dialogFromMenu(grid, "Chat1", R.id.delete);
        assertEquals(main.getString(R.string.delete_app_confirm, "Chat1"),
                ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
        // The left button cancels: all three copies stay stored.
        confirm.findViewById(R.id.btn_left).performClick();
        assertEquals(3, store.getAllApps().size());

        // Confirming removes only the user 1 copy; the user 0 Chat copy stays in the sandbox and
        // the grid drops to two cells.
        dialogFromMenu(grid, "Chat1", R.id.delete).findViewById(R.id.btn_right).performClick();
        Phone.waitFor(() -> Screens.grid(main, 0).getChildCount() == 2);
        assertEquals(Arrays.asList("Chat", "Mail"), Screens.names(Screens.grid(main, 0)));
        assertEquals(2, store.getAllApps().size());
        assertNull(SandboxApi.getApplicationInfo(CHAT, 0, 1));
        assertNotNull(SandboxApi.getApplicationInfo(CHAT, 0, 0));
    }

    /**
     * Returns the stored name of the Chat copy with that user id, or null when there is none.
     */
    private static String storedName(DualAppStore store, int userId) {
        for (AppBase app : store.getAllApps()) {
            AppEntry entry = (AppEntry) app;
            if (entry.packageName.equals(CHAT) && entry.userId == userId) {
                return entry.appName;
            }
        }
        return null;
    }

    @Test
    public void renameChangesStoreAndGridButAnEmptyNameOnlyTheStore() {
        MainActivity main = mainWithChatTwiceAndMail();
        GridView grid = Screens.grid(main, 0);

        Dialog rename = dialogFromMenu(grid, "Chat1", R.id.tv_change_name);
        EditText name = rename.findViewById(R.id.et_name);
        assertEquals("Chat1", name.getText().toString());
        name.setText("Work chat");
        rename.findViewById(R.id.btn_right).performClick();
        // The grid is rebuilt after the store changes, so the test waits for the new name to
        // appear.
        Phone.waitFor(() -> Screens.names(grid).contains("Work chat"));
        assertEquals("Work chat", storedName(store, 1));

        Dialog emptied = dialogFromMenu(grid, "Work chat", R.id.tv_change_name);
        ((EditText) emptied.findViewById(R.id.et_name)).setText("");
        emptied.findViewById(R.id.btn_right).performClick();
        // An empty name is written to the store while the grid keeps showing the earlier name.
        Phone.waitFor(() -> !emptied.isShowing());
        assertEquals("", storedName(store, 1));
        assertEquals(Arrays.asList("Chat", "Work chat", "Mail"), Screens.names(grid));
    }
}
