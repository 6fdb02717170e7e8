// Stand-in for WaterMedia's GL video output (what PlayerAPI.glEngine returns): hands decoded frames to
// an RGBA GL texture. Uploads happen only on the render thread with a current GL context: the
// decoder thread posts one coalesced upload task to the executor (the game client), and texture()
// called on the render thread uploads a waiting frame at once. Without a GL context nothing is
// uploaded and the texture stays 0.
package org.watermedia.api.player;

import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_RGBA;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL21;

final class GLEngine extends GFXEngine {
    private final Thread renderThread;
    private final Executor executor;
    private final Object lock = new Object();
    private ByteBuffer pending;
    private int pendingWidth, pendingHeight, textureWidth, textureHeight;
    private boolean dirty, scheduled, released;
    private volatile int texture;

    GLEngine(Thread renderThread, Executor executor) {
        this.renderThread = renderThread;
        this.executor = executor;
    }

    @Override
    int pixelFormat() { return AV_PIX_FMT_RGBA; }

    @Override
    void frame(ByteBuffer pixels, int width, int height) {
        synchronized (lock) {
            if (released) return;
            final int size = width * height * 4;
            if (pending == null || pending.capacity() < size) pending = ByteBuffer.allocateDirect(size);
            pending.clear();
            pending.put(pixels.duplicate().limit(size));
            pending.flip();
            pendingWidth = width;
            pendingHeight = height;
            dirty = true;
            if (scheduled || executor == null) return;
            scheduled = true;
        }
        try {
            executor.execute(() -> {
                synchronized (lock) { scheduled = false; }
                upload();
            });
        } catch (RuntimeException rejected) {
            synchronized (lock) { scheduled = false; }
        }
    }

    @Override
    int texture() {
        upload();
        return texture;
    }

    @Override
    void release() {
        synchronized (lock) {
            if (released) return;
            released = true;
            pending = null;
            dirty = false;
        }
        if (texture == 0) return;
        if (Thread.currentThread() == renderThread) {
            delete();
        } else if (executor != null) {
            try { executor.execute(this::delete); } catch (RuntimeException ignored) {}
        }
    }

    private void delete() {
        final int name = texture;
        if (name != 0 && Thread.currentThread() == renderThread && contextCurrent()) {
            GL11.glDeleteTextures(name);
            texture = 0;
        }
    }

    /** Uploads the waiting frame when called on the render thread with a current GL context. */
    private void upload() {
        if (Thread.currentThread() != renderThread) return;
        synchronized (lock) {
            if (!dirty || released || !contextCurrent()) return;
            dirty = false;
            final boolean pbo = GL.getCapabilities().OpenGL21;
            final int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            final int previousBuffer = pbo ? GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING) : 0;
            final int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            final int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
            final int skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
            final int skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
            if (previousBuffer != 0) GL21.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            int name = texture;
            if (name == 0) {
                name = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                textureWidth = textureHeight = 0;
            } else {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
            }
            if (pendingWidth != textureWidth || pendingHeight != textureHeight) {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, pendingWidth, pendingHeight, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pending);
                textureWidth = pendingWidth;
                textureHeight = pendingHeight;
            } else {
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, pendingWidth, pendingHeight,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pending);
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
            if (previousBuffer != 0) GL21.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousBuffer);
            texture = name;
        }
    }

    /** True when this thread has GL capabilities and a current GLFW context. */
    private static boolean contextCurrent() {
        try {
            GL.getCapabilities();
            return GLFW.glfwGetCurrentContext() != 0L;
        } catch (IllegalStateException | LinkageError none) {
            return false;
        }
    }
}
