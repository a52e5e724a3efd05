// GPU stand-in for Robolectric, which has no GPU: glGetString(GL_RENDERER) answers the renderer
// that the system property gpu.renderer names, or a default name.
package gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements( GLES20.class )
public class ShadowGLES20
{
    @Implementation
    protected static String glGetString( int name )
    {
        // Any other name gives null, unlike a real driver.
        return name == GLES20.GL_RENDERER ? System.getProperty( "gpu.renderer", "Robolectric GPU stand-in" ) : null;
    }
}
