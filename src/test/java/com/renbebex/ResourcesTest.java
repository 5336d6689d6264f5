/*
 * Two checks run under Robolectric without the phone harness. The first asks the packaged
 * resources for the entry names behind R's ids, so a resource table whose numbers disagree with R
 * fails here. The second wraps a LogOutputStream in an autoflushing PrintStream and checks that
 * printed text becomes one log entry per finished line.
 */
package com.renbebex;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.util.Log;

import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.LogOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void packagedResourcesKeepTheNumbersThatRHolds() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("splash", res.getResourceEntryName(R.layout.splash));
        assertEquals("midpform_linearlayout", res.getResourceEntryName(R.id.midpform_linearlayout));
        assertEquals("down_pb", res.getResourceEntryName(R.id.down_pb));
        assertEquals("icon", res.getResourceEntryName(R.drawable.icon));
        assertEquals("m_login", res.getResourceEntryName(R.raw.m_login));
    }

    @Test
    public void systemOutIsLoggedLineByLine() {
        // Autoflush makes the PrintStream flush when it writes a newline, so each finished line
        // reaches the LogOutputStream at once.
        PrintStream out = new PrintStream(new LogOutputStream("test.out"), true);
        out.print("first\nsecond\nunfinished");
        // Three pieces are printed but only two end in a newline, so "unfinished" is not yet
        // logged.
        assertEquals(2, ShadowLog.getLogsForTag("test.out").size());
        assertEquals("second", ShadowLog.getLogsForTag("test.out").get(1).msg);
        // Lines go to the log at verbose level.
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("test.out").get(0).type);
    }
}
