// Stand-in for Minecraft's GlTexture (intermediary class_10868): an OpenGL texture that makes the
// framebuffer object drawing into it.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

import org.lwjgl.opengl.GL30;

public class class_10868 extends GpuTexture {
    private final int glId;
    private int framebuffer;

    public class_10868(int glId, int width, int height) {
        super(width, height);
        this.glId = glId;
    }

    public int glId() {
        return glId;
    }

    /** getOrCreateFramebuffer(bufferManager, depthTexture): this colour texture with that depth texture. */
    public int method_68426(class_10875 bufferManager, GpuTexture depth) {
        if (framebuffer == 0) {
            framebuffer = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_TEXTURE_2D, glId, 0);
            if (depth instanceof class_10868 depthTexture) {
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_TEXTURE_2D,
                        depthTexture.glId, 0);
            }
        }
        return framebuffer;
    }
}
