/*
 * Colours recorded video with a Filters effect. The camera draws into a SurfaceTexture bound to an
 * external OES texture; on its own thread each frame is drawn through a shader that applies
 * Filters.glMatrix and Filters.glBias into an EGL window surface made from the recorder's input,
 * keeping the frame's timestamp. Any EGL or GL failure calls the error callback once.
 */
package kr.branedor.camera;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.FutureTask;

final class VideoFilter {
    private static final String VERTEX = "attribute vec4 position; attribute vec4 coord; uniform mat4 transform;"
            + " varying vec2 uv; void main() { gl_Position = position; uv = (transform * coord).xy; }";
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; varying vec2 uv; uniform samplerExternalOES frame; uniform mat4 color;"
            + " uniform vec4 bias; void main() { gl_FragColor = clamp(color * texture2D(frame, uv) + bias, 0.0, 1.0); }";
    /** A full-screen strip: x, y, then texture u, v for each corner. */
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    private final Runnable onError;
    private final HandlerThread thread = new HandlerThread("VideoFilter");
    private final float[] transform = new float[16];
    /** Kept as a field: GL reads the vertices from this memory at every draw. */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * Float.BYTES).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(QUAD);
    private Handler handler;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;
    private SurfaceTexture texture;
    private Surface input;
    private final int[] textureId = new int[1];
    private int program, transformId, width, height;
    /** False while paused: frames are still taken from the camera but not drawn. */
    private volatile boolean enabled;
    private volatile boolean failed;
    private volatile boolean closed;

    VideoFilter(Runnable onError) {
        this.onError = onError;
    }

    /**
     * Waits for the filter thread to set up and returns the Surface the camera draws into; after a
     * failure the callback has run and the recorder's own input is returned.
     */
    Surface prepare(Surface recorderInput, int width, int height, int filterId) throws Exception {
        this.width = width;
        this.height = height;
        thread.start();
        handler = new Handler(thread.getLooper());
        FutureTask<Surface> setup = new FutureTask<>(() -> {
            try {
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2], count = new int[1];
                EGLConfig[] config = new EGLConfig[1];
                check(EGL14.eglInitialize(display, version, 0, version, 1)
                        && EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE}, 0, config, 0, 1, count, 0)
                        && count[0] > 0);
                context = EGL14.eglCreateContext(display, config[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                surface = EGL14.eglCreateWindowSurface(display, config[0], recorderInput, new int[]{EGL14.EGL_NONE}, 0);
                check(!context.equals(EGL14.EGL_NO_CONTEXT) && !surface.equals(EGL14.EGL_NO_SURFACE)
                        && EGL14.eglMakeCurrent(display, surface, surface, context));
                program = GLES20.glCreateProgram();
                GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
                GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
                GLES20.glLinkProgram(program);
                int[] linked = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
                check(linked[0] == GLES20.GL_TRUE);
                GLES20.glUseProgram(program);
                for (int i = 0; i < 2; i++) {
                    int attribute = GLES20.glGetAttribLocation(program, i == 0 ? "position" : "coord");
                    GLES20.glEnableVertexAttribArray(attribute);
                    GLES20.glVertexAttribPointer(attribute, 2, GLES20.GL_FLOAT, false, 16, quad.position(i * 2));
                }
                GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "color"), 1, false,
                        Filters.glMatrix(filterId), 0);
                GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "bias"), 1, Filters.glBias(filterId), 0);
                transformId = GLES20.glGetUniformLocation(program, "transform");
                GLES20.glGenTextures(1, textureId, 0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0]);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                check(GLES20.glGetError() == GLES20.GL_NO_ERROR);
                texture = new SurfaceTexture(textureId[0]);
                texture.setDefaultBufferSize(width, height);
                texture.setOnFrameAvailableListener(t -> draw(), handler);
                input = new Surface(texture);
                return input;
            } catch (RuntimeException error) {
                fail();
                return recorderInput;
            }
        });
        handler.post(setup);
        return setup.get();
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Releases everything on the filter thread, then ends it; a second call does nothing. */
    synchronized void close() throws InterruptedException {
        if (closed) return;
        closed = true;
        if (handler != null) {
            handler.post(this::release);
            thread.quitSafely();
        }
        thread.join();
    }

    private void draw() {
        if (failed || closed) return;
        try {
            // The frame is always taken, so the camera never stalls while paused.
            texture.updateTexImage();
            if (!enabled) return;
            texture.getTransformMatrix(transform);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUniformMatrix4fv(transformId, 1, false, transform, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            check(GLES20.glGetError() == GLES20.GL_NO_ERROR);
            EGLExt.eglPresentationTimeANDROID(display, surface, texture.getTimestamp());
            check(EGL14.eglSwapBuffers(display, surface));
        } catch (RuntimeException error) {
            fail();
        }
    }

    private int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        check(shader != 0 && compiled[0] == GLES20.GL_TRUE);
        return shader;
    }

    private void fail() {
        if (failed) return;
        failed = true;
        onError.run();
    }

    private void release() {
        if (input != null) input.release();
        if (texture != null) texture.release();
        if (display == null) return;
        // The context made current in prepare is still current on this thread.
        GLES20.glDeleteTextures(1, textureId, 0);
        GLES20.glDeleteProgram(program);
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (context != null) EGL14.eglDestroyContext(display, context);
        if (surface != null) EGL14.eglDestroySurface(display, surface);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
    }

    private static void check(boolean ok) {
        if (!ok) throw new IllegalStateException("EGL/GL");
    }
}
