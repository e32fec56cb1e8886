package com.quatetix.bookscanner.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

    @Test
    public void logsAtOrAboveTheLevelWithTheObjectsIdentity() {
        Object owner = new Object();
        LogHelper log = new LogHelper(owner);
        // Debug is below the INFO level, so only the warning is logged.
        log.d("hidden at INFO");
        log.w("shown");

        // The tag is the owner's simple class name; the message starts with the owner's identity
        // in brackets.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Object");
        assertEquals(1, items.size());
        assertEquals(Log.WARN, items.get(0).type);
        assertEquals("[" + AppUtils.identityOf(owner) + "]: shown", items.get(0).msg);
    }

    @Test
    public void nativeLibraryLogsThroughItsOwnLogHelper() {
        LogHelper.deployLogOfNativeLib();

        // The native library logs under its own tag.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("native.jpeg-turbo");
        assertTrue(items.stream().anyMatch(i -> i.msg.equals("native logging deployed")));
    }
}
