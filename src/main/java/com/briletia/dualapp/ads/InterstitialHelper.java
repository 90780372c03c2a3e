/*
 * Thin wrapper that lets LoadingAppActivity start the interstitial flow and ask whether it may
 * launch now, passing both calls to one InterstitialAdController.
 */
package com.briletia.dualapp.ads;

import com.briletia.dualapp.ui.LoadingAppActivity;

public class InterstitialHelper
{
    private InterstitialAdController controller;
    public InterstitialHelper(LoadingAppActivity context)
    {
        controller = new InterstitialAdController(context);
    }
    
    public void start()
    {
        controller.loadAd();
    }
    
    public boolean canProceed()
    {
        return controller.onPluginAppLaunched();
    }
}
