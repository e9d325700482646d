/*
 * Reads string values from the application's manifest meta-data. It fetches the ApplicationInfo
 * with meta-data once and caches it for later reads. Each named getter looks up one fixed key and
 * falls back to an empty string when that key is absent.
 */
package com.ixdelix.mengmengwo.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * app的配置文件读取
 */

public class MetaDataService {

    private static final String TAG     = "MetaDataService";
    private Context             _serviceContext;
    private ApplicationInfo     _appInfo;

    public MetaDataService(Context serviceContext) {
        this._serviceContext = serviceContext;
    }

    /**
     * If the lookup fails, _appInfo stays null, the error is logged and the next call tries again;
     * in that case this method returns null.
     */
    private ApplicationInfo getApplicationInfo() {
        if (this._appInfo == null) {
            try {
                this._appInfo = this._serviceContext.getPackageManager().getApplicationInfo(this._serviceContext.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Read application meta data failed:" + e.getMessage(), e);
                e.printStackTrace();
            }
        }
        return _appInfo;
    }

    public String getApplicationStringValue(String key, String defaultValue) {
        Log.d(TAG,"Begin read application string value ："+key);
        // Bundle.getString returns the default when the key is missing or its value is not a
        // String, so a numeric meta-data value also yields the default. If either the cached info
        // or its metaData bundle is null, this line throws NullPointerException.
        String value = this.getApplicationInfo().metaData.getString(key, defaultValue);
        Log.d(TAG,"Read application string value " + key + " == " + value);
        return value;
    }


    //bug module
    public String getBuglyAppId(){
        return this.getApplicationStringValue("BUGLY_APPID","");
    }

    //key

    public String getAmapAppKey() {
        return this.getApplicationStringValue("com.amap.api.v2.apikey","");
    }
    public String getJPushAppKey(){
        return this.getApplicationStringValue("JPUSH_APPKEY","");
    }
    public String getJPushChannel() {
        return this.getApplicationStringValue("JPUSH_CHANNEL","");
    }
    public String getJPushMasterSecret() {
        return this.getApplicationStringValue("JPUSH_MASTERSECRET","");
    }

    public  String getJVerificationPrivatekey() {
        return this.getApplicationStringValue("JVERIFICATION_PRIVATEKEY","");
    }
}
