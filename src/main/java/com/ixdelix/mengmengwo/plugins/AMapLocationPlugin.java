/*
 * Returns the device's current location from the AMap location SDK to a Capacitor call.
 * getCurrentPosition first checks the location permission alias. If it is not granted, it requests
 * it and resumes in locationPermsCallback; both paths then reach readCurrentPosition. That method
 * builds a listener bound to the call and hands it to the Amaplocation helper created in load. The
 * listener resolves the call with errorCode, errorMessage and either a location object from
 * buildlocationData or null. SDK errors resolve rather than reject; in this file only a denied
 * permission rejects the call.
 */
package com.ixdelix.mengmengwo.plugins;

import android.Manifest;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.ixdelix.mengmengwo.plugins.service.Amaplocation;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The alias location groups coarse and fine location, so one grant check covers both Android
 * permissions.
 */
@CapacitorPlugin(
    name = "AMapLocation",
    permissions = {
        @Permission(
            alias="location",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        )
    }
)
public class AMapLocationPlugin extends Plugin {

  // Holds the listener from the latest readCurrentPosition call; each call replaces it with one
  // bound to its own PluginCall.
  private AMapLocationListener mAMapLocationListener;

  private Amaplocation locationImplementation;

  @Override
  public void load() {
    // The helper needs a Context, so it is built in load, which Capacitor runs before plugin
    // methods; readCurrentPosition relies on it being set.
    locationImplementation = new Amaplocation(getContext());
  }

  private void readCurrentPosition(PluginCall call) {

    //声明定位回调监听器
    mAMapLocationListener = aMapLocation -> {
      // A null location is ignored, so this listener does not resolve the call in that case.
      if (null != aMapLocation) {

        if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {

          JSObject ret = new JSObject();
          ret.put("errorCode", AMapLocation.LOCATION_SUCCESS);
          ret.put("errorMessage", "");
          JSObject location = buildlocationData(aMapLocation);
          ret.put("location", location);
          call.resolve(ret);
        } else {

          // Example: error code 12 with info x gives the text location Error, ErrCode:12,
          // errInfo:x, which is both logged and returned.
          String errorMsg = "location Error, ErrCode:"
            + aMapLocation.getErrorCode() + ", errInfo:"
            + aMapLocation.getErrorInfo();
          Log.e("AmapError", errorMsg);
          JSObject ret = new JSObject();
          ret.put("errorCode", aMapLocation.getErrorCode());
          ret.put("errorMessage", errorMsg);
          ret.put("location", null);
          call.resolve(ret);
        }
      }
    };

    locationImplementation.getCurrentPosition(mAMapLocationListener);

  }

  @PermissionCallback
  private void locationPermsCallback(PluginCall call) {
    if (getPermissionState("location") == PermissionState.GRANTED) {
      readCurrentPosition(call );
    } else {
      Logger.debug(getLogTag(), "User denied photos permission: " + getPermissionState("location").toString());
      call.reject("User denied photos permission: " + getPermissionState("location").toString());
    }
  }

  @PluginMethod
  public void getCurrentPosition(PluginCall call) {
    if (getPermissionState("location") != PermissionState.GRANTED) {
      // The last argument names the @PermissionCallback method, which Capacitor finds by that
      // string, so renaming locationPermsCallback means changing it here too.
      requestPermissionForAlias("location", call, "locationPermsCallback");
    }else{
      readCurrentPosition(call);
    }
  }

  private JSObject buildlocationData(AMapLocation aMapLocation) {
    JSObject locationData = new JSObject();
    locationData.put("locationType", aMapLocation.getLocationType());//获取当前定位结果来源
    locationData.put("latitude", aMapLocation.getLatitude());//获取纬度
    locationData.put("longitude", aMapLocation.getLongitude());//获取经度
    locationData.put("accuracy", aMapLocation.getAccuracy());//获取精度信息
    locationData.put("address", aMapLocation.getAddress());//地址
    locationData.put("country", aMapLocation.getCountry());//国家信息
    locationData.put("province", aMapLocation.getProvince());//省信息
    locationData.put("city", aMapLocation.getCity());//城市信息
    locationData.put("district", aMapLocation.getDistrict());//城区信息
    locationData.put("street", aMapLocation.getStreet());//街道信息
    locationData.put("streetNum", aMapLocation.getStreetNum());//街道门牌号信息
    locationData.put("cityCode", aMapLocation.getCityCode());//城市编码
    locationData.put("adCode", aMapLocation.getAdCode());//地区编码
    locationData.put("aoiName", aMapLocation.getAoiName());//获取当前定位点的AOI信息
    locationData.put("buildingId", aMapLocation.getBuildingId());//获取当前室内定位的建筑物Id
    locationData.put("floor", aMapLocation.getFloor());//获取当前室内定位的楼层
    locationData.put("gpsAccuracyStatus", aMapLocation.getGpsAccuracyStatus());//获取GPS的当前状态
    //获取定位时间
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Date reads getTime as milliseconds since the epoch, and the pattern above formats it with a
    // 24-hour clock in the device's default time zone.
    Date date = new Date(aMapLocation.getTime());
    locationData.put("dateTime", df.format(date));
    return locationData;
  }


}
