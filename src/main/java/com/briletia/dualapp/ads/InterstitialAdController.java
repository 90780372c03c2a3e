/*
 * Shows one interstitial from the Mobile Ads SDK while a sandboxed app is starting and ties it to
 * the launch. loadAd requests the ad and arms an 8 s load timeout, and onPluginAppLaunched is
 * called once the app reports ready. The activity's startPluginActivity is then triggered either
 * by onAdClosed or by the timeout. When the ad has been shown for 4 s, the app is ready and the ad
 * is still open, finishAdPage sends a synthetic back key to dismiss it. The volatile flags are the
 * state shared between ad callbacks, main-thread handler posts and the caller.
 */
package com.briletia.dualapp.ads;

import android.app.Instrumentation;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.briletia.dualapp.ui.LoadingAppActivity;
import com.briletia.dualapp.ui.util.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAdController
{
    private static final long AD_WAIT_MILLS = 4000L;
    private static final long AD_LOAD_TIMEOUT_MILLS = 8000L;
    private LoadingAppActivity activity;
    /** 谷歌广告 */
    private InterstitialAd interstitial;
    /**
     * Set by onPluginAppLaunched and never cleared, so later ad events can see that the app is
     * ready.
     */
    private volatile boolean pluginAppLaunched = false;
    /** 插屏广告是否已经显示 */
    private volatile boolean adShown = false;
    /** 插屏广告加载是否超时 */
    private volatile boolean loadTimedOut = false;
    /** 插屏广告是否发送假返回按键 */
    private volatile boolean fakeBackKeySent = false;
    /**
     * Set by the 4 s post after show. The dismissal runs from whichever of this post and
     * onPluginAppLaunched happens second.
     */
    private volatile boolean delayElapsed = false;
    private volatile boolean adClosed = false;
    private volatile boolean leftApplication = false;
    /**
     * Static, so MobileAds.initialize runs only once per process even though each
     * LoadingAppActivity creates a new controller.
     */
    private static boolean mobileAdsInitialized = false;
    /**
     * Bound to the main looper, so both delayed runnables below run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    
    public InterstitialAdController(LoadingAppActivity activity)
    {
        this.activity = activity;
        if(!mobileAdsInitialized){
            mobileAdsInitialized = true;
            MobileAds.initialize(activity.getApplicationContext(), "YOUR_ADMOB_APP_ID");
        }
    }
    
    /**
     * fakeBackKeySent makes this run only once per controller. sendKeyDownUpSync may not be called
     * on the main thread, which is why it runs on a new thread. The key goes to whichever window
     * has focus at that moment.
     */
    private void finishAdPage(){
        Logger.debug("GoogleInterstitialAd", "finishAdPage fakeBackKeySent " + fakeBackKeySent);
        if(fakeBackKeySent == false){
            fakeBackKeySent = true;
            /**发送返回键，关闭广告*/
            new Thread(){
                public void run(){
                    try{
                        Instrumentation inst = new Instrumentation(); 
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);  
                    }catch(Exception e){
                        Logger.error("GoogleInterstitialAd", "" + e);
                    }
                    
                }
            }.start();
        }
    }
    
    public void loadAd(){
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Logger.debug("GoogleInterstitialAd", "onAdClosed " + pluginAppLaunched);
                adClosed = true;
                // If the app is not ready yet, nothing is launched here; onPluginAppLaunched later
                // sees adClosed and returns true, so the activity launches directly.
                if(pluginAppLaunched){
                    activity.startPluginActivity();
                }
              
            }
            
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.debug("GoogleInterstitialAd", "onAdFailedToLoad"); 
            }
            
            @Override
            public void onAdLeftApplication() {
                Logger.debug("GoogleInterstitialAd", "onAdLeftApplication"); 
                leftApplication = true;
            }
            
            @Override
            public void onAdOpened() {
                Logger.debug("GoogleInterstitialAd", "onAdOpened"); 
            }
            
            @Override
            public void onAdLoaded() {
                Logger.debug("GoogleInterstitialAd", "onAdLoaded " + loadTimedOut);
                // An ad that arrives after the 8 s timeout is dropped, because the timeout may
                // already have launched the app.
                if (!loadTimedOut) { // 超时的广告不显示
                    adShown = true;
                    interstitial.show();
                    
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            Logger.debug("GoogleInterstitialAd", "postDelayed 4000 pluginAppLaunched " + pluginAppLaunched);
                            delayElapsed = true;
                            // Handles the case where the app became ready during the 4 s; if it
                            // becomes ready later, onPluginAppLaunched performs the dismissal
                            // instead.
                            if (pluginAppLaunched && !leftApplication && !adClosed) { // 延迟4秒钟关闭广告
                                finishAdPage();
                            }
                        }
                    }, AD_WAIT_MILLS);
                    
                }
            }
            
            @Override
            public void onAdClicked() {

                Logger.debug("GoogleInterstitialAd", "onAdClicked"); 
            }
            
            @Override
            public void onAdImpression() {
                Logger.debug("GoogleInterstitialAd", "onAdImpression"); 
            }
        });
        
        
        
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        
        
        // If no ad was shown within 8 s and the app is ready, the app is launched now. If it is
        // not ready, loadTimedOut makes onPluginAppLaunched return true later.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                Logger.debug("GoogleInterstitialAd", "postDelayed 8000");
                loadTimedOut = true;
                
                if (!adShown)
                {
                    if (pluginAppLaunched)
                    {
                        activity.startPluginActivity();
                    }
                }
            }
        }, AD_LOAD_TIMEOUT_MILLS);
    }
    
    /** @return boolean 是否能够启动插件应用 */
    public boolean onPluginAppLaunched()
    {
        boolean result = true;
        Logger.debug("GoogleInterstitialAd", "onPluginAppLaunched adShown " + adShown);
        pluginAppLaunched = true;
        // Example: the ad never loaded and 8 s have passed, so adShown is false and loadTimedOut
        // is true; the check fails and true is returned. Example: the ad is showing at 3 s, so
        // false is returned, and the 4 s post dismisses it before onAdClosed launches the app.
        if ((adShown || !loadTimedOut) && !adClosed)
        {
            if (delayElapsed && !adClosed && !leftApplication) { // 延迟4秒，且未退出，则关闭广告
                finishAdPage();
            }
            
            result = false;
        }
        
        return result;
    }
}
