/*
 * Draws in-world television screens, their video frames, subtitles, floating reaction images and a
 * full-screen dimming shade into the game's main render target. The two entry points,
 * renderBeforeEntities and renderLast, each first give the TvManager the camera position and
 * rotation, then ask it for the current televisions, their render modes, opacity, textures and
 * subtitle text. On the OpenGL backend, screens, shade and reactions go through a raw GL path: a
 * lazily compiled shader program, one six-vertex stream buffer rewritten per quad, and a private
 * framebuffer object attached to the main target's textures. Each raw pass snapshots the
 * framebuffer bindings, viewport and GL state first, and restores them in a finally block.
 * Subtitles, and the televisions themselves when the backend is not OpenGL, are instead batched
 * into the game's StagedVertexBuffer and drawn in one render pass.
 */
package space.lorrano.urltv;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.AbstractLevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL14.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL33.*;

public final class TvRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV");

    /**
     * Three position floats followed by two UV floats. This must match the attribute layout in
     * initialize: a stride of 5 * 4 = 20 bytes, with UV starting at byte 12.
     */
    private static final int FLOATS_PER_VERTEX = 5;
    /**
     * Two triangles with no index buffer, so the first and third corners are written twice.
     */
    private static final int VERTICES_PER_QUAD = 6;
    private static final int MAX_SUBTITLE_LINES = 2;
    /**
     * Upper bound, in font units, for the subtitle wrap width; appendSubtitles also enforces a
     * lower bound of 48.
     */
    private static final int MAX_SUBTITLE_WIDTH = 320;
    /**
     * ARGB black with alpha 0xA0 (160 of 255). It is used only for subtitles that are not
     * see-through.
     */
    private static final int SUBTITLE_BACKGROUND = 0xA0000000;
    /**
     * Packed light value with both the block and the sky component at their maximum, so screen
     * quads and text ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Squared so it can be compared with distanceToSqr without a square root. Televisions more
     * than 192 blocks from the camera are skipped by every pass.
     */
    private static final double MAX_RENDER_DISTANCE_SQUARED = 192.0 * 192.0;

    /**
     * Positions arrive already relative to the camera, so mvp only has to hold the projection
     * times the view rotation, or the identity for the shade.
     */
    private static final String VERTEX_SHADER = """
            #version 150 core
            in vec3 position;
            in vec2 uv;
            uniform mat4 mvp;
            out vec2 texCoord;
            void main() {
                texCoord = uv;
                gl_Position = mvp * vec4(position, 1.0);
            }
            """;

    /**
     * When textured is non-zero, the sampled texel is tinted by color; otherwise color is written
     * as is. Opacity reaches the output through color's alpha.
     */
    private static final String FRAGMENT_SHADER = """
            #version 150 core
            in vec2 texCoord;
            uniform sampler2D videoTexture;
            uniform int textured;
            uniform vec4 color;
            out vec4 fragColor;
            void main() {
                fragColor = textured != 0 ? texture(videoTexture, texCoord) * color : color;
            }
            """;

    private final TvManager manager;
    /**
     * Scratch storage for a single quad: 6 * 5 = 30 floats. put fills it and glBufferSubData
     * uploads it before each draw, and its length also sizes the GL buffer in initialize.
     */
    private final float[] vertices = new float[VERTICES_PER_QUAD * FLOATS_PER_VERTEX];
    /**
     * Zero means the shader program has not been built yet. Every raw GL pass calls initialize
     * lazily when it sees zero.
     */
    private int program;
    private int vertexArray;
    private int vertexBuffer;
    /**
     * Uniform locations are looked up once after linking. GL ignores uniform calls made with a
     * location of -1.
     */
    private int mvpUniform;
    private int textureUniform;
    private int texturedUniform;
    private int colorUniform;
    /**
     * Framebuffer object owned by this renderer. It is created on first use and deleted in close.
     */
    private int mainFramebuffer;
    /**
     * The color and depth textures currently attached to mainFramebuffer. They are compared by
     * identity, so attachment work is only redone when the main target hands out different texture
     * objects.
     */
    private Object framebufferColorTexture;
    private Object framebufferDepthTexture;
    /**
     * Once set, the theater shade, the screen passes and the reactions all return early for the
     * rest of this renderer's life.
     */
    private boolean initializationFailed;
    /**
     * Not final: renderSubtitles swaps in a fresh buffer when a failure happens before upload.
     */
    private StagedVertexBuffer subtitleBuffer = createSubtitleBuffer();
    private final TvSoftwareTextures softwareTextures = new TvSoftwareTextures();

    public TvRenderer(TvManager manager) {
        this.manager = manager;
    }

    /**
     * Returns true only when the main render target exists and its color texture is a GlTexture.
     * bindMainTarget applies the same test, which is what makes every raw GL pass do nothing on
     * other backends.
     */
    static boolean openGlBackend() {
        try {
            RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            return main != null && main.getColorTexture() instanceof GlTexture;
        } catch (RuntimeException | LinkageError e) {
            // Module-safe fallback for builds without the OpenGL device class.
            return false;
        }
    }

    /**
     * The manager receives this frame's camera before any query below runs. The shade is drawn
     * first so the screens land on top of the dimmed scene. Reactions and subtitles come last so
     * they cover the screens.
     */
    public void renderLast(LevelRenderContext context) {
        manager.prepareForRender(context.levelState().cameraRenderState.pos,
                context.levelState().cameraRenderState.yRot, context.levelState().cameraRenderState.xRot);
        // The shade runs here if either of the two late-drawn modes has theater mode active. The
        // above_blocks mode gets its own shade in renderBeforeEntities.
        renderTheaterShade(context, manager.theaterModeActive("normal")
                || manager.theaterModeActive("always"));
        List<TvDefinition> televisions = manager.currentTelevisions();
        // Normal screens are depth-tested against the world. Always-mode screens ignore depth
        // completely.
        render(context, televisions, "normal", DepthMode.NORMAL);
        render(context, televisions, "always", DepthMode.ALWAYS_ON_TOP);
        renderReactions(context, televisions);
        renderSubtitles(context, televisions);
    }

    /**
     * Covers the whole viewport with one translucent quad. With the blend set by
     * enableAlphaBlending, each pixel keeps 42% of its color and gains 58% of the dark bluish
     * tint. For example, a red channel of 1.0 becomes 1.0 * 0.42 + 0.01 * 0.58, about 0.426.
     */
    private void renderTheaterShade(AbstractLevelRenderContext context, boolean active) {
        if (!active || initializationFailed) return;
        MainTargetState target = bindMainTarget();
        if (target == null) return;
        GlState state = new GlState();
        try {
            // A failed build is remembered, so later frames do not try to compile the shaders
            // again.
            if (program == 0 && !initialize()) {
                initializationFailed = true;
                return;
            }
            // Depth testing and depth writes are off in this mode, so the shade darkens everything
            // drawn so far and leaves the depth buffer unchanged.
            prepareState(context, DepthMode.ALWAYS_ON_TOP);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                FloatBuffer matrix = stack.mallocFloat(16);
                // The identity matrix passes the corner coordinates through unchanged, so (-1,-1)
                // to (1,1) spans the full viewport.
                new Matrix4f().identity().get(matrix);
                glUniformMatrix4fv(mvpUniform, false, matrix);
            }

            // Normalized device coordinates remain fixed while the dimmed frame follows the current viewport.
            put(0, new Vec3(-1.0, -1.0, 0.0), 0.0F, 1.0F);
            put(1, new Vec3(1.0, -1.0, 0.0), 1.0F, 1.0F);
            put(2, new Vec3(1.0, 1.0, 0.0), 1.0F, 0.0F);
            put(3, new Vec3(-1.0, -1.0, 0.0), 0.0F, 1.0F);
            put(4, new Vec3(1.0, 1.0, 0.0), 1.0F, 0.0F);
            put(5, new Vec3(-1.0, 1.0, 0.0), 0.0F, 0.0F);
            glBufferSubData(GL_ARRAY_BUFFER, 0L, vertices);
            // Zero selects the flat-color branch of the fragment shader.
            glUniform1i(texturedUniform, 0);
            glUniform4f(colorUniform, 0.01F, 0.012F, 0.025F, 0.58F);
            enableAlphaBlending();
            glDrawArrays(GL_TRIANGLES, 0, VERTICES_PER_QUAD);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to render SimpleTV theater shade", e);
        } finally {
            state.restore();
            target.restore();
        }
    }

    /**
     * Runs during terrain rendering and handles only the above_blocks mode. REPLACE_DEPTH writes
     * the screen's depth unconditionally, so geometry drawn afterwards is depth-tested against the
     * screen surface instead of the blocks it covered. The outer binding keeps the main
     * framebuffer bound while the nested passes each take and restore their own snapshot.
     */
    public void renderBeforeEntities(LevelTerrainRenderContext context) {
        MainTargetState target = bindMainTarget();
        if (target == null) return;
        try {
            manager.prepareForRender(context.levelState().cameraRenderState.pos,
                    context.levelState().cameraRenderState.yRot, context.levelState().cameraRenderState.xRot);
            renderTheaterShade(context, manager.theaterModeActive("above_blocks"));
            List<TvDefinition> televisions = manager.currentTelevisions();
            render(context, televisions, "above_blocks", DepthMode.REPLACE_DEPTH);
        } finally {
            target.restore();
        }
    }

    /**
     * Returns null when the main target is missing, cannot be fetched, or is not GL-backed. On
     * success, the caller owns the returned snapshot and must call restore. The snapshot is taken
     * before binding, so it records the caller's bindings; if binding fails, they are put back
     * here before returning null.
     */
    private MainTargetState bindMainTarget() {
        RenderTarget main;
        try {
            main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        } catch (RuntimeException e) {
            return null;
        }
        if (main == null || !(main.getColorTexture() instanceof GlTexture color)) return null;
        MainTargetState target = new MainTargetState();
        try {
            // A missing or non-GL depth texture becomes null, and mainFramebuffer then attaches
            // texture 0 as depth, which leaves the depth attachment empty.
            GlTexture depth = main.getDepthTexture() instanceof GlTexture depthTexture ? depthTexture : null;
            int framebuffer = mainFramebuffer(color, depth);
            // The viewport is set to the full target size, whatever the caller's viewport was.
            target.bind(framebuffer, main.width, main.height);
            return target;
        } catch (RuntimeException e) {
            target.restore();
            LOGGER.error("Failed to bind the Minecraft main framebuffer for SimpleTV", e);
            return null;
        }
    }

    /**
     * Leaves mainFramebuffer bound and returns it. The attachment cache is only updated after a
     * completeness check passes. When the check throws, the cached textures still point to the old
     * objects, so the next call attaches and checks again.
     */
    private int mainFramebuffer(GlTexture color, GlTexture depth) {
        if (mainFramebuffer == 0) mainFramebuffer = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, mainFramebuffer);
        if (framebufferColorTexture != color || framebufferDepthTexture != depth) {
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, color.glId(), 0);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depth == null ? 0 : depth.glId(), 0);
            // Draw and read buffers both point at the single color attachment.
            glDrawBuffer(GL_COLOR_ATTACHMENT0);
            glReadBuffer(GL_COLOR_ATTACHMENT0);
            int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
            if (status != GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("SimpleTV framebuffer is incomplete: 0x" + Integer.toHexString(status));
            }
            framebufferColorTexture = color;
            framebufferDepthTexture = depth;
        }
        return mainFramebuffer;
    }

    /**
     * Collects every vertex first, grouped into one StagedVertexBuffer draw per RenderType, then
     * uploads once and replays the draws inside one render pass. Draws run in the order their
     * types first appeared, so software-path televisions are drawn before subtitle text. A failure
     * before upload discards the partly written buffer by replacing it. Once upload has started,
     * endFrame always runs.
     */
    private void renderSubtitles(LevelRenderContext context, List<TvDefinition> televisions) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        Font font = minecraft.font;
        Vec3 cameraPos = context.levelState().cameraRenderState.pos;
        List<SubtitleDraw> draws = new ArrayList<>();
        boolean uploadStarted = false;
        try {
            // Without the OpenGL backend, the raw GL passes bail out in bindMainTarget, so
            // televisions are drawn through this buffer instead.
            if (!openGlBackend()) appendSoftwareTelevisions(cameraPos, televisions, draws);
            appendSubtitles(font, cameraPos, televisions, "normal", false, draws);
            appendSubtitles(font, cameraPos, televisions, "above_blocks", false, draws);
            // Always-mode subtitles use see-through text, matching the screens that ignore depth.
            appendSubtitles(font, cameraPos, televisions, "always", true, draws);
            if (draws.isEmpty()) return;
            for (SubtitleDraw draw : draws) subtitleBuffer.requestIndexCount(draw.draw());
            subtitleBuffer.upload();
            uploadStarted = true;

            RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
            // The pass targets the main color and depth views and clears neither, since both clear
            // optionals are empty.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "SimpleTV subtitles", target.getColorTextureView(), Optional.empty(),
                    target.getDepthTextureView(), OptionalDouble.empty())) {
                for (SubtitleDraw draw : draws) {
                    StagedVertexBuffer.ExecuteInfo info = subtitleBuffer.getExecuteInfo(draw.draw());
                    // A draw without execute info is skipped, and the remaining draws still run.
                    if (info != null) draw.prepared().drawFromBuffer(info, pass);
                }
            }
            subtitleBuffer.endDraw();
        } catch (RuntimeException e) {
            LOGGER.error("Failed to render SimpleTV subtitles", e);
            if (!uploadStarted) {
                subtitleBuffer.close();
                subtitleBuffer = createSubtitleBuffer();
            }
        } finally {
            if (uploadStarted) subtitleBuffer.endFrame();
        }
    }

    /**
     * Builds the same three layers as drawTelevision (frame, background, letterboxed video) as
     * vertex geometry. Opacity becomes an 8-bit alpha: 100 gives 255, and 50 gives round(127.5) =
     * 128. Frame sources are gathered by identity and passed to softwareTextures.retain after the
     * loop, so only sources of televisions reached this frame are included.
     */
    private void appendSoftwareTelevisions(Vec3 cameraPos, List<TvDefinition> televisions, List<SubtitleDraw> draws) {
        Set<SoftwareVideoFrames> activeSources = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TvDefinition tv : televisions) {
            int opacity = manager.opacityPercent(tv);
            if (opacity == 0) continue;
            if (tv.center().distanceToSqr(cameraPos) > MAX_RENDER_DISTANCE_SQUARED) continue;
            // Both above_blocks and always use the see-through text type here, because this path
            // has no separate depth-replacement mode.
            boolean seeThrough = !"normal".equals(manager.renderMode(tv));
            int alpha = Math.round(opacity * 2.55F);
            TvTransform transform = TvTransform.of(tv);
            var solid = softwareTextures.white();
            // Flat-colored quads reuse the text render types with a white texture, so the vertex
            // color alone sets the visible color.
            RenderType solidType = seeThrough ? RenderTypes.textSeeThrough(solid) : RenderTypes.text(solid);
            softwareQuad(subtitleVertices(draws, solidType), tv, transform, cameraPos,
                    tv.width + 0.28F, tv.height + 0.28F, -0.02, color(alpha, 0.07F, 0.07F, 0.08F));
            softwareQuad(subtitleVertices(draws, solidType), tv, transform, cameraPos,
                    tv.width, tv.height, 0.0, color(alpha, 0.012F, 0.012F, 0.015F));

            SoftwareVideoFrames frames = manager.softwareFrames(tv);
            Identifier texture = null;
            if (frames != null) {
                activeSources.add(frames);
                texture = softwareTextures.frame(frames);
            }
            int videoWidth = manager.videoWidth(tv);
            int videoHeight = manager.videoHeight(tv);
            boolean hasUsableTexture = texture != null && videoWidth > 0 && videoHeight > 0;
            // The manager hears about every television that reached this point, whether or not a
            // usable frame was found.
            manager.observeVideoFrame(tv, hasUsableTexture);
            if (!hasUsableTexture) continue;

            float width = tv.width;
            float height = tv.height;
            // Fits the video inside the screen. A 4 x 3 screen showing 1920 x 1080 video has
            // aspect 1.78 > 1.33, so height becomes 4 / 1.78 = 2.25. A narrower video keeps the
            // height and narrows the width instead.
            float aspect = (float) videoWidth / videoHeight;
            if (aspect > width / height) height = width / aspect;
            else width = height * aspect;
            RenderType videoType = seeThrough ? RenderTypes.textSeeThrough(texture) : RenderTypes.text(texture);
            // The video sits 0.012 in front of the background, and the subtitles sit further out
            // still.
            softwareQuad(subtitleVertices(draws, videoType), tv, transform, cameraPos,
                    width, height, 0.012, color(alpha, 1.0F, 1.0F, 1.0F));
        }
        softwareTextures.retain(activeSources);
    }

    /**
     * Positions are relative to the camera. Each quad emits its four corners in one winding and
     * then in the reverse order, giving both a front and a back face. The V coordinate is 0 along
     * the top edge.
     */
    private static void softwareQuad(VertexConsumer builder, TvDefinition tv, TvTransform transform, Vec3 cameraPos,
                                     float width, float height, double normalOffset, int color) {
        Vec3 center = tv.center().subtract(cameraPos).add(transform.normal().scale(normalOffset));
        Vec3 right = transform.right().scale(width * 0.5);
        Vec3 up = transform.up().scale(height * 0.5);
        Vec3 bottomLeft = center.subtract(right).subtract(up);
        Vec3 bottomRight = center.add(right).subtract(up);
        Vec3 topRight = center.add(right).add(up);
        Vec3 topLeft = center.subtract(right).add(up);
        softwareVertex(builder, topLeft, 0.0F, 0.0F, color);
        softwareVertex(builder, bottomLeft, 0.0F, 1.0F, color);
        softwareVertex(builder, bottomRight, 1.0F, 1.0F, color);
        softwareVertex(builder, topRight, 1.0F, 0.0F, color);
        softwareVertex(builder, topRight, 1.0F, 0.0F, color);
        softwareVertex(builder, bottomRight, 1.0F, 1.0F, color);
        softwareVertex(builder, bottomLeft, 0.0F, 1.0F, color);
        softwareVertex(builder, topLeft, 0.0F, 0.0F, color);
    }

    private static void softwareVertex(VertexConsumer builder, Vec3 position, float u, float v, int color) {
        builder.addVertex((float) position.x, (float) position.y, (float) position.z)
                .setColor(color).setUv(u, v).setLight(FULL_BRIGHT);
    }

    /**
     * Packs ARGB, rounding each channel to 0..255. For example, alpha 255 with red 0.07 gives a
     * red byte of round(17.85) = 18.
     */
    private static int color(int alpha, float red, float green, float blue) {
        return (alpha & 255) << 24 | Math.round(red * 255.0F) << 16 | Math.round(green * 255.0F) << 8
                | Math.round(blue * 255.0F);
    }

    /**
     * Text scale is clamp(height * 0.10 / lineHeight, 0.006, 0.04). For a 2-high, 3.2-wide screen
     * with lineHeight 9, scale is 0.0222 and wrapWidth is floor(2.816 / 0.0222) = 126. Only the
     * first two wrapped lines are drawn.
     */
    private void appendSubtitles(Font font, Vec3 cameraPos, List<TvDefinition> televisions,
                                 String mode, boolean seeThrough, List<SubtitleDraw> draws) {
        // Skips the per-television work when no television uses this mode.
        if (!hasRenderMode(televisions, mode)) return;
        for (TvDefinition tv : televisions) {
            if (!mode.equals(manager.renderMode(tv)) || manager.opacityPercent(tv) == 0) continue;
            if (tv.center().distanceToSqr(cameraPos) > MAX_RENDER_DISTANCE_SQUARED) continue;
            String subtitle = manager.subtitleText(tv);
            if (subtitle.isBlank()) continue;

            float scale = Math.clamp(tv.height * 0.10F / font.lineHeight, 0.006F, 0.04F);
            int wrapWidth = Math.clamp((int) Math.floor(tv.width * 0.88F / scale), 48, MAX_SUBTITLE_WIDTH);
            List<FormattedCharSequence> lines = font.split(Component.literal(subtitle), wrapWidth);
            int lineCount = Math.min(MAX_SUBTITLE_LINES, lines.size());
            if (lineCount == 0) continue;
            int lineHeight = font.lineHeight + 2;
            // The first line counts its own height, and each further line adds lineHeight + 2. Two
            // lines at lineHeight 9 and scale 0.0222 give (9 + 11) * 0.0222 = 0.444 world units.
            float textHeight = (font.lineHeight + (lineCount - 1) * lineHeight) * scale;
            // Offset from the screen center along up to the top of the text block: the bottom
            // edge, plus a 7% margin, plus the text height. For a height of 2, that is -1 + 0.14 +
            // 0.444 = -0.416.
            float y = -tv.height * 0.5F + tv.height * 0.07F + textHeight;
            TvTransform transform = TvTransform.of(tv);
            Vec3 subtitleCenter = tv.center().subtract(cameraPos)
                    .add(transform.up().scale(y))
                    .add(transform.normal().scale(0.028));

            PoseStack matrices = new PoseStack();
            matrices.translate(subtitleCenter.x, subtitleCenter.y, subtitleCenter.z);
            matrices.rotate(tvRotation(tv));
            // The negative Y scale flips the font's downward line direction to world up, so lines
            // are stacked downward from the anchor.
            matrices.scale(scale, -scale, scale);

            Font.DisplayMode displayMode = seeThrough
                    ? Font.DisplayMode.SEE_THROUGH
                    : Font.DisplayMode.POLYGON_OFFSET;
            // See-through subtitles get no background box.
            int background = seeThrough ? 0 : SUBTITLE_BACKGROUND;
            for (int i = 0; i < lineCount; i++) {
                FormattedCharSequence line = lines.get(i);
                // Each line is shifted left by half its width, so it is centered on the anchor,
                // and moved down by i line steps.
                Font.PreparedText prepared = font.prepareText(line, -font.width(line) * 0.5F, i * lineHeight,
                        0xFFFFFFFF, true, false, background);
                // Each glyph is routed to the draw for its own render type, so one line can feed
                // several draws.
                prepared.visit(new Font.GlyphVisitor() {
                    @Override
                    public void acceptRenderable(TextRenderable renderable) {
                        RenderType type = renderable.renderType(displayMode);
                        VertexConsumer builder = subtitleVertices(draws, type);
                        renderable.render(matrices.last().pose(), builder, FULL_BRIGHT, false);
                    }
                });
            }
        }
    }

    /**
     * Finds the draw for a render type by identity through a linear search. A type seen for the
     * first time is prepared and given a new draw, and sorted types get the vertex sorting of the
     * current projection. Equal but distinct RenderType instances therefore get separate draws.
     */
    private VertexConsumer subtitleVertices(List<SubtitleDraw> draws, RenderType type) {
        for (SubtitleDraw draw : draws) {
            if (draw.renderType() == type) return subtitleBuffer.getVertexBuilder(draw.draw());
        }
        PreparedRenderType prepared = type.prepare();
        StagedVertexBuffer.Draw draw = type.sortOnUpload()
                ? subtitleBuffer.appendDraw(type.format(), type.primitiveTopology(),
                RenderSystem.getProjectionType().vertexSorting())
                : subtitleBuffer.appendDraw(type.format(), type.primitiveTopology());
        draws.add(new SubtitleDraw(type, prepared, draw));
        return subtitleBuffer.getVertexBuilder(draw);
    }

    private static StagedVertexBuffer createSubtitleBuffer() {
        return new StagedVertexBuffer(() -> "SimpleTV subtitles", 128 * 1024);
    }

    /**
     * Keeps a render type together with its prepared form and its buffer slot, so the pass can
     * replay each draw with the right pipeline.
     */
    private record SubtitleDraw(RenderType renderType, PreparedRenderType prepared, StagedVertexBuffer.Draw draw) {}

    /**
     * Yaw, pitch and roll are given in degrees and applied in Y, X, Z order.
     */
    private static Quaternionf tvRotation(TvDefinition tv) {
        return new Quaternionf().rotationYXZ((float) Math.toRadians(tv.yaw()),
                (float) Math.toRadians(tv.pitch()), (float) Math.toRadians(tv.roll()));
    }

    /**
     * How prepareState sets up depth for a batch of quads.
     */
    private enum DepthMode {
        NORMAL,
        REPLACE_DEPTH,
        ALWAYS_ON_TOP
    }

    /**
     * Draws every television of the given mode that has non-zero opacity and is in range. The
     * shader is built lazily, and a RuntimeException is logged while GL state and bindings are
     * still restored. Returns whether at least one television was drawn.
     */
    private boolean render(AbstractLevelRenderContext context, List<TvDefinition> televisions,
                           String mode, DepthMode depthMode) {
        if (!hasRenderMode(televisions, mode) || initializationFailed) return false;
        Vec3 cameraPos = context.levelState().cameraRenderState.pos;
        boolean rendered = false;
        MainTargetState target = bindMainTarget();
        if (target == null) return false;
        GlState state = new GlState();
        try {
            if (program == 0 && !initialize()) {
                initializationFailed = true;
                return false;
            }
            prepareState(context, depthMode);

            for (TvDefinition tv : televisions) {
                if (!mode.equals(manager.renderMode(tv)) || manager.opacityPercent(tv) == 0) continue;
                if (tv.center().distanceToSqr(cameraPos) > MAX_RENDER_DISTANCE_SQUARED) continue;
                drawTelevision(tv, cameraPos);
                rendered = true;
            }
        } catch (RuntimeException e) {
            LOGGER.error("Failed to render a SimpleTV", e);
        } finally {
            state.restore();
            target.restore();
        }
        return rendered;
    }

    /**
     * Each GL handle is reset to zero after deletion, so a second call skips the GL deletes.
     * Clearing the attachment cache makes a rebuilt framebuffer attach the textures again.
     */
    public void close() {
        TvReactionTextures.close();
        softwareTextures.close();
        subtitleBuffer.close();
        if (mainFramebuffer != 0) {
            glDeleteFramebuffers(mainFramebuffer);
            mainFramebuffer = 0;
            framebufferColorTexture = null;
            framebufferDepthTexture = null;
        }
        if (vertexBuffer != 0) {
            glDeleteBuffers(vertexBuffer);
            vertexBuffer = 0;
        }
        if (vertexArray != 0) {
            glDeleteVertexArrays(vertexArray);
            vertexArray = 0;
        }
        if (program != 0) {
            glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Attribute locations are bound before linking, so position and uv land on slots 0 and 1,
     * matching the pointers set up below. The shader objects are deleted after linking because the
     * program keeps what it needs. The stream buffer is allocated once with 30 floats (120 bytes),
     * and the vertex array records the layout.
     */
    private boolean initialize() {
        int vertex = compile(GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        // Whichever shader did compile is deleted, so a half-failed build leaves no objects
        // behind.
        if (vertex == 0 || fragment == 0) {
            if (vertex != 0) glDeleteShader(vertex);
            if (fragment != 0) glDeleteShader(fragment);
            return false;
        }
        program = glCreateProgram();
        glAttachShader(program, vertex);
        glAttachShader(program, fragment);
        glBindAttribLocation(program, 0, "position");
        glBindAttribLocation(program, 1, "uv");
        glLinkProgram(program);
        glDeleteShader(vertex);
        glDeleteShader(fragment);
        if (glGetProgrami(program, GL_LINK_STATUS) == 0) {
            LOGGER.error("SimpleTV shader link failed: {}", glGetProgramInfoLog(program, 4096));
            glDeleteProgram(program);
            program = 0;
            return false;
        }

        mvpUniform = glGetUniformLocation(program, "mvp");
        textureUniform = glGetUniformLocation(program, "videoTexture");
        texturedUniform = glGetUniformLocation(program, "textured");
        colorUniform = glGetUniformLocation(program, "color");
        vertexArray = glGenVertexArrays();
        vertexBuffer = glGenBuffers();
        glBindVertexArray(vertexArray);
        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
        // Allocated without data. Each quad later overwrites the whole buffer through
        // glBufferSubData.
        glBufferData(GL_ARRAY_BUFFER, (long) vertices.length * Float.BYTES, GL_STREAM_DRAW);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, FLOATS_PER_VERTEX * Float.BYTES, 0L);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(1, 2, GL_FLOAT, false, FLOATS_PER_VERTEX * Float.BYTES, 3L * Float.BYTES);
        return true;
    }

    /**
     * Binds the program, vertex array and buffer, points the sampler at texture unit 0, and
     * uploads the view-projection matrix once for the whole batch. Unbinding any sampler object on
     * unit 0 lets the bound texture's own parameters take effect. The depth mode and the fixed
     * blend, cull and fill settings follow.
     */
    private void prepareState(AbstractLevelRenderContext context, DepthMode depthMode) {
        glUseProgram(program);
        glBindVertexArray(vertexArray);
        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer);
        glActiveTexture(GL_TEXTURE0);
        if (supportsSamplers()) glBindSampler(0, 0);
        glUniform1i(textureUniform, 0);

        // Build the same view-projection matrix used by Minecraft and upload it once per batch.
        Matrix4f viewProjection = new Matrix4f(context.levelState().cameraRenderState.projectionMatrix)
                .mul(context.levelState().cameraRenderState.viewRotationMatrix);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            viewProjection.get(matrix);
            glUniformMatrix4fv(mvpUniform, false, matrix);
        }

        // NORMAL passes fragments whose depth is greater than or equal to the stored value, and
        // writes depth.
        if (depthMode == DepthMode.NORMAL) {
            glEnable(GL_DEPTH_TEST);
            glDepthMask(true);
            glDepthFunc(GL_GEQUAL);
        } else if (depthMode == DepthMode.REPLACE_DEPTH) {
            glEnable(GL_DEPTH_TEST);
            glDepthMask(true);
            glDepthFunc(GL_ALWAYS);
        } else {
            glDisable(GL_DEPTH_TEST);
            glDepthMask(false);
        }
        enableAlphaBlending();
        // Culling, scissor, polygon offset, stencil, logic ops, color masks and line or point fill
        // left by other rendering could each hide or distort the quads, so all are reset here.
        glDisable(GL_CULL_FACE);
        glDisable(GL_SCISSOR_TEST);
        glDisable(GL_POLYGON_OFFSET_FILL);
        glDisable(GL_STENCIL_TEST);
        glDisable(GL_COLOR_LOGIC_OP);
        glColorMask(true, true, true, true);
        glPolygonMode(GL_FRONT_AND_BACK, GL_FILL);
    }

    private void renderPlayersOverTelevision(LevelRenderContext context) {

    }

    /**
     * Each effect launches 7 camera-facing particles from around a shared television. Particle i
     * waits i * 70 + r * 190 ms, where r is the effect's random value for slot 0, and its progress
     * runs from 0 to 1 between that delay and 3200 ms. For example, i = 2 and r = 0.5 give a delay
     * of 235, so progress is 0.5 at 1717.5 ms.
     */
    private void renderReactions(LevelRenderContext context, List<TvDefinition> televisions) {
        List<TvReactionEffect> effects = manager.reactionEffects();
        if (effects.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        Vec3 cameraPosition = context.levelState().cameraRenderState.pos;
        // Rotating the unit X and Y axes by the camera orientation gives the billboard's right and
        // up directions.
        Vector3f rightVector = context.levelState().cameraRenderState.orientation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        Vector3f upVector = context.levelState().cameraRenderState.orientation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vec3 cameraRight = new Vec3(rightVector.x, rightVector.y, rightVector.z);
        Vec3 cameraUp = new Vec3(upVector.x, upVector.y, upVector.z);
        // Elapsed time is measured in milliseconds of wall-clock time against effect.startedAt.
        long now = System.currentTimeMillis();

        MainTargetState target = bindMainTarget();
        if (target == null) return;
        GlState state = new GlState();
        try {
            if (program == 0 && !initialize()) {
                initializationFailed = true;
                return;
            }
            prepareState(context, DepthMode.ALWAYS_ON_TOP);
            enableAlphaBlending();
            for (TvReactionEffect effect : effects) {
                TvDefinition tv = findSharedTelevision(televisions, effect.tvId);
                if (tv == null || tv.center().distanceToSqr(cameraPosition) > MAX_RENDER_DISTANCE_SQUARED) continue;
                TvTransform transform = TvTransform.of(tv);
                double elapsed = now - effect.startedAt;
                for (int index = 0; index < 7; index++) {
                    double launchDelay = index * 70.0 + effect.random(index, 0) * 190.0;
                    double progress = (elapsed - launchDelay) / (3200.0 - launchDelay);
                    if (progress < 0.0 || progress >= 1.0) continue;

                    double side = startHorizontal(tv, effect, index);
                    double vertical = startVertical(tv, effect, index);
                    // Each particle drifts to one side, chosen by a coin flip, by 0.18 to 0.54
                    // over its life.
                    double inward = effect.random(index, 3) < 0.5 ? -1.0 : 1.0;
                    side += inward * progress * (0.18 + effect.random(index, 4) * 0.36);
                    // The sine term completes two full wobbles over the lifetime, with a random
                    // phase and an amplitude of 0.05 to 0.15.
                    side += Math.sin(progress * Math.PI * 4.0
                            + effect.random(index, 5) * Math.PI * 2.0) * (0.05 + effect.random(index, 6) * 0.10);
                    // Particles rise by at least 0.85 plus 30% of the screen height, plus up to
                    // 0.75 more.
                    vertical += progress * (0.85 + tv.height * 0.30 + effect.random(index, 7) * 0.75);

                    // Size ramps in over the first 14% of progress. Alpha stays full until 0.68
                    // and then falls linearly to zero, so progress 0.84 gives a fade of 0.5 and an
                    // alpha of round(127.5) = 128.
                    double enter = Math.min(1.0, progress / 0.14);
                    double fade = progress < 0.68 ? 1.0 : (1.0 - progress) / 0.32;
                    float size = (float) (0.34 * (0.82 + effect.random(index, 8) * 0.55)
                            * enter * (0.88 + 0.12 * Math.sin(progress * Math.PI)));
                    int alpha = Math.clamp((int) Math.round(fade * 255.0), 0, 255);
                    Vec3 world = tv.center().add(transform.right().scale(side))
                            .add(transform.up().scale(vertical))
                            .add(transform.normal().scale(0.10 + progress * 0.08));
                    drawReactionTexture(cameraPosition, world, cameraRight, cameraUp,
                            effect.emoji, size, alpha / 255.0F);
                }
            }
        } catch (RuntimeException e) {
            LOGGER.error("Failed to render SimpleTV reaction textures", e);
        } finally {
            state.restore();
            target.restore();
        }
    }

    private boolean hasRenderMode(List<TvDefinition> televisions, String mode) {
        for (TvDefinition tv : televisions) if (mode.equals(manager.renderMode(tv))) return true;
        return false;
    }

    /**
     * Only televisions marked shared can be matched, and the id comparison ignores case. The first
     * match wins.
     */
    private static TvDefinition findSharedTelevision(List<TvDefinition> televisions, String id) {
        for (TvDefinition tv : televisions) {
            if (tv.shared && tv.id.equalsIgnoreCase(id)) return tv;
        }
        return null;
    }

    /**
     * Slot index % 4 picks the start. With 7 particles, indices 0 and 4 start at the left edge, 1
     * and 5 at the right edge, and 2, 3 and 6 at a random spot across the width. The half width
     * includes a 0.18 margin outside the screen.
     */
    private static double startHorizontal(TvDefinition tv, TvReactionEffect effect, int index) {
        double halfWidth = tv.width * 0.5 + 0.18;
        return switch (index % 4) {
            case 0 -> -halfWidth;
            case 1 -> halfWidth;
            default -> (effect.random(index, 1) * 2.0 - 1.0) * halfWidth;
        };
    }

    /**
     * Indices 0, 1, 4 and 5 start within ±0.75 of the half height. Indices 2 and 6 start at the
     * bottom edge, and index 3 starts between 0.15 and 0.85 of the half height above center.
     */
    private static double startVertical(TvDefinition tv, TvReactionEffect effect, int index) {
        double halfHeight = tv.height * 0.5 + 0.12;
        return switch (index % 4) {
            case 0, 1 -> (effect.random(index, 2) * 1.5 - 0.75) * halfHeight;
            case 2 -> -halfHeight;
            default -> halfHeight * (0.15 + effect.random(index, 2) * 0.70);
        };
    }

    /**
     * A texture id of zero or less skips the particle. The quad lies in the camera's right and up
     * plane, so it always faces the viewer, and the texture is drawn untinted with the given
     * alpha.
     */
    private void drawReactionTexture(Vec3 cameraPosition, Vec3 worldPosition, Vec3 cameraRight,
                                     Vec3 cameraUp, String emoji, float size, float alpha) {
        int texture = TvReactionTextures.texture(emoji);
        if (texture <= 0) return;
        Vec3 center = worldPosition.subtract(cameraPosition);
        Vec3 right = cameraRight.scale(size * 0.5);
        Vec3 up = cameraUp.scale(size * 0.5);
        Vec3 bottomLeft = center.subtract(right).subtract(up);
        Vec3 bottomRight = center.add(right).subtract(up);
        Vec3 topRight = center.add(right).add(up);
        Vec3 topLeft = center.subtract(right).add(up);
        put(0, bottomLeft, 0.0F, 1.0F);
        put(1, bottomRight, 1.0F, 1.0F);
        put(2, topRight, 1.0F, 0.0F);
        put(3, bottomLeft, 0.0F, 1.0F);
        put(4, topRight, 1.0F, 0.0F);
        put(5, topLeft, 0.0F, 0.0F);
        glBufferSubData(GL_ARRAY_BUFFER, 0L, vertices);
        glUniform4f(colorUniform, 1.0F, 1.0F, 1.0F, alpha);
        glUniform1i(texturedUniform, 1);
        glBindTexture(GL_TEXTURE_2D, texture);
        glDrawArrays(GL_TRIANGLES, 0, VERTICES_PER_QUAD);
    }

    /**
     * Draws three layers along the normal: the frame at -0.02, the background at 0, and the video
     * at 0.012, all with alpha equal to opacity percent / 100. The manager's long texture handle
     * is narrowed to int and used only when glIsTexture confirms that it names a texture.
     */
    private void drawTelevision(TvDefinition tv, Vec3 cameraPos) {
        TvTransform transform = TvTransform.of(tv);
        float opacity = manager.opacityPercent(tv) / 100.0F;

        // Dark frame slightly larger than the screen, then the screen background.
        drawQuad(tv, transform, cameraPos, tv.width + 0.28F, tv.height + 0.28F, -0.02, 0, 0.07F, 0.07F, 0.08F, opacity);
        drawQuad(tv, transform, cameraPos, tv.width, tv.height, 0.0, 0, 0.012F, 0.012F, 0.015F, opacity);

        long texture = manager.texture(tv);
        int videoWidth = manager.videoWidth(tv);
        int videoHeight = manager.videoHeight(tv);
        boolean hasUsableTexture = texture != 0L && videoWidth > 0 && videoHeight > 0
                && glIsTexture((int) texture);
        manager.observeVideoFrame(tv, hasUsableTexture);
        if (!hasUsableTexture) return;

        float width = tv.width;
        float height = tv.height;
        float videoAspect = (float) videoWidth / videoHeight;
        float frameAspect = width / height;
        // A video wider than the screen keeps the full width and is shortened. Otherwise it keeps
        // the full height and is narrowed.
        if (videoAspect > frameAspect) {
            height = width / videoAspect;
        } else {
            width = height * videoAspect;
        }
        drawQuad(tv, transform, cameraPos, width, height, 0.012, (int) texture, 1.0F, 1.0F, 1.0F, opacity);
    }

    /**
     * Builds the quad around the camera-relative screen center, shifted along the normal. V runs
     * from 0 along the top edge to 1 along the bottom. A texture of zero selects the flat-color
     * branch and leaves the current texture binding untouched.
     */
    private void drawQuad(TvDefinition tv, TvTransform transform, Vec3 cameraPos, float width, float height,
                          double normalOffset, int texture, float red, float green, float blue, float alpha) {
        Vec3 normal = transform.normal();
        Vec3 right = transform.right();
        Vec3 up = transform.up();
        Vec3 center = tv.center().subtract(cameraPos).add(normal.scale(normalOffset));
        Vec3 horizontal = right.scale(width * 0.5);
        Vec3 vertical = up.scale(height * 0.5);

        Vec3 bottomLeft = center.subtract(horizontal).subtract(vertical);
        Vec3 bottomRight = center.add(horizontal).subtract(vertical);
        Vec3 topRight = center.add(horizontal).add(vertical);
        Vec3 topLeft = center.subtract(horizontal).add(vertical);

        put(0, bottomLeft, 0.0F, 1.0F);
        put(1, bottomRight, 1.0F, 1.0F);
        put(2, topRight, 1.0F, 0.0F);
        put(3, bottomLeft, 0.0F, 1.0F);
        put(4, topRight, 1.0F, 0.0F);
        put(5, topLeft, 0.0F, 0.0F);
        glBufferSubData(GL_ARRAY_BUFFER, 0L, vertices);

        glUniform4f(colorUniform, red, green, blue, alpha);
        glUniform1i(texturedUniform, texture == 0 ? 0 : 1);
        if (texture != 0) glBindTexture(GL_TEXTURE_2D, texture);
        glDrawArrays(GL_TRIANGLES, 0, VERTICES_PER_QUAD);
    }

    /**
     * Writes X, Y, Z and then U, V at slot vertexIndex * 5 of the scratch array. Nothing reaches
     * the GPU until the next glBufferSubData.
     */
    private void put(int vertexIndex, Vec3 position, float u, float v) {
        int offset = vertexIndex * FLOATS_PER_VERTEX;
        vertices[offset] = (float) position.x;
        vertices[offset + 1] = (float) position.y;
        vertices[offset + 2] = (float) position.z;
        vertices[offset + 3] = u;
        vertices[offset + 4] = v;
    }

    /**
     * Returns 0 after logging up to 4096 characters of the info log when compilation fails. The
     * caller treats 0 as failure.
     */
    private int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0) {
            LOGGER.error("SimpleTV shader compilation failed: {}", glGetShaderInfoLog(shader, 4096));
            glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Sampler objects need GL 3.3 or the ARB extension. Without them, every sampler query and bind
     * is skipped.
     */
    private static boolean supportsSamplers() {
        return GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
    }

    private static void enableAlphaBlending() {
        glEnable(GL_BLEND);
        glBlendEquationSeparate(GL_FUNC_ADD, GL_FUNC_ADD);
        // RGB is alpha-blended; framebuffer alpha takes the source alpha at full weight.
        glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Records the draw and read framebuffer bindings and the viewport at construction, so it has
     * to be created before anything is bound. restore rebinds draw and read separately, which also
     * recovers a caller whose two bindings differed.
     */
    private static final class MainTargetState {
        private final int drawFramebuffer = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        private final int readFramebuffer = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        private final int[] viewport = new int[4];

        MainTargetState() {
            glGetIntegerv(GL_VIEWPORT, viewport);
        }

        void bind(int framebuffer, int width, int height) {
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
            glViewport(0, 0, width, height);
        }

        void restore() {
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            glBindFramebuffer(GL_READ_FRAMEBUFFER, readFramebuffer);
            glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }

    /**
     * Captures, at construction, every piece of GL state that prepareState and the draw calls
     * change. Texture and sampler bindings are saved for unit 0 only, the unit this renderer uses.
     * The constructor switches to unit 0 for that query and then returns to the caller's active
     * unit.
     */
    private static final class GlState {
        private final int program = glGetInteger(GL_CURRENT_PROGRAM);
        private final int vertexArray = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        private final int arrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        private final int activeTexture = glGetInteger(GL_ACTIVE_TEXTURE);
        private final int texture;
        private final int sampler;
        private final boolean depthTest = glIsEnabled(GL_DEPTH_TEST);
        private final boolean blend = glIsEnabled(GL_BLEND);
        private final boolean cull = glIsEnabled(GL_CULL_FACE);
        private final boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
        private final boolean polygonOffsetFill = glIsEnabled(GL_POLYGON_OFFSET_FILL);
        private final boolean stencilTest = glIsEnabled(GL_STENCIL_TEST);
        private final boolean colorLogicOp = glIsEnabled(GL_COLOR_LOGIC_OP);
        private final boolean depthMask = glGetBoolean(GL_DEPTH_WRITEMASK);
        private final int depthFunction = glGetInteger(GL_DEPTH_FUNC);
        private final int blendSourceRgb = glGetInteger(GL_BLEND_SRC_RGB);
        private final int blendDestinationRgb = glGetInteger(GL_BLEND_DST_RGB);
        private final int blendSourceAlpha = glGetInteger(GL_BLEND_SRC_ALPHA);
        private final int blendDestinationAlpha = glGetInteger(GL_BLEND_DST_ALPHA);
        private final int blendEquationRgb = glGetInteger(GL_BLEND_EQUATION_RGB);
        private final int blendEquationAlpha = glGetInteger(GL_BLEND_EQUATION_ALPHA);
        private final int[] colorMask = new int[4];
        private final int[] polygonMode = new int[2];

        GlState() {
            glActiveTexture(GL_TEXTURE0);
            texture = glGetInteger(GL_TEXTURE_BINDING_2D);
            sampler = supportsSamplers() ? glGetInteger(GL_SAMPLER_BINDING) : 0;
            glActiveTexture(activeTexture);
            glGetIntegerv(GL_COLOR_WRITEMASK, colorMask);
            glGetIntegerv(GL_POLYGON_MODE, polygonMode);
        }

        void restore() {
            glUseProgram(program);
            glBindVertexArray(vertexArray);
            glBindBuffer(GL_ARRAY_BUFFER, arrayBuffer);

            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, texture);
            if (supportsSamplers()) glBindSampler(0, sampler);
            glActiveTexture(activeTexture);

            setEnabled(GL_DEPTH_TEST, depthTest);
            setEnabled(GL_BLEND, blend);
            setEnabled(GL_CULL_FACE, cull);
            setEnabled(GL_SCISSOR_TEST, scissor);
            setEnabled(GL_POLYGON_OFFSET_FILL, polygonOffsetFill);
            setEnabled(GL_STENCIL_TEST, stencilTest);
            setEnabled(GL_COLOR_LOGIC_OP, colorLogicOp);
            glDepthMask(depthMask);
            glDepthFunc(depthFunction);
            glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
            glBlendFuncSeparate(blendSourceRgb, blendDestinationRgb, blendSourceAlpha, blendDestinationAlpha);
            glColorMask(colorMask[0] != 0, colorMask[1] != 0, colorMask[2] != 0, colorMask[3] != 0);
            // The first polygon mode value is applied to both faces.
            glPolygonMode(GL_FRONT_AND_BACK, polygonMode[0]);
        }

        private static void setEnabled(int capability, boolean enabled) {
            if (enabled) glEnable(capability); else glDisable(capability);
        }
    }
}
