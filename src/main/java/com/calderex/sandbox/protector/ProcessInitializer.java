/*
 * Reads the current process name, then runs nativeInit1 with the app's data directory only in the
 * app's main process or its ":SanboxService" process. After that it initializes HookBridge in
 * every process.
 */
package com.calderex.sandbox.protector;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;

public class ProcessInitializer {

    private static final String TAG = ProcessInitializer.class.getSimpleName();
    private static String processName;

    /**
     * /proc/self/cmdline is NUL-separated, so reading stops at the first 0 byte or at end of file
     * and keeps just the program name, capped at 256 bytes. If nothing is read, processName stays
     * null and neither process check matches.
     */
    private static void readProcessName() {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream("/proc/self/cmdline");
            int num;
            int length = 0;
            byte buffer[] = new byte[256];
            while ((num = fileInputStream.read()) > 0 && length < buffer.length) {
                buffer[length++] = (byte) num;
            }
            if (length > 0) {
                processName = new String(buffer, 0, length, "UTF-8");
            }
        } catch (Throwable e) {
            Log.e(TAG, "" + e);
        } finally {
            IOUtils.close(fileInputStream);
        }
    }

    public static void init(Context context) {
        readProcessName();
        if (isMainProcess(context) || isSandboxProcess(context)) {
            NativeHook.nativeInit1(context, context.getApplicationInfo().dataDir);
        }
        // Runs even when the native setup above is skipped.
        HookBridge.init(context);
    }

    private static boolean isSandboxProcess(Context context) {
        // Matches only the exact suffix as spelled here.
        return (context.getPackageName() + ":SanboxService").equals(processName);
    }

    private static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(processName);
    }
}
