/*
 * Builds the Unity command-line argument string that picks the graphics API. It opens a throwaway
 * EGL context on a 1x1 offscreen surface to read the GL renderer name. It then appends
 * -force-gles32 for renderers in a fixed list and -force-vulkan for every other one.
 */
package com.ixdaro.unity_android_tools;

import android.opengl.GLES20;
import android.util.Log;

import com.android.grafika.EglCore;
import com.android.grafika.OffscreenSurface;

public class UnityAndroidGLSelector
{
    final static String[] glesRunning = {
        "Adreno (TM) 613",
        "Adreno (TM) 630"
    };

    public static String getGLSelection(String orgArgument)
    {
        String glApi;
        // A null argument is treated as empty, so the result then starts with a space, e.g. "
        // -force-vulkan".
        String unityArgument = orgArgument != null ? orgArgument :"";
        String renderer = getGraphicsDeviceModel();
        boolean isGles = false;

        for (String renderStr: glesRunning ) {
            if (renderer.equals(renderStr) ) {
                isGles = true;
                break;
            }
        }

        if (isGles) {
            glApi = unityArgument + " -force-gles32";
        } else {
            glApi = unityArgument + " -force-vulkan";
        }

        return glApi;
    }

    static String getGraphicsDeviceModel()
    {
        EglCore eglCore = new EglCore(null, EglCore.FLAG_TRY_GLES3);
        OffscreenSurface surface = new OffscreenSurface(eglCore, 1,1);
        surface.makeCurrent();

        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);

        Log.d("Grafika", "GL Renderer Custom : " + renderer);

        surface.release();
        eglCore.release();

        return renderer;
    }
}
