/*
 * Checks that UnityAndroidGLSelector appends a graphics flag to Unity's command line according to
 * the gpu.renderer system property. The first renderer string gets -force-gles32 and any other
 * gets -force-vulkan; a null line counts as empty, so only the space and the flag remain.
 */
package com.ixdaro.unity_android_tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith( RobolectricTestRunner.class )
public class UnityAndroidGLSelectorTest
{
    @After
    public void forgetRenderer()
    {
        // The property is global to the JVM, so it is cleared here so that it does not reach later
        // tests.
        System.clearProperty( "gpu.renderer" );
    }

    @Test
    public void listedRendererRunsGles32OthersVulkan()
    {
        System.setProperty( "gpu.renderer", "Adreno (TM) 630" );
        assertEquals( "-a -force-gles32", UnityAndroidGLSelector.getGLSelection( "-a" ) );

        System.setProperty( "gpu.renderer", "Mali-G78" );
        assertEquals( "-a -force-vulkan", UnityAndroidGLSelector.getGLSelection( "-a" ) );
        assertEquals( " -force-vulkan", UnityAndroidGLSelector.getGLSelection( null ) );
    }
}
