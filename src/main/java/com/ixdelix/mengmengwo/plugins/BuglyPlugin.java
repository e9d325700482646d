package com.ixdelix.mengmengwo.plugins;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.bugly.beta.Beta;

@CapacitorPlugin(name = "Bugly")
public class BuglyPlugin extends Plugin {

    /**
     * RETURN_NONE means JavaScript receives no result from this method.
     */
    @PluginMethod(returnType=PluginMethod.RETURN_NONE)
    public void checkUpdate(PluginCall call) {
        // A manual check: Bugly's upgrade SDK shows its own dialog when a new version exists.
        Beta.checkUpgrade();
    }
}
