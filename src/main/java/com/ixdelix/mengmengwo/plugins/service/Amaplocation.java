/*
 * Runs a single high-accuracy location request with address lookup through the location SDK client
 * and hands the result to a caller-supplied listener. The constructor creates the client once;
 * each getCurrentPosition call builds a new option object, registers the listener and restarts the
 * request. Both fields are public, so callers can reach the client and the last option object set.
 */
package com.ixdelix.mengmengwo.plugins.service;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 定位插件使用的类
 */

public class Amaplocation {
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    private Context context;
    /**
     * If creating the client throws, mLocationClient stays null. getCurrentPosition then starts
     * nothing and hands the listener an ERROR_CODE_FAILURE_INIT location at once.
     */
    public Amaplocation(Context context)
    {
        this.context = context;
        //初始化定位
        try {
            mLocationClient = new AMapLocationClient(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getCurrentPosition(AMapLocationListener mLocationListener)
    {
        //设置定位回调监听
        if (mLocationClient != null) {
            mLocationClient.setLocationListener(mLocationListener);
        }
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //获取一次定位结果
        mLocationOption.setOnceLocation(true);
        //获取最近精度最高的一次定位结果
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setNeedAddress(true);//定位结果包括地址信息
        //允许模拟位置
        mLocationOption.setMockEnable(true);
        if (mLocationClient != null) {
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(mLocationOption);
            //先停止再启动定位
            mLocationClient.stopLocation();
            //启动定位
            mLocationClient.startLocation();
        } else {
            // This failure is delivered synchronously on the calling thread, before
            // getCurrentPosition returns, so a null listener throws NullPointerException here.
            AMapLocation failure = new AMapLocation("");
            failure.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_INIT);
            mLocationListener.onLocationChanged(failure);
        }
    }
}
