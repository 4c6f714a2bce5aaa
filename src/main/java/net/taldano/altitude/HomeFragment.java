/*
 * Drives the app's main screen: a map with the user's position, a text panel of altitude, air
 * pressure, coordinates, address, speed and heading, and buttons for sharing, locating and
 * switching map type. Fixes from the location client arrive in onLocationChanged, and pressure and
 * orientation readings arrive in mSensorEventListener; both write into shared fields
 * (lastLocationOk, lastAltitude, altiture_from_kpa, hasPressureReading) that decide which altitude
 * is shown. showAltitude and applyAltitudeNumber gate the number on login state (userInfo) and the
 * VIP flag from the config that requestConfig loads. Lifecycle methods forward to the MapView,
 * start and stop location and sensors, and run a breathing animation on the altitude circle.
 */
package net.taldano.altitude;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.apis.utils.core.api.AMapUtilCoreApi;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.taldano.altitude.api.ApiService;
import net.taldano.altitude.model.ConfigResp;
import net.taldano.altitude.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements both the location client's listener and the map's LocationSource, so one client's
 * fixes can feed both the text panel and the map's location layer.
 */
public class HomeFragment extends Fragment implements AMapLocationListener, LocationSource {
    View altitudeCircle;

    private MapView mMapView;
    private AMap aMap;
    private OnLocationChangedListener mListener;
    public static final String TAG = "XDY";
    public AMapLocationClient mlocationClient = null;
    AMapLocationClientOption mLocationOption = null;
    MyLocationStyle myLocationStyle = null;
    /**
     * While true, each fix recenters the camera; a touch on the map clears it, and needFollowTimer
     * sets it back DELAY_TIME (5000 ms) after the finger lifts.
     */
    private boolean isNeedFollow = true;
    private Timer needFollowTimer;
    private long DELAY_TIME = 5 * 1000;

    TextView mtvAltitude;
    TextView mtvAltitudeLabel;
    TextView mtvKPa;
    TextView mtvLon;
    TextView mtvLat;
    TextView mtvAddress;
    TextView mtvMeter;
    TextView mtvBearing;
    TextView mtvSpeed;

    View shareView;
    Button btnShare;
    Button btnLocation;
    Button btnMapType;

    ImageView circleView;

    private SensorManager mSensorManager = null;
    private Sensor mPessureSensor = null;
    private Sensor mOrientationSensor = null;
    AGConnectUser userInfo;

    IWXAPI weChatApi = null;
    /**
     * AMap.MAP_TYPE_NORMAL or AMap.MAP_TYPE_SATELLITE; btnMapType flips between them.
     */
    int mapType = AMap.MAP_TYPE_NORMAL;

    /**
     * Non-null only while the breathing animation runs, which lets startCircleBreathe skip
     * starting a second one.
     */
    ObjectAnimator breatheAnimator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The privacy and data-collection flags are set before the map view and the location
        // client are created further down, so those objects see them.
        MapsInitializer.updatePrivacyShow(getContext(), true, true);
        MapsInitializer.updatePrivacyAgree(getContext(), true);
        AMapLocationClient.updatePrivacyShow(getContext(), true, true);
        AMapLocationClient.updatePrivacyAgree(getContext(), true);
        AMapUtilCoreApi.setCollectInfoEnable(false);
        AMapUtilCoreApi.setCollectIPEnable(false);

        mMapView = view.findViewById(R.id.mapView);
        // The MapView needs every lifecycle call forwarded; onResume, onPause, onSaveInstanceState
        // and onDestroy below do the rest.
        mMapView.onCreate(savedInstanceState);

