/*
 * Splash screen shown while a sandboxed app starts. launchPlugin either brings up an app that is
 * already running or opens this activity with package and user id extras. onCreate shows the app's
 * icon and label, posts the sandbox launch for 1 s later, and starts an interstitial when the
 * cached ad config allows. The sandbox's ready broadcast reaches onPluginReady, which either
 * launches at once or leaves the launch to the ad controller. startPluginActivity starts the app's
 * main activity once, and onPause then closes this screen shortly afterwards.
 */
package com.briletia.dualapp.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briletia.dualapp.ads.AdConfigManager;
import com.briletia.dualapp.ads.InterstitialHelper;
import com.briletia.dualapp.ui.util.Logger;
import com.briletia.dualapp.ui.util.Utils;
import com.briletia.dualapps.R;
import com.calderex.sandbox.sdk.SandboxApi;

public class LoadingAppActivity extends Activity {
    private PluginReadyReceiver receiver;
    
    private volatile boolean canGoBack = true;
    /**
     * Set by the first successful startPluginActivity call and read by onPause to decide whether
     * to finish this screen.
     */
    private volatile boolean launchStarted = false;
    /**
     * Bound to the main looper; onDestroy clears all of its pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private InterstitialHelper adHelper;

    /**启动应用
     */
    public static void launchPlugin(final Context context, String pkgName,  final String appName, final int userId) {
		// If the app is missing from the sandbox but installed on the phone, it is installed first
		// and then launched. If the lookup throws, a toast is shown and the launch is still
		// attempted.
		if(context == null || TextUtils.isEmpty(pkgName)) {
			return;
		}
		try
		{
			//沙箱中未安装时，若手机中存在该应用，则先安装到沙箱
			if(SandboxApi.getApplicationInfo(pkgName, 0, userId) == null)
			{
				PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
				if(pkgInfo != null)
				{
					SandboxApi.installApp(pkgName, 0, userId);
				}
			}
			
		}
		catch (Exception e)
		{
			// 代表主包被删除了
			String tips = context.getString(R.string.app_is_deleted_in_phone, appName, appName);
			Toast.makeText(context, tips, Toast.LENGTH_LONG).show();
		}
		
		// FLAG_ACTIVITY_NEW_TASK lets callers that are not activities open the splash. An app that
		// is already running is brought up directly, with no splash and no ad.
		if(!SandboxApi.isAppRunning(pkgName, userId)){
			Intent pluginIntent = new Intent(context, LoadingAppActivity.class);
			pluginIntent.putExtra("pkg_name", pkgName);
			pluginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pluginIntent.putExtra("user_id", userId);
			context.startActivity(pluginIntent);
		}else{
			SandboxApi.startMainActivity(pkgName, userId);
		}
		
	}
    
    /**
     * The broadcast may concern another sandboxed app, hence the package comparison. Without an ad
     * helper the app launches at once; otherwise, when canProceed returns false, the ad controller
     * calls startPluginActivity later.
     */
    private void onPluginReady(String pkgName){
        String innerName = this.getIntent().getStringExtra("pkg_name");
        //如果当前Activity正在结束，或者不是当前应用，则不需要处理
       
        if(!isFinishing() && innerName.equals(pkgName)){
        	if(adHelper != null) {
	        	if(adHelper.canProceed()) {
	        		startPluginActivity();
	        	}
        	}else {
        		startPluginActivity();
        	}
        }
    }
    
