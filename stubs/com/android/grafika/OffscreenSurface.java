// Replacement of the off-screen surface of the Grafika sample, which no registry serves: a pbuffer
// surface of an EglCore, with the members that this project calls.
package com.android.grafika;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

public class OffscreenSurface
{
    private final EglCore mEglCore;
    private final EGLSurface mSurface;

    public OffscreenSurface( EglCore eglCore, int width, int height )
    {
        mEglCore = eglCore;
        int[] attributes = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
        mSurface = EGL14.eglCreatePbufferSurface( eglCore.mDisplay, eglCore.mConfig, attributes, 0 );
        if ( mSurface == null )
        {
            throw new RuntimeException( "unable to create a pbuffer surface" );
        }
    }

    public void makeCurrent()
    {
        if ( !EGL14.eglMakeCurrent( mEglCore.mDisplay, mSurface, mSurface, mEglCore.mContext ) )
        {
            throw new RuntimeException( "eglMakeCurrent failed" );
        }
    }

    public void release()
    {
        EGL14.eglDestroySurface( mEglCore.mDisplay, mSurface );
    }
}
