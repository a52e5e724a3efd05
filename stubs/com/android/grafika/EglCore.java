// Replacement of the EGL helper of the Grafika sample, which no registry serves: a small working
// version with the members that this project calls, made of real EGL14 calls.
package com.android.grafika;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

public final class EglCore
{
    /** Asks for a GLES 3 context, and takes GLES 2 where the display has no GLES 3 config. */
    public static final int FLAG_TRY_GLES3 = 0x02;
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x0040;

    EGLDisplay mDisplay;
    EGLConfig mConfig;
    EGLContext mContext;

    public EglCore( EGLContext sharedContext, int flags )
    {
        if ( sharedContext == null )
        {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        mDisplay = EGL14.eglGetDisplay( EGL14.EGL_DEFAULT_DISPLAY );
        int[] version = new int[2];
        if ( mDisplay == null || !EGL14.eglInitialize( mDisplay, version, 0, version, 1 ) )
        {
            throw new RuntimeException( "unable to initialize EGL14" );
        }
        if ( ( flags & FLAG_TRY_GLES3 ) != 0 )
        {
            mContext = createContext( sharedContext, 3, EGL_OPENGL_ES3_BIT_KHR );
        }
        if ( mContext == null )
        {
            mContext = createContext( sharedContext, 2, EGL14.EGL_OPENGL_ES2_BIT );
        }
        if ( mContext == null )
        {
            throw new RuntimeException( "unable to create an EGL context" );
        }
    }

    private EGLContext createContext( EGLContext sharedContext, int version, int renderableType )
    {
        // Asks for no alpha bits, where Grafika's EglCore also asks for 8 alpha bits.
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if ( !EGL14.eglChooseConfig( mDisplay, configAttributes, 0, configs, 0, 1, count, 0 ) || count[0] < 1 )
        {
            return null;
        }
        int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE };
        EGLContext context = EGL14.eglCreateContext( mDisplay, configs[0], sharedContext, contextAttributes, 0 );
        if ( context == null || context.equals( EGL14.EGL_NO_CONTEXT ) )
        {
            return null;
        }
        mConfig = configs[0];
        return context;
    }

    /**
     * There is no guard against a second call and the fields are left set, unlike Grafika's
     * EglCore, which skips the teardown once its display is cleared.
     */
    public void release()
    {
        EGL14.eglMakeCurrent( mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT );
        EGL14.eglDestroyContext( mDisplay, mContext );
        EGL14.eglReleaseThread();
        EGL14.eglTerminate( mDisplay );
    }
}
