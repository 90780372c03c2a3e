/*
 * Settings screen whose back button closes it and whose label shows the sandbox SDK's app name
 * with this package's version name; any failure while reading them is swallowed, leaving the
 * label's layout text.
 */
package com.briletia.dualapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briletia.dualapps.R;

public class SettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.set_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        try {
            String appName = getString(com.calderex.sandbox.R.string.app_name);
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            ((TextView) findViewById(R.id.tv_verison)).setText( appName + " v" + version);
        } catch (Exception e) {
            //ignore
        }
    }
}
