/*
 * Gives a video decoder a Surface backed by a SurfaceTexture on an external OES texture, and
 * redraws each decoded frame with a small GLES 2.0 program. onFrameAvailable, on the
 * SurfaceTexture's looper thread, sets a flag under m_frameLock. awaitNewImage, on the GL thread,
 * waits for that flag with a 2.5 second deadline and latches the frame with updateTexImage.
 * drawImage then renders it over a full-screen triangle strip using the texture's transform
 * matrix, and all GL work, release included, needs the creating context current.
 */
package com.lorsalix.cleanmaster.Engine.MiddleWare;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The decoder's output Surface: frames land in an external texture through a SurfaceTexture and
 * drawImage draws them full screen into the current EGL surface (the InputSurface). It is built
 * while the InputSurface's context is current.
 */
class OutputSurface implements SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Passes the position through and maps each texture coordinate through the SurfaceTexture's
     * matrix, which carries the frame's flip and crop.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * The extension directive must come first to allow samplerExternalOES.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    // x, y, u, v of a full-screen triangle strip
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };
    /**
     * Milliseconds awaitNewImage waits in total for one frame before throwing.
     */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private SurfaceTexture  m_surfaceTexture;
    private Surface         m_surface;
    /**
     * Guards m_bFrameAvailable, which the callback thread sets and awaitNewImage clears.
     */
    private final Object    m_frameLock = new Object();
    private boolean         m_bFrameAvailable;
    private int             m_nTexture;
    private int             m_nProgram;
    private int             m_nSTMatrix;
    private int             m_nPosition;
    private int             m_nTextureCoord;
    /**
     * Reused for every draw and refreshed from the SurfaceTexture in drawImage.
     */
    private final float[]   m_stMatrix = new float[16];
    private final FloatBuffer m_quad;

    public OutputSurface()
    {
        // Direct buffer in native byte order so GL can read it: 16 floats of 4 bytes each, 64
        // bytes.
        m_quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        m_quad.put(QUAD).position(0);

        m_nProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(m_nProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(m_nProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(m_nProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(m_nProgram, GLES20.GL_LINK_STATUS, status, 0);
        // A link failure throws with the program log; compile errors in either stage already threw
        // in loadShader.
        if(status[0] != GLES20.GL_TRUE)
            throw new RuntimeException("OutputSurface can't link program: " + GLES20.glGetProgramInfoLog(m_nProgram));
        // Locations are looked up once and reused by every drawImage.
        m_nSTMatrix = GLES20.glGetUniformLocation(m_nProgram, "uSTMatrix");
        m_nPosition = GLES20.glGetAttribLocation(m_nProgram, "aPosition");
        m_nTextureCoord = GLES20.glGetAttribLocation(m_nProgram, "aTextureCoord");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        m_nTexture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_nTexture);
        // External textures accept only linear or nearest filtering and clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Frame callbacks come on the looper of this thread, or the main looper when it has none;
        // the caller's thread must not be that looper, since awaitNewImage blocks it.
        m_surfaceTexture = new SurfaceTexture(m_nTexture);
        m_surfaceTexture.setOnFrameAvailableListener(this);
        // This Surface is what a decoder renders into; each rendered frame triggers
        // onFrameAvailable.
        m_surface = new Surface(m_surfaceTexture);
    }

    public Surface getSurface()
    {
        return m_surface;
    }

    // Waits for the frame the decoder has just released and latches it into the texture.
    public void awaitNewImage()
    {
        synchronized(m_frameLock)
        {
            // The deadline is fixed once, so wakeups without a frame do not extend the total wait
            // beyond 2500 ms.
            long lDeadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while(!m_bFrameAvailable)
            {
                long lWait = lDeadline - System.currentTimeMillis();
                if(lWait <= 0)
                    throw new RuntimeException("OutputSurface frame wait timed out");
                try
                {
                    // wait releases m_frameLock so onFrameAvailable can set the flag.
                    m_frameLock.wait(lWait);
                }
                catch(InterruptedException e)
                {
                    throw new RuntimeException(e);
                }
            }
            // Cleared under the lock before latching; with a single flag, two frames arriving
            // before this call wake it only once.
            m_bFrameAvailable = false;
        }
        // Runs outside the lock and needs the EGL context current on this thread, since it writes
        // into the GL texture.
        m_surfaceTexture.updateTexImage();
    }

    public void drawImage()
    {
        // Fetched after updateTexImage so it matches the latched frame.
        m_surfaceTexture.getTransformMatrix(m_stMatrix);

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(m_nProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_nTexture);
        m_quad.position(0);
        // A stride of 16 bytes covers the four floats x, y, u, v of one vertex; position reads
        // from float 0 and, after position(2), texture coordinates from float 2.
        GLES20.glVertexAttribPointer(m_nPosition, 2, GLES20.GL_FLOAT, false, 16, m_quad);
        GLES20.glEnableVertexAttribArray(m_nPosition);
        m_quad.position(2);
        GLES20.glVertexAttribPointer(m_nTextureCoord, 2, GLES20.GL_FLOAT, false, 16, m_quad);
        GLES20.glEnableVertexAttribArray(m_nTextureCoord);
        GLES20.glUniformMatrix4fv(m_nSTMatrix, 1, false, m_stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Blocks until drawing completes, before the caller swaps or reads the result.
        GLES20.glFinish();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st)
    {
        synchronized(m_frameLock)
        {
            // notifyAll wakes the waiter in awaitNewImage.
            m_bFrameAvailable = true;
            m_frameLock.notifyAll();
        }
    }

    public void release()
    {
        if(m_surface != null)
            m_surface.release();
        if(m_surfaceTexture != null)
            m_surfaceTexture.release();
        // The GL deletions need the context still current, so this runs before
        // InputSurface.release.
        GLES20.glDeleteProgram(m_nProgram);
        GLES20.glDeleteTextures(1, new int[]{ m_nTexture }, 0);
        m_surface = null;
        m_surfaceTexture = null;
    }

    private static int loadShader(int type, String strSource)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, strSource);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A compile failure throws with the shader log.
        if(compiled[0] == 0)
            throw new RuntimeException("OutputSurface can't compile shader: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }
}
