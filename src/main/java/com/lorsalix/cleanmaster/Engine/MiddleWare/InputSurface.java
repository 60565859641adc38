/*
 * Sets up EGL on the Surface a video encoder reads from. The constructor initializes the default
 * display, picks a recordable RGB888 GLES 2.0 config, and creates a context and a window surface
 * on the given Surface. Once makeCurrent binds them to the calling thread, each frame is drawn,
 * stamped with setPresentationTime and submitted with swapBuffers. release unbinds and destroys
 * the EGL objects and also releases the Surface, which this object owns.
 */
package com.lorsalix.cleanmaster.Engine.MiddleWare;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL window on the encoder's input Surface. Its GLES 2.0 context is the one OutputSurface draws
 * with, so makeCurrent must come before OutputSurface is built.
 */
class InputSurface
{
    /**
     * Requested with value 1 so the chosen config can render into a surface that a video encoder
     * consumes.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private Surface     m_surface;
    private EGLDisplay  m_display = EGL14.EGL_NO_DISPLAY;
    private EGLContext  m_context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface  m_eglSurface = EGL14.EGL_NO_SURFACE;

    public InputSurface(Surface surface)
    {
        m_surface = surface;

        m_display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        // eglInitialize writes the major version to index 0 and the minor to index 1.
        int[] version = new int[2];
        if(m_display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(m_display, version, 0, version, 1))
            throw new RuntimeException("InputSurface can't initialize EGL");

        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config; zero matches throws.
        if(!EGL14.eglChooseConfig(m_display, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] < 1)
            throw new RuntimeException("InputSurface can't find a recordable EGL config");

        int[] ctxAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        // No shared context; client version 2 matches the ES2 renderable bit requested above.
        m_context = EGL14.eglCreateContext(m_display, configs[0], EGL14.EGL_NO_CONTEXT, ctxAttribs, 0);
        checkEgl("eglCreateContext");

        int[] surfaceAttribs = { EGL14.EGL_NONE };
        m_eglSurface = EGL14.eglCreateWindowSurface(m_display, configs[0], m_surface, surfaceAttribs, 0);
        checkEgl("eglCreateWindowSurface");
    }

    public void makeCurrent()
    {
        // Binds to the calling thread; the GL calls in OutputSurface run against this context from
        // that thread.
        if(!EGL14.eglMakeCurrent(m_display, m_eglSurface, m_eglSurface, m_context))
            throw new RuntimeException("InputSurface eglMakeCurrent failed");
    }

    public boolean swapBuffers()
    {
        // Reports failure through the return value instead of throwing.
        return EGL14.eglSwapBuffers(m_display, m_eglSurface);
    }

    // nsecs is the frame time in nanoseconds that the encoder stamps on the frame.
    public void setPresentationTime(long nsecs)
    {
        // Call before swapBuffers; the stamp applies to the frame that swap submits.
        EGLExt.eglPresentationTimeANDROID(m_display, m_eglSurface, nsecs);
    }

    public void release()
    {
        if(m_display != EGL14.EGL_NO_DISPLAY)
        {
            // Unbinding first lets the surface and context be destroyed now rather than when they
            // stop being current.
            EGL14.eglMakeCurrent(m_display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(m_display, m_eglSurface);
            EGL14.eglDestroyContext(m_display, m_context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(m_display);
        }
        m_surface.release();

        m_display = EGL14.EGL_NO_DISPLAY;
        m_context = EGL14.EGL_NO_CONTEXT;
        m_eglSurface = EGL14.EGL_NO_SURFACE;
        m_surface = null;
    }

    private static void checkEgl(String strOp)
    {
        // eglGetError returns and clears the calling thread's last error, so it must follow the
        // checked call directly.
        int error = EGL14.eglGetError();
        if(error != EGL14.EGL_SUCCESS)
            throw new RuntimeException("InputSurface " + strOp + ": EGL error 0x" + Integer.toHexString(error));
    }
}
