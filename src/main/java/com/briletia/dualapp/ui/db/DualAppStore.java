/*
 * Keeps package and user id pairs in the dual_app table behind one process-wide instance. Callers
 * pick a user id with findFreeUserId, record it with addApp, rename it with updateAppName, drop it
 * with removeApp and read every row back with getAllApps. Each call reaches the database through
 * the shared DbHelper, and both reading methods close their cursors before returning. The table
 * has no uniqueness on package and user id, so adding the same pair twice stores two rows and
 * removing that pair deletes both.
 */
package com.briletia.dualapp.ui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.briletia.dualapp.ui.model.AppBase;
import com.briletia.dualapp.ui.model.AppEntry;

import java.util.ArrayList;
import java.util.List;

/*保存双开应用的数据库*/
public class DualAppStore {
    private static DualAppStore instance;
    private DbHelper dbHelper;

    private DualAppStore(Context context) {
        dbHelper = new DbHelper(context);
    }

    /**
     * Synchronized so that two threads cannot each build a store. Only the first caller's context
     * creates the DbHelper, and later contexts are ignored.
     */
    public static synchronized DualAppStore getInstance(Context context) {
        if (null != instance) {
            return instance;
        }

        instance = new DualAppStore(context);
        return instance;
    }

    /**
     * Returns the lowest user id with no row for this package, or 0 when none exist. Rows arrive
     * highest first, so the first row sizes the array. Example: ids {2, 0} give used=[1,0,1] and
     * return 1. Ids {0, 1} give 2.
     */
    public int findFreeUserId(String pkgName) {
        int[] used = null;
        String[] columns = new String[]{"user_id"};
        String where = "pkg_name=?";
        // String.valueOf turns a null package name into the text "null", so a null argument
        // matches rows stored under that literal name.
        String[] whereArgs = new String[]{String.valueOf(pkgName)};
        String orderBy = "user_id desc";

        SQLiteDatabase dbr = dbHelper.getReadableDatabase();
        Cursor cursor = dbr.query("dual_app", columns, where, whereArgs, null, null, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                if (null == used) {
                    // Only the first row allocates the array; because rows come in descending
                    // order, every later id is smaller and fits.
                    used = new int[userId + 1];
                    for (int i = 0; i < used.length; ++i) {
                        used[i] = 0;
                    }
                }
                used[userId] = 1;
            }

            cursor.close();
        }

        if (used == null || used.length == 0) {
            return 0;
        } else {
            for (int i = 0; i < used.length; ++i) {
                if (used[i] == 0) {
                    return i;
                }
            }

            //全部被占用，直接返回一个新的
            return used.length;
        }
    }

    /**
     * Deletes every row for this package and user id and returns how many were removed, 0 when
     * none matched.
     */
    public int removeApp(String pkgName, int userId) {
        String where = "user_id=" + userId + " and " + "pkg_name=?";
        String[] whereArgs = new String[]{String.valueOf(pkgName)};
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        return dbw.delete("dual_app", where, whereArgs);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert, for example when pkgName is null
     * and hits the not-null column.
     */
    public long addApp(String pkgName, String appName, int userId) {
        ContentValues values = new ContentValues();
        values.put("pkg_name", pkgName);
        values.put("app_name", appName);
        values.put("user_id", userId);
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        return dbw.insert("dual_app", null, values);
    }

    public List<AppBase> getAllApps() {
        List<AppBase> apps = new ArrayList<>();

        String[] columns = new String[]{"pkg_name", "app_name", "user_id"};
        SQLiteDatabase dbr = dbHelper.getReadableDatabase();
        Cursor cursor = dbr.query("dual_app", columns, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
                String appName = cursor.getString(cursor.getColumnIndex("app_name"));
                int userId = cursor.getInt(cursor.getColumnIndex("user_id"));
                // Rows with an empty package name are skipped, so the list can be shorter than the
                // table.
                if (!TextUtils.isEmpty(pkgName)) {
                    AppEntry app = new AppEntry();
                    app.packageName = pkgName;
                    app.appName = appName;
                    app.userId = userId;
                    apps.add(app);
                }
            }

            cursor.close();
        }

        return apps;
    }

    /**
     * Changes only the stored display name and returns the number of rows updated, 0 if the pair
     * is not stored.
     */
    public long updateAppName(String pkgName, String appName, int userId) {
        ContentValues values = new ContentValues();
        values.put("app_name", appName);

        String whereClause = "pkg_name=? and " + "user_id=" + userId;
        String[] whereArgs = new String[]{String.valueOf(pkgName)};

        SQLiteDatabase dbw = dbHelper.getWritableDatabase();
        return dbw.update("dual_app", values, whereClause, whereArgs);
    }
}
