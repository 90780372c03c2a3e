/*
 * Drives the screen that lists the phone's apps for copying. The tests check which packages it
 * lists, the tips it shows instead of a list, and the confirm dialog. Confirming stores a copy,
 * installs it into the sandbox and returns a result that makes MainActivity reload its grid. Each
 * test starts from a reopened store and a phone with Chat installed. open keeps running the main
 * looper until the loading spinner is gone, because the list is filled only after that.
 */
package com.briletia.dualapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briletia.dualapp.testing.Phone;
import com.briletia.dualapp.testing.Screens;
import com.briletia.dualapp.ui.db.DualAppStore;
import com.briletia.dualapp.ui.model.AppInfo;
import com.briletia.dualapps.R;
import com.calderex.sandbox.protector.NativeHook;
import com.calderex.sandbox.sdk.SandboxApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AddAppTest {

    private static final String CHAT = "com.example.chat";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void phoneWithChat() {
        // Clearing the store singleton makes it reopen with this test's application context
        // instead of one left from an earlier test.
        Phone.newStore();
        Phone.install(CHAT, "Chat");
    }

    /**
     * The intent is null when the screen is opened on its own, or the one MainActivity sent when
     * it is opened from there.
     */
    private static AddAppActivity open(android.content.Intent intent) {
        AddAppActivity add = Robolectric.buildActivity(AddAppActivity.class, intent).setup().get();
        Phone.waitFor(() -> add.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        return add;
    }

    private static List<String> listed(AddAppActivity add) {
        ListView list = add.findViewById(R.id.lv_app);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Labels come from the adapter's AppInfo items rather than from views, so rows that
            // are not laid out still count.
            labels.add(((AppInfo) list.getAdapter().getItem(i)).label);
        }
        return labels;
    }

    private static Dialog tapAdd(AddAppActivity add, String label) {
        ListView list = add.findViewById(R.id.lv_app);
        // The label must be listed: its position picks the row that the adapter builds, and the
        // dialog its add button opens is the latest one Robolectric recorded.
        View row = list.getAdapter().getView(listed(add).indexOf(label), null, list);
        row.findViewById(R.id.btn_add).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** A package whose APK holds native code for one ABI only. */
    private void installWithNativeLibs(String packageName, String label, String abi) throws Exception {
        // The APK is a zip whose only entry is lib/<abi>/libcore.so with one byte, so it ships
        // native code for exactly that ABI.
        File apk = folder.newFile(packageName + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/" + abi + "/libcore.so"));
            zip.write(1);
        }
        PackageInfo info = Phone.install(packageName, label);
        // sourceDir points the installed package at that zip, where the add screen looks for its
        // native libraries.
        info.applicationInfo.sourceDir = apk.getPath();
    }

    @Test
    public void fewerThanTenVisiblePackagesShowTheTipsInstead() {
        // With only Chat on the phone the tips show and nothing is listed.
        AddAppActivity add = open(null);
        assertEquals(View.VISIBLE, add.findViewById(R.id.txt_empty_list_tips).getVisibility());
        assertTrue(listed(add).isEmpty());
    }

    @Test
    public void listsThePhonesNonSystemAppsThatFitThisProcessButNotThisApp() throws Exception {
        Phone.installMany(9);
        PackageInfo system = Phone.install("com.example.system", "System");
        system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        installWithNativeLibs("com.example.x86", "X86 only", "x86");
        installWithNativeLibs("com.example.arm64", "Arm64", "arm64-v8a");
        installWithNativeLibs("com.example.arm", "Arm", "armeabi-v7a");

        // Nine apps and Chat are expected, plus the arm package matching NativeHook.is64Bit
        // (arm64-v8a on 64-bit, armeabi-v7a otherwise). The system package, the x86-only package
        // and the other arm one must be absent: eleven labels in all.
        Set<String> expected = new HashSet<>(Arrays.asList("Chat", NativeHook.is64Bit ? "Arm64" : "Arm"));
        for (int i = 0; i < 9; i++) {
            expected.add("App " + i);
        }
        AddAppActivity add = open(null);
        assertEquals(View.GONE, add.findViewById(R.id.txt_empty_list_tips).getVisibility());
        assertEquals(expected, new HashSet<>(listed(add)));
        // The set comparison would hide a label listed twice; the size check catches it.
        assertEquals(expected.size(), listed(add).size());
    }

    @Test
    public void confirmStoresInstallsToastsAndTheMainGridReloads() {
        Phone.installMany(9);
        MainActivity main = Screens.openMain(0);
        main.findViewById(R.id.btn_main_add).performClick();
        // The main screen's add button starts this screen for a result; the recorded request
        // supplies both the intent to open it with and the code to answer with.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        AddAppActivity add = open(request.intent);

        Dialog dialog = tapAdd(add, "Chat");
        assertEquals("Add Chat", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Chat", ((EditText) dialog.findViewById(R.id.et_name)).getText().toString());
        dialog.findViewById(R.id.btn_right).performClick();
        // One confirm must do all of these: toast, one store row, Chat installed in the sandbox
        // for user 0, and an OK result.
        assertEquals("Chat is added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DualAppStore.getInstance(add).getAllApps().size());
        assertNotNull(SandboxApi.getApplicationInfo(CHAT, 0, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        Dialog second = tapAdd(add, "Chat");
        // Chat is already taken, so the second dialog offers Chat1; the left button cancels it and
        // the store keeps one row.
        assertEquals("Chat1", ((EditText) second.findViewById(R.id.et_name)).getText().toString());
        second.findViewById(R.id.btn_left).performClick();
        assertEquals(1, DualAppStore.getInstance(add).getAllApps().size());

        add.findViewById(R.id.set_back).performClick();
        assertTrue(add.isFinishing());
        // Robolectric does not pass the finished screen's result back by itself, so the test hands
        // its result code to main, which then reloads the grid.
        shadowOf(main).callOnActivityResult(request.requestCode, shadowOf(add).getResultCode(), null);
        Phone.waitFor(() -> Screens.grid(main, 0) != null && Screens.grid(main, 0).getChildCount() == 1);
        assertEquals(Arrays.asList("Chat"), Screens.names(Screens.grid(main, 0)));
    }
}
