/*
 * Checks that starting MainActivity registers each of the five plug-ins under its id, and that a
 * call round-trips through the bridge, with getAlbumPath answering the public DCIM directory's
 * path.
 */
package com.ixdelix.mengmengwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFivePluginsAndAnswersThePage() throws Exception {
        Page page = new Page();
        for (String plugin : new String[]{"AMapLocation", "Bugly", "QrCode", "SearchPetInAlbum", "ValidatePhone"}) {
            // The plug-in id is the assertion message, so a failure names the missing plug-in.
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
        }
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(),
                page.call("SearchPetInAlbum", "getAlbumPath", "{}").getJSObject("data").getString("albumPath"));
    }
}
