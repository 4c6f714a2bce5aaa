package net.taldano.altitude;

import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import net.taldano.altitude.bean.ConfigBean;

public class BaseApplication extends MultiDexApplication {
    private static Context application;

    private static BaseApplication sInstance;

    public static ConfigBean config;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        application = base;
        MultiDex.install(base);
    }

    public static Context getContext() {
        return application;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static synchronized BaseApplication getInstance() {
        return sInstance;
    }

    /**
     * True when a config has loaded and it reports vip == 1.
     */
    public static boolean isVip() {
        return config != null && config.vip == 1;
    }

}
