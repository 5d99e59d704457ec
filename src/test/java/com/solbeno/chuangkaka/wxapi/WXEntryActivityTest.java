/*
 * Checks that the WeChat callback entry is exported, so another app can open it, and that it
 * launches by explicit component without crashing.
 */
package com.solbeno.chuangkaka.wxapi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    // J11
    @Test
    public void weChatCanOpenTheCallbackEntry() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ComponentName entry = new ComponentName("com.solbeno.chuangkaka", WXEntryActivity.class.getName());
        assertTrue(ctx.getPackageManager().getActivityInfo(entry, 0).exported);

        // setup runs the full create-to-resume cycle; the test only requires a non-null activity.
        assertNotNull(Robolectric.buildActivity(WXEntryActivity.class,
                new Intent().setComponent(entry)).setup().get());
    }
}