    /**
     * Takes the icon and label from the phone's installed package when present, otherwise from the
     * sandbox copy's resources. Any failure leaves the name and icon empty.
     */
    private void showAppInfo(){
        String pkgName = this.getIntent().getStringExtra("pkg_name");
        int userId = this.getIntent().getIntExtra("user_id", -1);
        
        TextView nameText = (TextView) findViewById(R.id.tv_name);
        ImageView iconIv = (ImageView) findViewById(R.id.iv_icon);
        
        PackageInfo pkgInfo = null;
        try{
            pkgInfo = getPackageManager().getPackageInfo(pkgName, 0);
        }catch(PackageManager.NameNotFoundException e){
            
        }
        
        CharSequence appName = null;
        Drawable drawable = null;
        if(pkgInfo != null){
            drawable = getPackageManager().getApplicationIcon(pkgInfo.applicationInfo);
            appName = getPackageManager().getApplicationLabel(pkgInfo.applicationInfo);
        }else{
            try{
                ApplicationInfo appInfo = SandboxApi.getApplicationInfo(pkgName, 0, userId);
                Resources res = Utils.loadPluginResources(this, appInfo.sourceDir);
                
                drawable = res.getDrawable(appInfo.icon);
                appName = res.getString(appInfo.labelRes);
                
            }catch(Exception e){
                
            }
        }
        nameText.setText(appName);
        iconIv.setImageDrawable(drawable);
    }
    
    private void launchApp(){
        int userId = this.getIntent().getIntExtra("user_id", -1);
        String pkgName = this.getIntent().getStringExtra("pkg_name");
        
        
        // Registered before launchApp so that the ready broadcast cannot arrive before the
        // receiver exists.
        receiver = new PluginReadyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calderex.sandbox_pluggapp_ready");
        registerReceiver(receiver, intentFilter);
        
        SandboxApi.launchApp(pkgName, userId);
        Logger.debug("LoadingAppActivity", "launchApp " + pkgName);
    }
    
    public void startPluginActivity(){
        Logger.debug("LoadingAppActivity", "startPluginActivity ");
        // Several paths can get here (ready broadcast, ad closed, load timeout). Only the first
        // call before the screen is destroyed starts the app.
        if(!launchStarted && !isDestroyed()){
            launchStarted = true;
        }else{
            return;
        }
        final int userId = this.getIntent().getIntExtra("user_id", -1);
        final String pkgName = this.getIntent().getStringExtra("pkg_name");
        // The 500 ms post is removed by onDestroy if the screen is destroyed within that delay.
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                SandboxApi.startMainActivity(pkgName,userId);
            }
            
        }, 500);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Turning to landscape closes the splash, while portrait keeps it open.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_loading_app);
		
		showAppInfo();
		// Posted on the main handler, so leaving the screen within the first second cancels the
		// launch.
		handler.postDelayed(new Runnable(){

            @Override
            public void run() {
                LoadingAppActivity.this.launchApp();
            }
		    
		}, 1000);
		
		
		// Uses the config cached by an earlier download; the refresh below only affects later
		// launches.
		if(AdConfigManager.getInstance().isAdEnabled(this)) {
			adHelper = new InterstitialHelper(this);
			adHelper.start();
		}
		
		
		AdConfigManager.getInstance().refreshConfigIfStale(this);
		
		
		
	}
    
    /**
     * Reads the pkg_name extra from the sandbox's ready broadcast and passes it to onPluginReady.
     */
    private class PluginReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pkgName = intent.getStringExtra("pkg_name");
            onPluginReady(pkgName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A launch still waiting when the user leaves is cancelled.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }  
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	try
    	{
	        if(keyCode == KeyEvent.KEYCODE_BACK) {
	        	Logger.debug("LoadingAppActivity", "onKeyDown canGoBack " + canGoBack);
	            // Back is passed to the default handling only while canGoBack is true; otherwise
	            // the key is consumed.
	            if(canGoBack){
	                return super.onKeyDown(keyCode, event);
	            }else{
	                return true;
	            }
	        }
    	}
    	catch (Exception e)
    	{
    		Logger.errorFormat("LoadingAppActivity", "", e);
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    public void onPause(){
        // Turns off the transition animation when this screen is covered.
        this.overridePendingTransition(0, 0);
        super.onPause();
        // Only a pause after the launch started closes the screen; a pause before that, for
        // example from the home key, leaves it open.
        if (launchStarted) {
            // 插件已启动，延时关闭当前页面
            handler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    if (!isFinishing()) {
                        LoadingAppActivity.this.finish();
                    }
                }
            }, 500);
            
        }
    }
}
