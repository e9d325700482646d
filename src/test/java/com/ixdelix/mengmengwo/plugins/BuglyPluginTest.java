/*
 * Checks that checkUpdate hands Bugly's upgrade check a manual request and never answers the page.
 */
package com.ixdelix.mengmengwo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdelix.mengmengwo.Page;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuglyPluginTest {

    @Test
    public void checkUpdateAsksBuglyForAManualCheckAndAnswersNothing() throws Exception {
        Page page = new Page();
        List<String> states = new ArrayList<>();
        // Beta.upgradeStateListener is static, so this listener replaces any set before it and
        // records each state with its manual flag.
        Beta.upgradeStateListener = new UpgradeStateListener() {
            public void onUpgradeFailed(boolean manual) { states.add("failed " + manual); }
            public void onUpgradeSuccess(boolean manual) { states.add("success " + manual); }
            public void onUpgradeNoVersion(boolean manual) { states.add("no version " + manual); }
            public void onUpgrading(boolean manual) { states.add("upgrading " + manual); }
            public void onDownloadCompleted(boolean manual) { states.add("downloaded " + manual); }
        };
        page.call("Bugly", "checkUpdate", "{}");
        // Waits up to 100 rounds of 50 ms for the first state, running the loopers so the check's
        // callbacks are delivered.
        for (int i = 0; i < 100 && states.isEmpty(); i++) {
            Thread.sleep(50);
            page.run(page.activity);
        }
        assertTrue(states.contains("upgrading true"));
        // An empty log means the call was neither resolved nor rejected.
        assertEquals(List.of(), page.messages);
    }
}
