/*
 * Entry point for shortcuts: reads package name, app name and user id extras, launches the app
 * through LoadingAppActivity only if both names are non-empty and the user id is not negative, and
 * always finishes itself.
 */
package com.briletia.dualapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 快捷方式的入口
 */
public class ShortcutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String pkgName = intent.getStringExtra("pkg_name");
		String appName = intent.getStringExtra("app_name");
		// The -1 default makes an absent user id fail the check below.
		int userId = intent.getIntExtra("user_id", -1);
		if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(appName)
				&& userId >= 0) {

			LoadingAppActivity.launchPlugin(ShortcutActivity.this, pkgName,
					appName, userId);
		}
		finish();
	}

}
