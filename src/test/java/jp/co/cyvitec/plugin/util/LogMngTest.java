/*
 * Checks that LogMng writes debug messages only while its debug switch is on, by reading what
 * Robolectric's ShadowLog captured, and that each message carries the calling class's simple name
 * as its tag.
 */
package jp.co.cyvitec.plugin.util;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class LogMngTest
{
    @After
    public void debugOff()
    {
        // The switch is set through static calls, so it is class-wide; turning it off after each
        // test keeps one test's setting from reaching the next.
        LogMng.undebug();
    }

    @Test
    public void debugSwitchAndTag()
    {
        LogMng.undebug();
        LogMng.logDebug( "hidden" );
        assertTrue( ShadowLog.getLogs().stream().noneMatch( log -> log.msg.equals( "hidden" ) ) );

        LogMng.debug();
        LogMng.logDebug( "shown" );
        ShadowLog.LogItem item = ShadowLog.getLogs().stream().filter( log -> log.msg.equals( "shown" ) ).findFirst().get();
        assertEquals( Log.DEBUG, item.type );
        // The test expects the tag to be the caller's simple class name rather than a fixed tag.
        assertEquals( "LogMngTest", item.tag );
    }
}
