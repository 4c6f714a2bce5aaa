/*
 * Shows a web page in a portrait WebView and, for most pages, adds ads around it. The URL and
 * title come from the launching intent's "url" and "name" extras, and pages whose URL contains
 * "protocol" or "privacy" get no ads. For other pages onCreate finds the banner container, creates
 * the TT ad loader and calls requestConfig, whose reply picks GDT ads, TT ads or none. A GDT
 * banner is shown on both ad paths; the interstitial is GDT or TT, a failed TT load falls back to
 * GDT, and a per-minute limit kept in SharedPreferences applies to some channels.
 */
package net.taldano.altitude;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.AnalyticsConfig;

import java.text.SimpleDateFormat;

import net.taldano.altitude.api.ApiService;
import net.taldano.altitude.model.ConfigResp;
import net.taldano.altitude.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class WebViewActivity extends AppCompatActivity implements
        UnifiedBannerADListener,UnifiedInterstitialADListener {
    public static final String TAG ="XDY";
    private AGConnectUser userInfo;

    private ViewGroup gdtBannerView;
    UnifiedBannerView gdtBannerAD;
    /**
     * Set on the first download progress callback and cleared on idle; nothing in this class reads
     * it.
     */
    private boolean mHasShowDownloadActive = false;
    /**
     * Created once and reused; loadAD only loads it, and onRenderSuccess shows it once it is
     * ready.
     */
    private UnifiedInterstitialAD gdtInterstitialAD = null;
    /**
     * Only created when showBanner is true, which is also the only case in which
     * showTTInterstitial can run.
     */
    private TTAdNative mTTInterstitial;
    /**
     * Gate for every ad path: showTTAD and showGDTAD do nothing while it is false.
     */
    private boolean showBanner = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_webview);
        final TextView tvNvgationTitle = findViewById(R.id.navigation_title);

        final WebView mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The mixed-content setting is only applied on Lollipop and newer.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        }
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // Geolocation permissions are stored under the app's private "database" directory.
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setGeolocationDatabasePath(dir);
        mWebView.getSettings().setDomStorageEnabled(true);

        if(AGConnectAuth.getInstance()!=null){
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if(url.contains("protocol")||url.contains("privacy")){
                showBanner = false;
            }else {
                showBanner = true;
            }
            mWebView.loadUrl(url);
            String title = intent.getStringExtra("name");
            if (title != null) {
                tvNvgationTitle.setText(title);
            }
        }
        // Sets the client that keeps link navigation inside this WebView.
        mWebView.setWebViewClient(new HelloWebViewClient());
        // When ads are off, gdtBannerView and mTTInterstitial stay null and no config is
        // requested.
        if(showBanner){
            //GDT Banner
            gdtBannerView = findViewById(R.id.GDTbannerView);
            //TT Interstitial
            mTTInterstitial = TTAdManagerHolder.get().createAdNative(this);
            requestConfig();
        }



    }

    /**
     * Sends an empty uid when nobody is signed in; the call is asynchronous and its result chooses
     * the ad network.
     */
    public void requestConfig(){
        String version = CommonUtils.getVersion();
        String channel = CommonUtils.getChannelName();
        String uid = "";
        if(userInfo!=null){
            uid = userInfo.getUid();
        }

        ApiService.getInstance().getConfig(uid, version,channel).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                // A null body, as with an HTTP error status, is routed to onFailure, so it takes
                // the same TT fallback as a network error.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Stored in the shared static field, so other code sees the last config received.
                BaseApplication.config = response.body().config;
                // Ad modes: 0 shows no ads, 1 uses GDT, and any other value uses TT. A failed
                // request, or an HTTP error status, also falls back to TT.
                if(BaseApplication.config.ad==0){
                    Log.d(TAG,"不显示广告");
                }else if(BaseApplication.config.ad==1) {
                    Log.d(TAG,"gdt-ad");
                    showGDTAD();
                }else{
                    //默认头条广告
                    Log.d(TAG,"TT-ad");
                    showTTAD();
                }
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
                Log.d(TAG,"接口报错");
                showTTAD();
            }
        });
    }

    public void onBackClick(View view) {
        WebViewActivity.this.finish();
    }
    /**
     * Reads the previous stamp before overwriting it with the current minute, and the stamp is
     * rewritten on every call, whatever is returned. Example: stored "" and now 10:05 gives true
     * and stores the 10:05 stamp; a second call within 10:05 returns false on channel "OPPO" but
     * true on any other channel; a call at 10:06 returns true again.
     */
    public boolean canShowInterstitial() {
        SharedPreferences sharedPref = this.getSharedPreferences("data",Context.MODE_PRIVATE);
        String spInputDate = sharedPref.getString("interstitial_show_date", "");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
        String curDate = formatter.format(new java.util.Date(System.currentTimeMillis()));
        Log.d(TAG,"canShowInterstitial当前日期时间:"+curDate);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("interstitial_show_date", curDate);
        editor.apply();
        String channel= AnalyticsConfig.getChannel(getApplicationContext());
        if(!spInputDate.equals(curDate)){
            return true;
        }
        // 同一分钟内再次请求时，这些渠道不显示插屏
        if(channel.equals("OPPO")||channel.equals("xiaomi")||channel.equals("VIVO")||channel.equals("honor")){
            return false;
        }
        return true;
    }
    /**
     * "tel:" links open the dialer with the number filled in and reload the current page; every
     * other link is loaded into the same WebView, and returning true means the WebView never
     * handles a link itself.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("tel:")){
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                view.reload();
                return true;
            }
            view.loadUrl(url);

            return true;
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();

    }
    @Override
    public void onResume(){
        super.onResume();
        // Refreshes the cached user each time the screen comes back to the foreground.
        if(AGConnectAuth.getInstance()!=null){
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Used for any ad mode other than 0 and 1, and after a failed config request; the banner is
     * still GDT's, and the TT interstitial is only requested when canShowInterstitial allows it.
     */
    private void showTTAD(){
        if(showBanner) {
            showGDTBanner();
            if(canShowInterstitial()) {
                showTTInterstitial();
            }
        }
    }
    /**
     * Unlike the TT path, the GDT interstitial here has no per-minute check.
     */
    public void showGDTAD(){
        if(showBanner) {
            showGDTBanner();
            showGDTInterstitialAD();
        }
    }

    private void showTTBanner(){
    }

    private void showTTInterstitial() {
        // Requests a vertical full-screen video ad with the slot id from AppConfig.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AppConfig.BU_FULL_SCREEN_INTERSTITIL_ID)
                .setSupportDeepLink(true)
                .setOrientation(TTAdConstant.VERTICAL)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();
        // A load error falls back to the GDT interstitial, so one of the two networks can still
        // fill the slot.
        mTTInterstitial.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "loadInteractionExpressAd  error : " + code + ", " + message);
                showGDTInterstitialAD();
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                if (ad != null) {
                    // Shown as soon as it loads; the interaction and download listeners that
                    // follow only log and track the download flag.
                    ad.showFullScreenVideoAd(WebViewActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES,null);
                    ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                        @Override
                        public void onAdShow() {
                            Log.d(TAG, "onAdShow");
                        }

                        @Override
                        public void onAdVideoBarClick() {
                            Log.d(TAG, "onAdVideoBarClick");
                        }

                        @Override
                        public void onAdClose() {
                            Log.d(TAG,"onAdClose");
                        }

                        @Override
                        public void onVideoComplete() {
                            Log.d(TAG, "onVideoComplete");
                        }

                        @Override
                        public void onSkippedVideo() {
                            Log.d(TAG, "onSkippedVideo");
                        }
                    });
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        @Override
                        public void onIdle() {
                            mHasShowDownloadActive = false;
                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            Log.d(TAG, "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                            if (!mHasShowDownloadActive) {
                                mHasShowDownloadActive = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                            Log.d(TAG, "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                            Log.d(TAG, "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                            Log.d(TAG, "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                            Log.d(TAG, "onInstalled==,fileName=" + fileName + ",appName=" + appName);
                        }
                    });
                }
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.d(TAG, "onFullScreenVideoCached");
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd  ttFullScreenVideoAd) {
                Log.d(TAG, "onFullScreenVideoCached");
            }
        });
    }

    //GDT BANNER
    private void showGDTBanner(){
        // Each call creates a new banner view and adds it to the container.
        gdtBannerAD = new UnifiedBannerView(this, AppConfig.GDT_BANNER_ID, this);
        gdtBannerView.addView(gdtBannerAD, getUnifiedBannerLayoutParams());
        gdtBannerAD.loadAD();
    }
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point outPoint = new Point();
        getWindowManager().getDefaultDisplay().getSize(outPoint);
        // Full screen width with a 6.4:1 aspect ratio: a 1080 px wide screen gives a 1080 × 169
        // banner (1080 / 6.4 = 168.75, rounded).
        return new FrameLayout.LayoutParams(outPoint.x, Math.round(outPoint.x / 6.4f));
    }
    /**
     * The activity is passed as listener to both the banner and the interstitial, so these shared
     * callbacks can come from either ad.
     */
    @Override
    public void onNoAD(AdError error) {
        Log.i(TAG, String.format("GDT UnifiedAD onNoAD，eCode = %d, eMsg = %s",
                error.getErrorCode(), error.getErrorMsg()));
    }
    @Override
    public void onADReceive() {
    }
    /**
     * The GDT interstitial is shown here, after it has rendered, not when loadAD is called.
     */
    @Override
    public void onRenderSuccess() {
        if(gdtInterstitialAD!=null){
            gdtInterstitialAD.show();
        }

    }
    @Override
    public void onRenderFail() {
    }
    @Override
    public void onADOpened() {
        Log.i(TAG, String.format("GDT UnifiedAD onADOpened"));
    }
    @Override
    public void onADExposure() {
        Log.i(TAG, String.format("GDT UnifiedAD onADExposure"));
    }
    @Override
    public void onADClicked() {
        Log.i(TAG, String.format("GDT UnifiedAD onADClicked"));
    }
    @Override
    public void onADLeftApplication() {
        Log.i(TAG, String.format("GDT UnifiedAD onADLeftApplication"));
    }
    @Override
    public void onADClosed() {
        Log.i(TAG, String.format("GDT UnifiedAD onADClosed"));
    }

    /**
     * Reuses the existing instance and only reloads it; display happens later in onRenderSuccess.
     */
    private void showGDTInterstitialAD(){
        if(gdtInterstitialAD==null) {
            gdtInterstitialAD = new UnifiedInterstitialAD(this, AppConfig.GDT_INTERSTITIL_ID, this);
        }
        gdtInterstitialAD.loadAD();
    }
    @Override
    public void onVideoCached() {
    }
}
