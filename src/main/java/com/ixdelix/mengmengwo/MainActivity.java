/*
 * Starts the app's native side: consents to the location SDK's privacy terms, starts the phone
 * verification and crash reporting SDKs, then registers the five plug-ins the web page calls and
 * lets BridgeActivity build the bridge.
 */
package com.ixdelix.mengmengwo;

import android.os.Bundle;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.amap.api.location.AMapLocationClient;
import com.getcapacitor.BridgeActivity;
import com.ixdelix.mengmengwo.plugins.AMapLocationPlugin;
import com.ixdelix.mengmengwo.plugins.BuglyPlugin;
import com.ixdelix.mengmengwo.plugins.QrCodePlugin;
import com.ixdelix.mengmengwo.plugins.SearchPetInAlbumPlugin;
import com.ixdelix.mengmengwo.plugins.ValidatePhonePlugin;
import com.ixdelix.mengmengwo.service.MetaDataService;
import com.tencent.bugly.Bugly;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The SDKs start before the bridge loads the plug-ins: Amaplocation builds its client in load().
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        JVerificationInterface.init(this);
        Bugly.init(getApplicationContext(), new MetaDataService(this).getBuglyAppId(), false);

        // Capacitor reads the registered plug-ins when super.onCreate builds the bridge, so every
        // registerPlugin call must come before it.
        registerPlugin(AMapLocationPlugin.class);
        registerPlugin(BuglyPlugin.class);
        registerPlugin(QrCodePlugin.class);
        registerPlugin(SearchPetInAlbumPlugin.class);
        registerPlugin(ValidatePhonePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