        // userInfo stays null when nobody is logged in, and that null drives the login prompts and
        // the "未登录" text later on.
        if (AGConnectAuth.getInstance()!=null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        // initMap is declared to throw, so a failure is only printed and view setup goes on.
        try {
            initMap();
        } catch (Exception e) {
            e.printStackTrace();
        }

        circleView = view.findViewById(R.id.circle);
        altitudeCircle = view.findViewById(R.id.altitude_circle);
        // The oval outline shapes the circle's elevation shadow, and clipping stays off so the
        // content is not cut to the oval.
        altitudeCircle.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        altitudeCircle.setClipToOutline(false);
        // Tapping the circle and tapping the altitude number (see initBottomView) both lead to
        // onCircleClick.
        circleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCircleClick();
            }
        });

        btnMapType = view.findViewById(R.id.map_type);
        btnMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapType == AMap.MAP_TYPE_NORMAL) {
                    mapType = AMap.MAP_TYPE_SATELLITE;
                    aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                } else {
                    mapType = AMap.MAP_TYPE_NORMAL;
                    aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                }
            }
        });

        shareView = view.findViewById(R.id.shareView);
        btnShare = view.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The API object is created once, on the first share, and reused after that.
                if (weChatApi == null) {
                    weChatApi = WXAPIFactory.createWXAPI(view.getContext(), "YOUR_WECHAT_APP_ID", true);
                }
                WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                miniProgramObj.webpageUrl = "https://share.example/?p=523"; // 兼容低版本的网页链接
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
                miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";     // 小程序原始id
                miniProgramObj.path = "/pages/index/index";            //小程序页面路径
                WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
                // The title embeds whatever the altitude text shows right now, which may be a
                // status word rather than a number.
                msg.title = "我当前的海拔是" + mtvAltitude.getText() + "，敢跟我比一比么？";                    // 小程序消息title
                msg.description = "GPS海拔表";               // 小程序消息desc

                // Snapshots shareView's drawing cache and scales it to a 500x500 px thumbnail
                // before the cache is released.
                shareView.setDrawingCacheEnabled(true);
                shareView.buildDrawingCache();
                shareView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                Bitmap bgBitmap = shareView.getDrawingCache();
                // 缩放截图
                Bitmap src = Bitmap.createScaledBitmap( bgBitmap, 500, 500, true);
                // 回收缓存，避免内存泄漏
                bgBitmap.recycle();
                // 清理绘图缓存，不占用内存空间
                shareView.destroyDrawingCache();

                msg.thumbData = CommonUtils.bmpToByteArray(src, true);                      // 小程序消息封面图片

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // CommonUtils builds the transaction tag from the "miniProgram" type string.
                req.transaction = CommonUtils.buildTransaction("miniProgram");
                req.message = msg;
                req.scene =    SendMessageToWX.Req.WXSceneSession;  // 分享到会话
                weChatApi.sendReq(req);
            }
        });

        btnLocation = view.findViewById(R.id.btnLocation);
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing this button turns camera following back on at once. A timer that is
                // already pending still runs and sets the same flag later.
                isNeedFollow = true;
                // On API 23 and above, the permission check and its dialog run at most once per
                // hour stamp (see CanCheckedPermission). In every other case location starts
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (CanCheckedPermission()) {
                        checkPermission();
                    } else {
                        startLocation();
                    }
                } else {
                    startLocation();
                }
            }
        });

        // Binds the panel's text views and registers the sensors; the sensor callback returns
        // early if mtvKPa is not yet bound.
        initBottomView(view);

        showToast("请在室外空旷的地方测量海拔");
        return view;
    }


    /**
     * Request code passed to requestPermissions so the matching result can be told apart.
     */
    private static final int REQUEST_PERMISSIONS = 1000;
    String[] sPermissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * Filled by checkPermission with only the ungranted entries of sPermissions, then read by the
     * dialog's positive button, so checkPermission must run before the dialog is shown.
     */
    List<String> mPermissionList = new ArrayList<>();

    /**
     * Cannot be cancelled, so the user has to pick one of the two buttons.
     */
    public void showPermissionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()); //先得到构造器
        builder.setTitle("提示"); //设置标题
        builder.setMessage("请同意获取定位权限，否则无法显示海拔等信息"); //设置内容
        builder.setCancelable(false);
        //设置参数
        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shows the overlay tip from showAlert at the same moment the system permission
                // prompt opens.
                showAlert();
                String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);
                ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_PERMISSIONS);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining still loads the config, so the VIP state and the displayed value
                // refresh even without location.
                requestConfig();
            }
        });
        builder.show();
    }

    /**
     * Fetches the server config asynchronously with the user id, app version and channel; the
     * result comes back on Retrofit's callback.
     */
    public void requestConfig() {
        Log.d(TAG, "--------------requestConfig----------");
        String version = CommonUtils.getVersion();
        String channelName = CommonUtils.getChannelName();
        String uid = "";
        // A logged-out user is sent as an empty uid.
        if (userInfo != null) {
            uid = userInfo.getUid();
        }
        ApiService.getInstance().getConfig(uid, version, channelName)
                .enqueue(new Callback<ConfigResp>() {
                    @Override
                    public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                        // body() is null for an unsuccessful response; in that case, or when
                        // config is null, the previous config is kept.
                        ConfigResp resp = response.body();
                        if (resp != null && resp.config != null) {
                            // Stores the config app-wide, where isVip reads it, then re-applies
                            // the altitude display so the new VIP state takes effect.
                            BaseApplication.config = resp.config;
                            refreshAltitudeDisplay();
                        }
                    }

                    @Override
                    public void onFailure(Call<ConfigResp> call, Throwable t) {
                        // A failed call is only logged; BaseApplication.config keeps its earlier
                        // value.
                        t.printStackTrace();
                        Log.d(TAG, "接口报错");
                    }
                });
    }

    /**
     * Returns true only when the current time, formatted down to the hour, differs from the stamp
     * saved by the last call, and it saves the new stamp every time. Example: two calls a few
     * minutes apart inside the same stamp give true and then false.
     */
    public boolean CanCheckedPermission() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        String last_checked_permission = sharedPreferences.getString("can_checked_permission", "");
        long timeMillis = System.currentTimeMillis();
        Date date = new Date(timeMillis);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时");
        String checkedTime = simpleDateFormat.format(date);
        Log.d(TAG, "CanCheckedPermission:" + checkedTime);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("can_checked_permission", checkedTime);
        edit.apply();
        return !last_checked_permission.equals(checkedTime);
    }

    /**
     * Collects the missing location permissions. If none are missing, location starts right away;
     * otherwise the explanation dialog opens.
     */
    private void checkPermission() {
        mPermissionList.clear();
        for (int i =0; i< sPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(getContext(), sPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(sPermissions[i]);
            }
        }
        if (mPermissionList.isEmpty()) {
            startLocation();
        } else {
            showPermissionAlert();
        }
    }


    /**
     * Adds the layout_tips view as a window directly through WindowManager, then removes it 5000
     * ms later.
     */
    public void showAlert() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_tips, null);
        // A one-element array lets the delayed Runnable null out a reference the anonymous class
        // captures, so the view is removed at most once.
        final WindowManager[] windowManager = {(WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)};
        if (windowManager[0] != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // The overlay takes neither touches nor focus, so the screen beneath it stays usable
            // while it shows.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;//设置标识，是一个集合
            params.format = PixelFormat.TRANSLUCENT;
            params.gravity = Gravity.TOP;
            // y and height are raw pixels, not dp.
            params.y = 30;
            params.height=119;
            params.windowAnimations = R.style.popwindowAnimStyle;
            windowManager[0].addView(contentView, params);

            // Handler() attaches to the calling thread's looper; this is only reached from a
            // dialog click on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (windowManager[0] != null) {
                        windowManager[0].removeViewImmediate(contentView);
                        windowManager[0] = null;
                    }
                }
            }, 5000);
        }
    }


    /**
     * Can be called many times: the style, client and option objects are created once and reused,
     * and each call reapplies the settings and starts the client again.
     */
    public void startLocation() {
        if(myLocationStyle == null){
            myLocationStyle = new MyLocationStyle();
        }
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW);
        // Both the map's location dot and the client update every 2000 ms.
        myLocationStyle.interval(2000);
        aMap.setMyLocationStyle(myLocationStyle);  //设置定位蓝点的Style
        aMap.getUiSettings().setMyLocationButtonEnabled(false);  //设置默认定位按钮是否显示，非必需设置。
        aMap.setMyLocationEnabled(true);                //设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位。
        try {
            if (null == mlocationClient) {
                // Creation can throw; the exception is only printed.
                mlocationClient = new AMapLocationClient(getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null == mLocationOption) {
            mLocationOption = new AMapLocationClientOption();
        }
        //设置定位监听
        mLocationOption.setSensorEnable(true);
        mlocationClient.setLocationListener(this);
        //设置为高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setInterval(2000);
        //设置定位参数
        mLocationOption.setNeedAddress(true);
        mlocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mlocationClient.startLocation();
    }

    /**
     * Cancels any pending follow-restore task so it cannot flip isNeedFollow after a newer touch.
     */
    private void clearTimer() {
        if (needFollowTimer != null) {
            needFollowTimer.cancel();
            needFollowTimer = null;
        }
    }

    /**
     * The TimerTask runs on the Timer's own background thread, not the main thread, when it sets
     * isNeedFollow.
     */
    private void startTimerSomeTimeLater() {
        clearTimer();
        needFollowTimer = new Timer();
        needFollowTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                isNeedFollow = true;
            }
        }, DELAY_TIME);
    }

    // 初始化地图
    private void initMap() throws Exception {
        // Only the first call configures the map, so calling it again is harmless.
        if (aMap == null) {
            aMap = mMapView.getMap();
            aMap.getUiSettings().setCompassEnabled(true);
            aMap.getUiSettings().setScaleControlsEnabled(true);
            //设置放大缩小按钮位置
            aMap.getUiSettings().setZoomPosition(1);
            aMap.getUiSettings().setLogoPosition(0);
            aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
                @Override
                public void onTouch(MotionEvent motionEvent) {
                    // A finger down stops following and drops any pending restore; a finger up
                    // schedules a new restore. Other actions are ignored.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            clearTimer();
                            isNeedFollow = false;
                            break;

                        case MotionEvent.ACTION_UP:
                            startTimerSomeTimeLater();
                    }
                }
            });
        }
    }

    // 定位回调监听
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // The fix is forwarded before the null check, so the map's listener gets every callback,
        // including a null one.
        if (mListener != null) {
            mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
        }
        if (aMapLocation == null) {
            return;
        }
        double altitude= aMapLocation.getAltitude();
        // lastAltitude is updated only by good fixes, so refreshAltitudeDisplay can replay the
        // last trusted GPS value later.
        lastLocationOk = !isSatelliteWeak(aMapLocation);
        if (lastLocationOk) {
            lastAltitude = altitude;
        }
        Log.d(TAG, "altitude=" + altitude + ", errorCode=" + aMapLocation.getErrorCode() + ", gpsAccuracy=" + aMapLocation.getGpsAccuracyStatus());

        // Priority: a good fix shows GPS altitude. A weak fix shows pressure altitude when a
        // reading exists. Otherwise the raw value goes in flagged as not from GPS, which
        // showAltitude turns into the weak-signal state.
        if (lastLocationOk) {
            showAltitude(altitude, true);
        } else if (hasPressureReading) {
            showAltitude(altiture_from_kpa, false);
        } else {
            showAltitude(altitude, false);
        }

        // Null parts are skipped and the result is trimmed; an empty result leaves the previous
        // address on screen.
        String addressStr = aMapLocation.getCountry() == null ? "" : aMapLocation.getCountry() + " ";
        addressStr += aMapLocation.getCity() == null ? "" : aMapLocation.getCity();
        addressStr = addressStr.trim();
        if (addressStr.length() > 0 && mtvAddress != null) {
            mtvAddress.setText(addressStr);
        }

        String lon = String.valueOf(aMapLocation.getLongitude());
        // Cuts the text to 10 characters; for example, 116.3975141234 becomes "116.397514".
        if (lon.length() >= 10) {
            lon = lon.substring(0, 10);
        }
        String lat = String.valueOf(aMapLocation.getLatitude());
        if (lat.length() >= 10) {
            lat = lat.substring(0, 10);
        }
        mtvLon.setText(lon);
        mtvLat.setText(lat);

        float speedMS = aMapLocation.getSpeed();
        // Zero or negative speeds are shown as 0.
        if (speedMS <= 0) {
            speedMS = 0;
        }
        // Converts m/s to km/h and truncates; for example, 2.5 m/s gives 9.0, shown as "9".
        int speedKH = (int)(speedMS * 3.6);
        Log.d(TAG, "speed=" + speedKH);
        String strSpeed = String.valueOf(speedKH);
        if (strSpeed.length() >= 4) {
            strSpeed = strSpeed.substring(0, 4);
        }
        mtvSpeed.setText(strSpeed);

        if (isNeedFollow && aMap != null) {
            double lastLatitude = aMapLocation.getLatitude();
            double lastLongitude = aMapLocation.getLongitude();
            // If either coordinate is exactly 0, the camera centers on a fixed point instead.
            if (lastLatitude == 0 || lastLongitude == 0) {
                lastLatitude = 39.908901;
                lastLongitude = 116.397514;
            }
            LatLng centerPoint = new LatLng(lastLatitude, lastLongitude);  //顺序为纬度，经度
            // Zoom 17, with tilt and bearing both 0.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(centerPoint, 17f, 0f, 0f));
            aMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Maps a heading in degrees to one of eight direction labels. Values are truncated and wrapped
     * into the range 0 to 359.
     */
    private void setBearing(float newValue) {
        if (mtvBearing == null) {
            return;
        }
        // Java's % keeps the sign, so -30 gives -30, which becomes 330 and then "西北".
        int bearing = ((int)newValue) % 360;
        if (bearing < 0) {
            bearing +=360;
        }
        // Exact multiples of 90 get the four single-character labels; any other value is handled
        // by the range checks below, e.g. 45.7 truncates to 45, giving "东北".
        switch (bearing) {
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

        if (bearing > 0 && bearing < 90) {
            mtvBearing.setText("东北");
        } else if (bearing > 90 && bearing < 180) {
            mtvBearing.setText("东南");
        } else if (bearing > 180 && bearing < 270) {
            mtvBearing.setText("西南");
        } else if (bearing > 270) {
            mtvBearing.setText("西北");
        }
    }

    /**
     * Registers one listener for both the pressure and orientation sensors; onSensorChanged tells
     * them apart by type, and onDestroy unregisters them all.
     */
    private void initBottomView(View view) {
        mtvKPa = view.findViewById(R.id.kpa_tv);
        mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        mPessureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (mPessureSensor != null) {
            mSensorManager.registerListener(mSensorEventListener, mPessureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // For TYPE_ORIENTATION, values[0] is the azimuth in degrees, which setBearing turns into a
        // label.
        mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (mOrientationSensor != null) {
            mSensorManager.registerListener(mSensorEventListener, mOrientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        mtvAltitude = view.findViewById(R.id.altitude_tv);
        mtvAltitudeLabel = view.findViewById(R.id.altitude_label);
        mtvAltitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCircleClick();
            }
        });
        mtvMeter = view.findViewById(R.id.meter_tv);
        mtvAddress = view.findViewById(R.id.city_country_tv);
        mtvSpeed = view.findViewById(R.id.speed_tv);
        mtvBearing = view.findViewById(R.id.bearing_tv);
        mtvLon = view.findViewById(R.id.lon_tv);
        mtvLat = view.findViewById(R.id.lat_tv);
    }

    /**
     * State shared by the location callback and the sensor listener to choose which altitude is
     * shown.
     */
    double altiture_from_kpa;
    private boolean lastLocationOk = false;
    private double lastAltitude = 0;
    /**
     * Becomes true on the first positive pressure reading and is never reset.
     */
    private boolean hasPressureReading = false;
    /**
     * Stays true once any GPS altitude of at least 0.05 m in magnitude has been shown, so the
     * label does not go back to "定位中".
     */
    private boolean hasGpsAltitude = false;
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType()  == Sensor.TYPE_PRESSURE) {
                if (mtvKPa == null) {
                    return;
                }
                float newValue = event.values[0];
                // The sensor reports hPa, so dividing by 10 gives kPa. For example, 1013.25
                // becomes "101.325", cut to 6 characters as "101.32".
                String kpaStr = String.valueOf(newValue / 10);
                if (kpaStr.length() >= 6) {
                    kpaStr = kpaStr.substring(0, 6);
                }
                mtvKPa.setText(kpaStr);

                if (newValue > 0) {
                    // Barometric formula relative to 1013.25 hPa. For example, 1013.25 gives 0 m,
                    // and 900 hPa gives about 44330.77 × (1 − 0.9777) ≈ 989 m.
                    altiture_from_kpa = 44330.77 * (1 - Math.pow(newValue/1013.25, 0.190266));
                    hasPressureReading = true;
                    // Pressure altitude goes on screen only while the last fix was weak, so it
                    // never overwrites a good GPS value.
                    if (!lastLocationOk) {
                        showAltitude(altiture_from_kpa, false);
                    }
                }
            } else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                float newValue = event.values[0];
                setBearing(newValue);
            }
        }

        // Accuracy changes are ignored.
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 激活定位
     * */
    @Override
    public void activate(OnLocationChangedListener listener) {
        // LocationSource callback. It keeps the map's listener and creates and starts a client
        // only if none exists; otherwise the existing client's fixes reach the listener through
        // onLocationChanged.
        mListener = listener;
        if (mlocationClient == null) {
            try {
                mlocationClient = new AMapLocationClient(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If creation threw, the method returns with the listener stored but no client
            // running.
            if (mlocationClient == null) {
                return;
            }

            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            mLocationOption.setSensorEnable(true);
            // 启动定位
            mlocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     * */
    @Override
    public void deactivate() {
        // Stops and destroys the client and clears both references, so a later startLocation or
        // activate builds a new client.
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 定位和展示海拔
     */
    private void onCircleClick() {
        // Logged-out users and VIPs both get location; logged-out users are then also sent to
        // login. A logged-in non-VIP goes to the pay screen instead.
        if (userInfo == null || isVip()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasLocationPermission()) {
                    startLocation();
                    if (userInfo == null) {
                        goLoginActivity();
                    }
                } else {
                    // Without permission, this takes the dialog path rather than starting
                    // location.
                    checkPermission();
                }

            } else {
                startLocation();
                if (userInfo == null) {
                    goLoginActivity();
                }
            }
        } else {
            goPayActivity();
        }
    }

    /**
     * 跳转到支付界面
     */
    private void goPayActivity() {
        // Returns when the fragment is detached, because there is no context to build the Intent.
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent(getContext(), PayActivity.class);
        startActivity(intent);
    }

    private boolean hasLocationPermission() {
        // Both fine and coarse location must be granted; either one alone counts as no permission.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isVip() {
        // VIP only when a config has loaded and its vip field is exactly 1; with no config yet,
        // the user is treated as non-VIP.
        if (BaseApplication.config != null && BaseApplication.config.vip == 1) {
            return true;
        }
        return false;
    }

    // 判断卫星信号是否弱
    private boolean isSatelliteWeak(AMapLocation location) {
        // A fix is weak when it is null, has a nonzero error code, or has a GPS accuracy status of
        // 0. Any other status counts as strong.
        if (location == null) {
            return true;
        } else {
            if (location.getErrorCode() == 0) {
                if (location.getGpsAccuracyStatus() == 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    // 海拔显示逻辑
    private void refreshAltitudeDisplay() {
        // Replays the last choice without a new fix. If the last fix was weak and there is no
        // pressure reading, the screen is left unchanged.
        if (lastLocationOk) {
            showAltitude(lastAltitude, true);
        } else if (hasPressureReading) {
            showAltitude(altiture_from_kpa, false);
        }
    }

    /**
     * Sets the label, unit and number for one altitude. isFromGps false with no pressure reading
     * means the weak-signal state.
     */
    private void showAltitude(double altitude, boolean isFromGps) {
        if (getContext() == null) {
            return;
        }
        if (mtvAltitude == null || mtvMeter == null) {
            return;
        }
        if (isFromGps) {
            mtvMeter.setTextColor(Color.WHITE);
            mtvMeter.setText("米");
            // For example, an altitude of 0.02 m before any real reading keeps "定位中", while 0.05 m
            // or more switches to "海拔" for good.
            if (hasGpsAltitude || Math.abs(altitude) >= 0.05) {
                hasGpsAltitude = true;
                setAltitudeLabel("海拔");
            } else {
                setAltitudeLabel("定位中");
            }
            applyAltitudeNumber(altitude);
        } else {
            if (hasPressureReading) {
                mtvMeter.setTextColor(Color.WHITE);
                mtvMeter.setText("米");
                setAltitudeLabel("气压");
                applyAltitudeNumber(altitude);
            } else {
                // Unit text turns into a red weak-signal message. The number is replaced only for
                // logged-out users; logged-in users keep the last shown value.
                mtvMeter.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDanger));
                mtvMeter.setText("卫星信号弱");
                if (userInfo == null) {
                    mtvAltitude.setText("请到室外");
                }
            }
        }
    }

    private void setAltitudeLabel(String label) {
        if (mtvAltitudeLabel != null) {
            mtvAltitudeLabel.setText(label);
        }
    }

    /**
     * The number is shown only to logged-in VIPs; everyone else sees a status word instead.
     */
    private void applyAltitudeNumber(double altitude) {
        if (userInfo == null) {
            mtvAltitude.setText("未登录");
        } else if (isVip()) {
            // One decimal place in the default locale; for example, 988.64 is shown as "988.6".
            mtvAltitude.setText(String.format("%.1f", altitude));
        } else {
            mtvAltitude.setText("非会员");
        }
    }

    @Override
    public void onDestroy() {
        // The animation, sensors and location client are released before the MapView is destroyed,
        // and super runs last.
        stopCircleBreathe();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Tells the analytics SDK that this screen has resumed; onPause makes the matching call.
        MobclickAgent.onResume(getActivity());
        if (AGConnectAuth.getInstance()!=null) {
            // Reloads the user on each resume, so a login or logout in another activity is
            // reflected here.
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }
        // The config request is asynchronous, so refreshAltitudeDisplay first uses the old config
        // and runs again when the response arrives.
        requestConfig();
        refreshAltitudeDisplay();
        startLocation();
        startCircleBreathe();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The MapView pauses before super.onPause, mirroring the order in onResume.
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
        MobclickAgent.onPause(getActivity());
        stopCircleBreathe();
    }

    /**
     * 启动圆圈呼吸效果
     */
    private void startCircleBreathe() {
        // Returns when the view is missing or an animator is already running, so repeated resumes
        // never stack animations.
        if (altitudeCircle == null || breatheAnimator != null) {
            return;
        }
        float liftBase = dp(8);
        float liftPeak = dp(18);
        // Scale goes from 1 to 1.06 and elevation from 8 dp to 18 dp, over 1600 ms each way,
        // reversing forever.
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f);
        PropertyValuesHolder elevation = PropertyValuesHolder.ofFloat("elevation", liftBase, liftPeak);
        breatheAnimator = ObjectAnimator.ofPropertyValuesHolder(altitudeCircle, scaleX, scaleY, elevation);
        breatheAnimator.setDuration(1600);
        breatheAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        breatheAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        breatheAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        breatheAnimator.start();
    }

    /**
     * 停止圆圈呼吸效果
     */
    private void stopCircleBreathe() {
        if (breatheAnimator != null) {
            breatheAnimator.cancel();
            breatheAnimator = null;
        }
        // Puts the circle back at rest: scale 1 and an elevation of 10 dp.
        if (altitudeCircle != null) {
            altitudeCircle.setScaleX(1f);
            altitudeCircle.setScaleY(1f);
            altitudeCircle.setElevation(dp(10));
        }
    }

    /**
     * 将 dp 转换为 px
     */
    private float dp(int value) {
        // Without a context the value is returned unchanged as pixels; otherwise it is multiplied
        // by density, e.g. dp(8) at density 3 gives 24 px.
        if (getContext() == null) {
            return value;
        }
        return value * getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded so the MapView can save its own state into the same bundle.
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Has only a confirm button, so closing the dialog any other way does nothing.
     */
    public void showLoginAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()); //先得到构造器
        builder.setTitle("邀您登录"); //设置标题
        builder.setMessage("登录以后使用APP完整功能"); //设置内容
        //设置参数
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goLoginActivity();
            }
        });
        builder.show();
    }

    public void goLoginActivity() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    public void showToast(String text) {
        // Uses the activity as context and shows the message for the long duration.
        Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
        toast.show();
    }
}
