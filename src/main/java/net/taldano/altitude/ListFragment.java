/*
 * Shows a compass and the current place in a fragment, and loads ads picked by a remote config.
 * onCreateView binds the views and registers an orientation sensor listener that rotates the
 * compass image and fills the angle and bearing text. It then either asks for location permission
 * or goes straight to starting the AMap location client and fetching the config. Location
 * callbacks write country, province and district plus street into text views, while the config's
 * ad field chooses no ads, a GDT banner and interstitial, or a GDT banner with a TT full-screen
 * interstitial that falls back to GDT on error. onPause stops the sensor listener and destroys the
 * location client, onResume restarts both, and two minute-stamped SharedPreferences entries
 * throttle the permission check and the TT interstitial.
 */
package net.taldano.altitude;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.LocationSource;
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
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taldano.altitude.api.ApiService;
import net.taldano.altitude.model.ConfigResp;
import net.taldano.altitude.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * The fragment itself is the AMap location listener and the listener for both the GDT banner and
 * the GDT interstitial. Because the two GDT listener interfaces share method names such as onNoAD
 * and onADClicked, one method here answers for both ad kinds.
 */
public class ListFragment extends Fragment implements
        AMapLocationListener, LocationSource, UnifiedBannerADListener, UnifiedInterstitialADListener {
    public static final String TAG = "XDY";
    TextView mtvBearing, mtvAngle;
    ImageView imgCompass;
    TextView mtvCountry, mtvProvince, mtvCity;
    private OnLocationChangedListener mListener;
    /**
     * Stays null from onPause until the next startLocation call creates a new client.
     */
    public AMapLocationClient mlocationClient = null; //定位
    /**
     * Created once and kept across pause and resume, so settings made on it carry over to each new
     * client.
     */
    AMapLocationClientOption mLocationOption = null;
    private SensorManager mSensorManager = null;
    private Sensor mOrientationSensor = null;
    UnifiedBannerView gdtBannerAD;
    private UnifiedInterstitialAD gdtInterstitialAD = null;
    /**
     * Set true on the first active-download event of the TT ad and back to false when the download
     * reports idle.
     */
    private boolean mHasShowDownloadActive = false;
    private ViewGroup gdtBannerView;
    /**
     * Refreshed in onCreateView and each onResume; requestConfig reads it to send the user id.
     */
    private AGConnectUser userInfo;

    private TTAdNative mTTInterstitial;

    private static final int REQUEST_PERMISSIONS = 1000;
    /**
     * Both location permissions are checked one by one, and only the missing ones are requested.
     */
    String[] sPermissions= new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Scratch list that checkPermission clears and refills on each call, so its contents never
     * carry over between checks.
     */
    List<String> mPermissionList= new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.fragment_list, container, false);
        mtvBearing = v.findViewById(R.id.bearing_tv);
        mtvAngle = v.findViewById(R.id.angle_tv);
        imgCompass = v.findViewById(R.id.compass_detail);

        mtvCountry = v.findViewById(R.id.country_tv);
        mtvProvince = v.findViewById(R.id.province_tv);
        mtvCity = v.findViewById(R.id.city_tv);

        // The current user is read before requestConfig can run below, so the config request
        // already carries the uid when someone is signed in.
        if(AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        gdtBannerView = v.findViewById(R.id.GDTbannerView);
        // The TT ad loader has to exist before requestConfig, because a config that selects TT ads
        // leads to showTTInterstitial, which uses it.
        mTTInterstitial = TTAdManagerHolder.get().createAdNative(getContext());
        // Registers the compass listener at once, so compass updates can arrive before location or
        // permission handling finishes.
        initSensorManager();

        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M ) {
            // On API 23 and later, the permission check runs only when CanCheckedPermission
            // returns true. If it was already called within the same minute, location and config
            // start directly without checking permissions.
            if(CanCheckedPermission()){
                checkPermission();
            }
            else{
                //初始化定位
                startLocation();
                //申请配置
                requestConfig();
            }
        } else {
            //初始化定位
            startLocation();
            //申请配置
            requestConfig();
        }
        return v;
    }

    private void checkPermission(){
        mPermissionList.clear();
        for (int i = 0; i < sPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(getContext(), sPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(sPermissions[i]);
            }
        }
        // With every permission granted, the config is fetched before location starts. When any
        // permission is missing, neither is started here, and the request result goes to the
        // activity's callback under REQUEST_PERMISSIONS.
        if (mPermissionList.isEmpty()) {
            requestConfig();
            startLocation();
        } else {//请求权限方法
            String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_PERMISSIONS);
        }
    }
    /**
     * Compares the minute stamp saved on the previous call with the current one and saves the
     * current stamp before returning. Two calls at 10:05:10 and 10:05:50 give equal strings and
     * return false, while a call at 10:06:00 returns true.
     */
    public boolean CanCheckedPermission(){
        SharedPreferences all = getActivity().getSharedPreferences("data",Context.MODE_PRIVATE);
        String last_date = all.getString("can_checked_permission","");
        //获取当前日期时间
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
        Date curDatetime = new Date(System.currentTimeMillis());
        String currentDate = simpleDateFormat.format(curDatetime);
        Log.d(TAG, "CanCheckedPermission:"+currentDate);
        SharedPreferences.Editor editor = all.edit();
        editor.putString("can_checked_permission",currentDate);
        editor.apply();
        if(last_date.equals(currentDate))
            return false;
        else
            return true;
    }
    /**
     * Uses the deprecated TYPE_ORIENTATION sensor, whose first value is the azimuth in degrees
     * from 0 to 360.
     */
    public void initSensorManager(){
        // 获取传感器管理器
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // 获取传感器类型
        mOrientationSensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // 注册传感器监听器
        mSensorManager.registerListener(mSensorEventListener, mOrientationSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();

            if (sensorType == Sensor.TYPE_ORIENTATION) {
                // values[0] is the azimuth, so a phone facing east gives about 90.
                float direction = event.values[0];
                mtvAngle.setText(((int)direction) + "°"); //float类型转int 强制
                setBearing(direction);
                // The pivot is the image centre, taken again on every event because the width and
                // height are 0 until layout has run.
                imgCompass.setPivotX(imgCompass.getWidth() / 2); //旋转中心点(在中央)
                imgCompass.setPivotY(imgCompass.getHeight() / 2);
                // Counter-rotates the dial so north on the image keeps pointing north. Facing 90
                // degrees gives a rotation of 270.
                imgCompass.setRotation(360 - direction);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    /**
     * The heading is truncated first, so 89.9 becomes 89 and shows north-east, not east. Exactly
     * 0, 90, 180 and 270 get a cardinal direction from the switch, and every other value gets a
     * diagonal from the range checks after it. For example, 45.7 becomes 45 and shows north-east.
     */
    private void setBearing(float direction) {
        int degrees = (int) direction;
        switch (degrees) {
            case 0:
                mtvBearing.setText("北");
                break;
            case 90:
                mtvBearing.setText("东");
                break;
            case 180:
                mtvBearing.setText("南");
                break;
            case 270:
                mtvBearing.setText("西");
                break;
        }
        if (degrees > 0 && degrees < 90) {
            mtvBearing.setText("东北");
        } else if (degrees > 90 && degrees < 180) {
            mtvBearing.setText("东南");
        } else if (degrees > 180 && degrees < 270) {
            mtvBearing.setText("西南");
        } else if (degrees > 270) {
            mtvBearing.setText("西北");
        }

    }

    /**
     * Called from onCreateView and again from each onResume. The client is created only when null,
     * which is the state onPause leaves behind, while the option object is kept and reused. When
     * the client can't be created, location is not started.
     */
    public void startLocation() {
        try {
            if (mlocationClient == null) {
                mlocationClient = new AMapLocationClient(getActivity());
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Only the first call creates the option; later calls reapply the same settings to it and
        // then hand it to the newly created client.
        if (mLocationOption == null) {
            mLocationOption = new AMapLocationClientOption();
        }
        // 开启定位方向角监听
        mLocationOption.setSensorEnable(true);
        // Location results arrive in onLocationChanged on this fragment.
        mlocationClient.setLocationListener(this);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位间隔,单位毫秒
        mLocationOption.setInterval(30000);
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();

    }

    /**
     * Sends the uid, app version and channel to the config endpoint asynchronously, stores the
     * returned config in BaseApplication.config, and picks the ad path from its ad field. With 0
     * nothing is shown, with 1 GDT ads load, and any other value takes the TT path.
     */
    public void requestConfig(){
        String versionName = CommonUtils.getVersion();
        String channelCode = CommonUtils.getChannelName();
        // Without a signed-in user, the uid is not added and stays empty.
        String uid = "";
        if(userInfo != null)
            uid = userInfo.getUid();
        ApiService.getInstance().getConfig(uid,versionName,channelCode).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                // A response without a body, such as an HTTP error, is handed to onFailure as an
                // HttpException. That only prints the stack trace, so BaseApplication.config is
                // left unchanged and no ads are loaded.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                BaseApplication.config = response.body().config;
                if(BaseApplication.config.ad == 0){
                    Log.d(TAG, "不显示广告");
                }
                else{
                    if(BaseApplication.config.ad == 1){
                        Log.d(TAG, "gdt-ad");
                        showGDTAD();
                    }
                    else{
                        Log.d(TAG, "TT-ad");
                        showTTAD();
                    }
                }
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking is paired with the onPause call in onPause.
        MobclickAgent.onResume(getActivity());
        if(AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        // The compass listener that onPause removed comes back (registering it twice is a no-op).
        mSensorManager.registerListener(mSensorEventListener, mOrientationSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        // Creates a new client, because onPause destroyed the old one and set it to null.
        startLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
        // Sensor updates stop while paused, so the compass does not rotate in the background.
        mSensorManager.unregisterListener(mSensorEventListener);
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            // The location client is stopped and destroyed while the option object is kept, and
            // onResume builds a fresh client that reuses it.
            mLocationOption.setNoLocReqCgiEnable(false);
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // 更新数据
        if (amapLocation.getCountry() != null) {
            mtvCountry.setText(amapLocation.getCountry());
        }
        if (amapLocation.getProvince() != null) {
            mtvProvince.setText(amapLocation.getProvince());
        }
        // District and street are joined with no separator and shown only when both are non-null.
        if(amapLocation.getDistrict()!=null && amapLocation.getStreet()!=null) {
            String district_and_street = amapLocation.getDistrict()+amapLocation.getStreet();
            mtvCity.setText(district_and_street);
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

    }

    @Override
    public void deactivate() {

    }

    /**
     * Works like CanCheckedPermission, but on its own preference key. It returns false only when
     * the previous call fell in the same minute and the Umeng channel is one of the four listed
     * names. Any other channel, or a new minute, returns true. The stamp is saved on every call.
     */
    public boolean canShowInterstitial(){
        SharedPreferences all = getActivity().getSharedPreferences("data",Context.MODE_PRIVATE);
        String last_date = all.getString("interstitial_show_date","");
        //获取当前日期时间
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
        Date curDatetime = new Date(System.currentTimeMillis());
        String currentDate = simpleDateFormat.format(curDatetime);
        Log.d(TAG, "canShowInterstitial当前日期时间:"+currentDate);
        SharedPreferences.Editor editor = all.edit();
        editor.putString("interstitial_show_date",currentDate);
        editor.apply();
        String channelName = AnalyticsConfig.getChannel(getActivity().getApplicationContext());
        if(last_date.equals(currentDate)){
            if(channelName.equals("OPPO")||channelName.equals("xiaomi")||channelName.equals("VIVO")
                    ||channelName.equals("honor")){
                return false;
            }
            else
                return true;
        }
        else
            return true;
    }

    /**
     * On the TT path the banner still comes from GDT, and only the interstitial is throttled by
     * canShowInterstitial.
     */
    private void showTTAD(){
        showGDTBanner();
        if(canShowInterstitial())
            showTTInterstitial();
    }
    /**
     * Both GDT ads load on every call, with no time throttle.
     */
    public void showGDTAD(){
        showGDTBanner();
        showGDTInterstitialAD();
    }
    private void showTTBanner(){

    }

    private void showTTInterstitial(){
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AppConfig.BU_FULL_SCREEN_INTERSTITIL_ID) //广告位id
                .setSupportDeepLink(true)
                .setOrientation(TTAdConstant.VERTICAL) //必填参数，期望视频的播放方向：TTAdConstant.HORIZONTAL 或 TTAdConstant.VERTICAL
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();
        //请求广告
        mTTInterstitial.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "loadInteractionExpressAd  error : " + code + ", " + message);
                showGDTInterstitialAD();
            }
            @Override
            public void onFullScreenVideoCached() {
                Log.d(TAG, "onFullScreenVideoCached");
            }
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                Log.d(TAG, "onFullScreenVideoCached");
            }
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                // The ad is shown as soon as it loads, without waiting for either cache callback.
                // The interaction and download listeners are attached after the show call and only
                // log or update mHasShowDownloadActive.
                if (ttFullScreenVideoAd != null){
                    //该方法直接展示广告
                    ttFullScreenVideoAd.showFullScreenVideoAd(getActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, null);
                    ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                        @Override
                        public void onAdShow() {
                            Log.d(TAG, "onAdShow" );
                        }
                        @Override
                        public void onAdVideoBarClick() {
                            Log.d(TAG, "onAdVideoBarClick" );
                        }
                        @Override
                        public void onAdClose() {
                            Log.d(TAG, "onAdClose" );
                        }
                        @Override
                        public void onVideoComplete() {
                            Log.d(TAG, "onVideoComplete" );
                        }
                        @Override
                        public void onSkippedVideo() {
                            Log.d(TAG, "onSkippedVideo");
                        }
                    });
                    ttFullScreenVideoAd.setDownloadListener(new TTAppDownloadListener() {
                        @Override
                        public void onIdle() {
                            mHasShowDownloadActive = false;
                        }
                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            Log.d(TAG, "onDownloadActive==totalBytes=" + totalBytes +
                                    ",currBytes=" + currBytes +
                                    ",fileName=" + fileName +
                                    ",appName=" + appName);
                            if (!mHasShowDownloadActive) {
                                mHasShowDownloadActive = true;
                            }
                        }
                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                            Log.d(TAG, "onDownloadPaused===totalBytes=" + totalBytes +
                                    ",currBytes=" + currBytes +
                                    ",fileName=" + fileName +
                                    ",appName=" + appName);
                        }
                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                            Log.d(TAG, "onDownloadFailed==totalBytes=" + totalBytes +
                                    ",currBytes=" + currBytes +
                                    ",fileName=" + fileName +
                                    ",appName=" + appName);
                        }
                        @Override
                        public void  onDownloadFinished(long totalBytes, String fileName, String appName) {
                            Log.d(TAG, "onDownloadFinished==totalBytes=" + totalBytes +
                                    ",fileName=" + fileName +
                                    ",appName=" + appName);
                        }
                        @Override
                        public void onInstalled(String fileName, String appName) {
                            Log.d(TAG, "onInstalled==,fileName=" + fileName +
                                    ",appName=" + appName);
                        }
                    });
                }
            }
        });
    }
    /**
     * Each call creates a new banner view and adds it to the container, so each successful config
     * response adds another banner.
     */
    private void showGDTBanner(){
        gdtBannerAD = new UnifiedBannerView(getActivity(), AppConfig.GDT_BANNER_ID,
                this);
        gdtBannerView.addView(gdtBannerAD, getUnifiedBannerLayoutParams());
        gdtBannerAD.loadAD();
    }
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        // The banner fills the screen width with a height of width divided by 6.4. A
        // 1080-pixel-wide display gives 1080 / 6.4 = 168.75, rounded to 169.
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }

    private void showGDTInterstitialAD() {
        // The interstitial is created once and reused; later calls only load it again.
        if (gdtInterstitialAD == null) {
            // 这里的Context必须为Activity
            gdtInterstitialAD = new UnifiedInterstitialAD(getActivity(),
                    AppConfig.GDT_INTERSTITIL_ID, this);
        }
        // Loading does not show the ad; it is shown from onRenderSuccess once rendering is done.
        gdtInterstitialAD.loadAD();
    }

    @Override
    public void onADReceive() {

    }

    @Override
    public void onVideoCached() {

    }

    @Override
    public void onNoAD(AdError adError) {
        Log.i(TAG,
                String.format("GDT UnifiedAD onNoAD，eCode = %d, eMsg = %s", adError.getErrorCode(),
                        adError.getErrorMsg()));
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

    ///////////////////////////////////////////////////////////////////////////
    // GDT 插屏广告相关回调
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onRenderSuccess() {
        if (gdtInterstitialAD != null) {
           gdtInterstitialAD.show();
        }
    }

    @Override
    public void onRenderFail() {

    }

}
