/*
 * Sets up the v2100 adapter on top of ScarAdapterBase. The constructor passes the error handler to
 * the base, builds one AdRequestFactory from the extras JSON, and hands that same factory to a
 * SignalsCollector. The collector is stored in the inherited _signalCollector field.
 */
package com.unity3d.scar.adapter.v2100;

import android.content.Context;
import android.widget.RelativeLayout;

import com.unity3d.scar.adapter.common.IAdsErrorHandler;
import com.unity3d.scar.adapter.common.IScarBannerAdListenerWrapper;
import com.unity3d.scar.adapter.common.IScarInterstitialAdListenerWrapper;
import com.unity3d.scar.adapter.common.IScarRewardedAdListenerWrapper;
import com.unity3d.scar.adapter.common.ScarAdapterBase;
import com.unity3d.scar.adapter.common.WebViewAdsError;
import com.unity3d.scar.adapter.common.requests.RequestExtras;
import com.unity3d.scar.adapter.common.scarads.ScarAdMetadata;
import com.unity3d.scar.adapter.v2100.requests.AdRequestFactory;
import com.unity3d.scar.adapter.v2100.signals.SignalsCollector;

public class ScarAdapter extends ScarAdapterBase {
    /**
     * Built once in the constructor and never reassigned in this class, so every use shares one
     * factory.
     */
    private AdRequestFactory _adRequestFactory;
    public ScarAdapter(IAdsErrorHandler<WebViewAdsError> adsErrorHandler, String extrasJson) {
        super(adsErrorHandler);
        _adRequestFactory = new AdRequestFactory(new RequestExtras(extrasJson));
        // This must run after the factory is created, because the collector receives that same
        // instance.
        _signalCollector = new SignalsCollector(_adRequestFactory);
    }

    @Override
    public void loadInterstitialAd(Context context, ScarAdMetadata scarAdMetadata, IScarInterstitialAdListenerWrapper scarAdListener) {

    }

    @Override
    public void loadRewardedAd(Context context, ScarAdMetadata scarAdMetadata, IScarRewardedAdListenerWrapper scarAdListener){

    }

    @Override
    public void loadBannerAd(Context context, RelativeLayout relativeLayout, ScarAdMetadata scarAdMetadata, int viewWidth, int viewHeight, IScarBannerAdListenerWrapper scarAdListener){

    }
}
