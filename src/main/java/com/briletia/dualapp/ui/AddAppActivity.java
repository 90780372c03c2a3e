/*
 * Lists installed user apps that can be cloned and adds a chosen one to the sandbox under an
 * editable name and a user id. loadInstalledApps collects packages on a worker thread, filters
 * them, and hands the list to AppAdapter on the UI thread. Each row's add button opens
 * showAddAppDialog, which records the clone in DualAppStore and installs it through SandboxApi.
 * When too few packages are visible, a tips view replaces the list, and onResume reloads whenever
 * the screen returns while that view is showing.
 */
package com.briletia.dualapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briletia.dualapp.ui.model.AppInfo;
import com.briletia.dualapp.ui.db.DualAppStore;
import com.briletia.dualapp.ui.util.Logger;
import com.briletia.dualapp.ui.util.Utils;
import com.briletia.dualapps.R;
import com.calderex.sandbox.protector.NativeHook;
import com.calderex.sandbox.sdk.SandboxApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AddAppActivity extends Activity {
	private ListView appList;
	private AppAdapter adapter;
	private ProgressBar loadingProgress;
	private View emptyTipsView;

	/**
	 * Holds the list by reference; setApps followed by notifyDataSetChanged must run on the UI
	 * thread.
	 */
	private class AppAdapter extends BaseAdapter {
		private List<AppInfo> apps;

		public void setApps(List<AppInfo> apps) {
			this.apps = apps;
		}

		@Override
		public int getCount() {
			return apps == null ? 0 : apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the click listener is reset on every bind to capture the
			// current row's appInfo.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.listview_package_item, parent, false);
			}
			final AppInfo appInfo = (AppInfo) getItem(position);
			ImageView iconView = (ImageView) convertView
					.findViewById(R.id.iv_app_icon);
			iconView.setImageDrawable(appInfo.icon);

			TextView labelView = (TextView) convertView
					.findViewById(R.id.tv_app_name);
			labelView.setText(appInfo.label);

			convertView.findViewById(R.id.btn_add).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							showAddAppDialog(appInfo);
						}
					});

			return convertView;
		}
	}


	private void loadInstalledApps() {
		new Thread("FetchApp") {
			@Override
			public void run() {
				// isFinishing is checked on both threads so no work or UI update happens after the
				// screen starts closing.
				if(isFinishing()) {
					return;
				}
				List<PackageInfo> apps = getPackageManager()
						.getInstalledPackages(0);
				
				// With 9 or fewer packages no list is built, and the tips view replaces the
				// spinner.
				if(apps.size() < 10) {
					//出现这种情况可能是因为应用列表只可见部分，类似华为在权限控制中加强了权限管理，非《允许》的应用无法获取列表
					runOnUiThread(new Runnable() {
						public void run() {
							if(isFinishing()) {
								return;
							}
							loadingProgress.setVisibility(View.GONE);
							emptyTipsView.setVisibility(View.VISIBLE);
						}
					});
					return;
				}

				final List<AppInfo> finalApps = new ArrayList<AppInfo>();
				for (int i = 0; i < apps.size(); ++i) {
					PackageInfo app = apps.get(i);
					// Skipped packages are this app itself, apps whose native code does not match
					// the device, and system apps; a system app is skipped even when its ABI
					// matches.
					if (app.packageName.equals(getPackageName())) {
						continue;
					}
					if(!hasNativeLibs(app)) { //过滤不支持当前架构的应用
						continue;
					}
					if ((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
						continue;
					}

					AppInfo appInfo = new AppInfo(AddAppActivity.this, app);
					finalApps.add(appInfo);
				}

				runOnUiThread(new Runnable() {
					public void run() {
						if(isFinishing()) {
							return;
						}
						loadingProgress.setVisibility(View.GONE);
						adapter.setApps(finalApps);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	private void showAddAppDialog(final AppInfo appInfo) {
		View topView = LayoutInflater.from(this).inflate(
				R.layout.dlg_add_app, null);
		final Dialog dialog = new Dialog(AddAppActivity.this,
				R.style.CustomDialogStyle);
		dialog.setContentView(topView);
		TextView titleView = (TextView) topView.findViewById(R.id.tv_title);
		titleView.setText(getString(R.string.add_package) + appInfo.label);

		final EditText nameEdit = (EditText) topView.findViewById(R.id.et_name);
		// The same id is used for the suggested name suffix, the stored entry and the install.
		// Example: label "Chat" with id 2 suggests "Chat2", and an id of 0 or less keeps the plain
		// label.
		final int userId = DualAppStore.getInstance(getApplicationContext()).findFreeUserId(appInfo.packageName);
		Logger.debug("AddAppActivity", " ======= get userId " + userId);
		if(userId > 0){
			nameEdit.setText(appInfo.label + userId);
		}else{
			nameEdit.setText(appInfo.label);
		}
		
		topView.findViewById(R.id.btn_right).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

						String name = nameEdit.getText().toString();
						
						DualAppStore.getInstance(getApplicationContext()).addApp(appInfo.packageName,
								name, userId);
						
						SandboxApi.installApp(appInfo.packageName, 0, userId);
						
						Toast.makeText(
								AddAppActivity.this,
								getString(R.string.add_tips, name),
								Toast.LENGTH_SHORT).show();
						// Only marks success; the screen stays open, so several apps can be added
						// before going back.
						setResult(RESULT_OK);
					}
				});
		topView.findViewById(R.id.btn_left).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}

				});
		dialog.show();
	}
	
	/**
	 * Returns true when neither the base APK nor any split reports an ABI, so apps without native
	 * code are allowed. Otherwise it needs an ABI for the current bitness: the prefix "arm64" on
	 * 64-bit, or "armeabi" (which also covers armeabi-v7a) on 32-bit. Example:
	 * {"x86","armeabi-v7a"} on 32-bit gives true, while {"x86"} gives false.
	 */
	private boolean hasNativeLibs(PackageInfo packageInfo) {
		Set<String> abis = Utils.getNativeLibAbis(packageInfo.applicationInfo.sourceDir);
		
		// Split APK paths are only read from API 21 on; the first split that reports any ABI is
		// the one used.
		if((abis == null || abis.isEmpty()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& packageInfo.applicationInfo != null) {
			
			String[] dirs = packageInfo.applicationInfo.splitSourceDirs;
			if(dirs != null) {
				for(int i=0; i<dirs.length; i++) {
                    Set<String> splitAbis = Utils.getNativeLibAbis(dirs[i]);
                    if(splitAbis != null && !splitAbis.isEmpty()) {
                    	 abis = splitAbis;
                    	 break;
                    }
                }
			}
		}
		
		if(abis != null && !abis.isEmpty()) {
			for(String abi: abis) {
				if(NativeHook.is64Bit) {
					if(!TextUtils.isEmpty(abi) && abi.startsWith("arm64") ) {
						return true;
					}
					
				}else if(!TextUtils.isEmpty(abi) && abi.startsWith("armeabi") ) {
					return true;
				}
			}
		}else {
			return true;
		}
		
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_app);
		findViewById(R.id.set_back).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				AddAppActivity.this.finish();
			}
			
		});
		loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
		appList = (ListView) findViewById(R.id.lv_app);
		adapter = new AppAdapter();
		appList.setAdapter(adapter);
		emptyTipsView = findViewById(R.id.txt_empty_list_tips);
		
		// On one manufacturer's phones, tapping the tips view opens that maker's permission
		// manager, and onResume reloads the list when the user returns.
		if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
			emptyTipsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					try
					{
						Intent intent =new Intent();
						ComponentName cn=new ComponentName("com.huawei.systemmanager","com.huawei.permissionmanager.ui.MainActivity");
						intent.setComponent(cn);
						startActivity(intent);
					}
					catch (Exception e)
					{
						Logger.error("AddAppActivity", "" + e);
					}
				}
			});
		}
		
		loadInstalledApps();
	}
	
	protected void onResume()
	{
		super.onResume();
		//当当前页面显示的时候，立即重新获取安装包列表，这样防止拒绝权限后，跳转许可后，app列表仍然为空
		if(emptyTipsView.getVisibility() == View.VISIBLE)
		{
			// On first show the tips view is still hidden, so this does not repeat the load
			// started in onCreate.
			emptyTipsView.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.VISIBLE);
			loadInstalledApps();
		}
	}
	

}
