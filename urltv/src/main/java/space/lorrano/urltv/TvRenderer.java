/*
 * Draws video televisions, their subtitles, a theater-mode shade and floating emoji reactions into
 * the world with one small OpenGL program of its own. renderLast is the per-frame entry point: it
 * prepares the manager with the camera, draws the shade, and then runs three television passes
 * ("normal", "above_blocks", "always"), each followed by its subtitles, before drawing reactions.
 * After the above_blocks pass, players are redrawn, but only if a screen was actually drawn. All
 * passes share one program, vertex array and vertex buffer, created lazily by the first pass that
 * needs them, plus one scratch vertex array rewritten for every quad. Each pass snapshots GL state
 * in a GlState before changing anything and restores it in a finally block, so Minecraft's own
 * rendering continues unaffected.
 */
package space.lorrano.urltv;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_10865;
import net.minecraft.class_10868;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5481;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import space.lorrano.urltv.mixin.EntityRenderDispatcherAccessor;

/**
 * Holds the lazily created GL objects and the failure latch that all passes share. All methods
 * issue GL calls directly, so they must run on the thread that owns the current GL context.
 */
@Environment(EnvType.CLIENT)
public final class TvRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV");
    /**
     * Each vertex holds x, y, z followed by u, v. This layout must match the attribute pointers
     * set in initialize, which use a stride of 5 floats with uv starting after 3 floats.
     */
    private static final int FLOATS_PER_VERTEX = 5;
    /**
     * A quad is two unindexed triangles, so the bl and tr corners are written twice.
     */
    private static final int VERTICES_PER_QUAD = 6;
    /**
     * Lines produced by wrapping beyond this count are dropped rather than shrunk.
     */
    private static final int MAX_SUBTITLE_LINES = 2;
    /**
     * This is the upper bound on wrap width in unscaled font units. The lower bound of 48 is
     * applied in renderSubtitles.
     */
    private static final int MAX_SUBTITLE_WIDTH = 320;
    private static final int SUBTITLE_BACKGROUND = 0xA0000000;
    /**
     * Televisions whose center is past this squared-distance limit are skipped by the television,
     * subtitle and reaction passes. Comparing squared values avoids a square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQUARED = 192.0 * 192.0;

    /**
     * Positions arrive already relative to the camera (the center minus the camera position), so
     * mvp only needs projection times view and no model translation.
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
     * A nonzero textured samples the video and multiplies it by color; zero outputs color alone.
     * The alpha of color carries each television's opacity and each reaction's fade.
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
     * This scratch geometry is reused for every quad. put overwrites all six vertices before each
     * upload, so draws must be strictly sequential and nothing may rely on earlier contents.
     */
    private final float[] vertices = new float[VERTICES_PER_QUAD * FLOATS_PER_VERTEX];

    /**
     * A value of 0 means the program does not exist yet. Passes call initialize when they see 0,
     * and close resets it to 0.
     */
    private int program;
    private int vertexArray;
    private int vertexBuffer;
    private int mvpUniform;
    private int textureUniform;
    private int texturedUniform;
    private int colorUniform;
    /**
     * Once initialize fails this stays true for the renderer's lifetime, and render and
     * renderTheaterShade stop retrying.
     */
    private boolean initializationFailed;

    /// Initializes the renderer without allocating OpenGL resources prematurely.
    ///
    /// @param manager the television lifecycle owner
    public TvRenderer(TvManager manager) { this.manager = manager; }

    /// Renders the theater shade, the televisions of each depth pass with their subtitles, and reactions.
    ///
    /// @param context the active world-render context
    public void renderLast(WorldRenderContext context) {
        // This runs before the television list is read, so every pass below works from state
        // prepared for this camera.
        manager.prepareForRender(context.camera().method_19326(), context.camera().method_19330(), context.camera().method_19329());
        // The shade is drawn first and writes no depth, so screens drawn afterwards appear over
        // the darkened scene.
        renderTheaterShade(context);
        List<TvDefinition> televisions = manager.currentTelevisions();
        render(context, televisions, "normal", DepthMode.NORMAL);
        renderSubtitles(context, televisions, "normal", false);
        // REPLACE_DEPTH writes screen depth unconditionally, which hides players standing in front
        // of the screen. Players are redrawn only when at least one screen in this pass was
        // actually drawn.
        if (render(context, televisions, "above_blocks", DepthMode.REPLACE_DEPTH)) {
            renderSubtitles(context, televisions, "above_blocks", true);
            renderPlayersOverTelevision(context);
        }
        // The always pass comes last among the screens because it ignores depth entirely.
        // Reactions follow so they float over every screen.
        render(context, televisions, "always", DepthMode.ALWAYS_ON_TOP);
        renderSubtitles(context, televisions, "always", true);
        renderReactions(context, televisions);
    }

    /// Renders the current subtitle line of streams in the supplied render mode.
    ///
    /// @param context the active render context
    /// @param televisions all currently active televisions
    /// @param renderMode the render mode to include
    /// @param seeThrough whether subtitles should bypass depth testing
    private void renderSubtitles(WorldRenderContext context, List<TvDefinition> televisions, String renderMode,
                                 boolean seeThrough) {
        class_310 client = class_310.method_1551();
        // Returns early when field_1687 is null or when no television uses this mode. In that case
        // no GL snapshot is taken.
        if (client.field_1687 == null || !hasRenderMode(televisions, renderMode)) return;
        class_327 font = client.field_1772;
        // Text is queued into these buffered consumers and flushed once after the loop.
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        class_243 camera = context.camera().method_19326();
        boolean rendered = false;
        // The flush in method_22993 changes GL state, so a snapshot is taken here and restored in
        // finally.
        GlState previous = new GlState();
        try {
            for (TvDefinition tv : televisions) {
                // This uses the same filter as render (matching mode, nonzero opacity, within
                // distance), so subtitles appear only on screens drawn in this pass.
                if (!renderMode.equals(manager.renderMode(tv)) || manager.opacityPercent(tv) == 0
                    || tv.center().method_1025(camera) > MAX_RENDER_DISTANCE_SQUARED) continue;
                String subtitle = manager.subtitleText(tv);
                if (subtitle.isBlank()) continue;
                // Text height targets 10% of the screen height, clamped to a usable range. For
                // example, height 2 with font.field_2000 of 9 gives 2*0.10/9 ≈ 0.0222; height 0.3
                // gives 0.0033, which is raised to 0.006.
                float scale = Math.clamp(tv.height * 0.10f / font.field_2000, 0.006f, 0.04f);
                // The wrap width is 88% of the screen width converted back into font units. For
                // example, width 3 at scale 0.0222 gives floor(118.9) = 118, which lies inside
                // [48, 320].
                int maxWidth = Math.clamp((int) Math.floor(tv.width * 0.88f / scale), 48, MAX_SUBTITLE_WIDTH);
                List<class_5481> lines = font.method_1728(class_2561.method_43470(subtitle), maxWidth);
                int lineCount = Math.min(MAX_SUBTITLE_LINES, lines.size());
                // Wrapping can yield no lines, in which case there is nothing to place.
                if (lineCount == 0) continue;
                int lineHeight = font.field_2000 + 2;
                // Starts at the bottom edge, adds a 7% margin, then rises by the height of the
                // text block so the last line sits on the margin. With h=2, two lines, field_2000
                // 9, lineHeight 11 and scale 0.0222: -1 + 0.14 + 20*0.0222 ≈ -0.416.
                float topFromCenter = -tv.height * 0.5f + tv.height * 0.07f
                    + ((lineCount - 1) * lineHeight + font.field_2000) * scale;
                TvTransform transform = TvTransform.of(tv);
                // The offset of 0.028 along the normal puts the text in front of the video quad,
                // which sits at 0.012, so depth-tested text is not hidden by the screen.
                class_243 origin = tv.center().method_1020(camera)
                    .method_1019(transform.up().method_1021(topFromCenter))
                    .method_1019(transform.normal().method_1021(0.028));
                class_4587 matrices = new class_4587();
                matrices.method_22904(origin.field_1352, origin.field_1351, origin.field_1350);
                matrices.method_22907(tvRotation(tv));
                // The negative Y scale makes font rows, which grow downward, step down the screen.
                // This is why index*lineHeight moves each line lower.
                matrices.method_22905(scale, -scale, scale);
                // seeThrough is true for the above_blocks and always passes, matching their
                // relaxed depth handling.
                class_327.class_6415 layer = seeThrough
                    ? class_327.class_6415.field_33994 : class_327.class_6415.field_33995;
                for (int index = 0; index < lineCount; index++) {
                    class_5481 line = lines.get(index);
                    // Shifting each line left by half its width centers it on the screen's
                    // vertical axis.
                    font.method_22942(line, -font.method_30880(line) * 0.5f, index * lineHeight, 0xFFFFFFFF, true,
                        matrices.method_23760().method_23761(), consumers, layer, SUBTITLE_BACKGROUND, 0x00F000F0);
                }
                rendered = true;
            }
            // The flush runs only when something was queued, so an empty pass issues no draw.
            if (rendered) consumers.method_22993();
        } catch (RuntimeException error) {
            LOGGER.error("Failed to render SimpleTV subtitles", error);
        } finally { previous.restore(); }
    }

    /// Converts a television's yaw, pitch, and roll into a Minecraft text quaternion.
    private static Quaternionf tvRotation(TvDefinition television) {
        // Degrees are converted to radians and applied in Y, X, Z order (yaw, then pitch, then
        // roll).
        return new Quaternionf().rotationYXZ((float) Math.toRadians(television.yaw()),
            (float) Math.toRadians(television.pitch()), (float) Math.toRadians(television.roll()));
    }

    /// Draws a translucent full-screen shade while theater mode is active, without writing depth.
    private void renderTheaterShade(WorldRenderContext context) {
        // Nothing is done when theater mode is off or after an earlier initialization failure.
        if (!manager.theaterModeActive() || initializationFailed) return;
        GlState previous = new GlState();
        try {
            // Lazy initialization; a failure latches initializationFailed so later frames skip
            // straight out.
            if (program == 0 && !initialize()) { initializationFailed = true; return; }
            // ALWAYS_ON_TOP disables the depth test and depth writes, so the shade is never hidden
            // and does not disturb the depth that later passes test against.
            prepareState(context, DepthMode.ALWAYS_ON_TOP);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // The identity matrix replaces the view-projection set by prepareState, so the
                // vertices below are clip coordinates directly.
                FloatBuffer identity = stack.mallocFloat(16);
                new Matrix4f().identity().get(identity);
                GL20.glUniformMatrix4fv(mvpUniform, false, identity);
            }
            // Two triangles span clip space from -1 to 1 and so cover the whole viewport. The UVs
            // are written but ignored because textured is 0.
            put(0, new class_243(-1, -1, 0), 0, 1);
            put(1, new class_243(1, -1, 0), 1, 1);
            put(2, new class_243(1, 1, 0), 1, 0);
            put(3, new class_243(-1, -1, 0), 0, 1);
            put(4, new class_243(1, 1, 0), 1, 0);
            put(5, new class_243(-1, 1, 0), 0, 0);
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, vertices);
            GL20.glUniform1i(texturedUniform, 0);
            // A near-black tint at 0.58 alpha is blended over the already rendered scene.
            GL20.glUniform4f(colorUniform, 0.010f, 0.012f, 0.025f, 0.58f);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, VERTICES_PER_QUAD);
        } catch (RuntimeException error) {
            LOGGER.error("Failed to render SimpleTV theater shade", error);
        } finally { previous.restore(); }
    }

    /// Draws a subset of televisions with one depth policy and restores Minecraft's GL state.
    ///
    /// @param context the active world-render context
    /// @param televisions all currently active televisions
    /// @param renderMode the mode to include
    /// @param depthMode OpenGL depth behavior for this pass
    private boolean render(WorldRenderContext context, List<TvDefinition> televisions, String renderMode,
                           DepthMode depthMode) {
        // Returns false without any GL work when no television uses this mode or initialization
        // has failed. renderLast relies on this result for the player redraw.
        if (!hasRenderMode(televisions, renderMode) || initializationFailed) return false;
        class_243 camera = context.camera().method_19326();
        boolean rendered = false;
        GlState previous = new GlState();
        try {
            // Lazy initialization; on failure the latch is set and the pass reports nothing drawn.
            if (program == 0 && !initialize()) {
                initializationFailed = true;
                return false;
            }
            prepareState(context, depthMode);
            for (TvDefinition tv : televisions) {
                if (!renderMode.equals(manager.renderMode(tv)) || manager.opacityPercent(tv) == 0
                        || tv.center().method_1025(camera) > MAX_RENDER_DISTANCE_SQUARED) continue;
                // Each television has its own try block, so one failing screen is logged by id and
                // the rest are still drawn. rendered is set only after a draw finishes.
                try {
                    drawTelevision(tv, camera);
                    rendered = true;
                } catch (RuntimeException error) {
                    LOGGER.error("Failed to render SimpleTV '{}'", tv.id, error);
                }
            }
        } catch (RuntimeException error) {
            LOGGER.error("Failed to render a SimpleTV", error);
        } finally {
            previous.restore();
        }
        return rendered;
    }

    /// Releases renderer-owned GL objects and texture ownership.
    public void close() {
        // Reaction textures are released first. GL handles are then deleted and zeroed, so a later
        // pass would create them again through initialize. A current GL context is required.
        TvReactionTextures.close();
        if (vertexBuffer != 0) { GL15.glDeleteBuffers(vertexBuffer); vertexBuffer = 0; }
        if (vertexArray != 0) { GL30.glDeleteVertexArrays(vertexArray); vertexArray = 0; }
        if (program != 0) { GL20.glDeleteProgram(program); program = 0; }
    }

    /// Compiles shared shader programs and persistent buffers on the render thread.
    private boolean initialize() {
        // Both stages are compiled first. If either one fails, the other is deleted and no program
        // is created.
        int vertexShader = compile(GL20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader == 0 || fragmentShader == 0) {
            if (vertexShader != 0) GL20.glDeleteShader(vertexShader);
            if (fragmentShader != 0) GL20.glDeleteShader(fragmentShader);
            return false;
        }
        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        // Attribute locations must be bound before linking to take effect. Locations 0 and 1 match
        // the vertex attribute pointers set below.
        GL20.glBindAttribLocation(program, 0, "position");
        GL20.glBindAttribLocation(program, 1, "uv");
        GL20.glLinkProgram(program);
        // The shaders can be deleted right after linking; the program keeps the linked code.
        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        // On link failure the program is deleted and reset to 0, so state reads as uninitialized
        // again.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            LOGGER.error("SimpleTV shader link failed: {}", GL20.glGetProgramInfoLog(program, 4096));
            GL20.glDeleteProgram(program);
            program = 0;
            return false;
        }
        mvpUniform = GL20.glGetUniformLocation(program, "mvp");
        textureUniform = GL20.glGetUniformLocation(program, "videoTexture");
        texturedUniform = GL20.glGetUniformLocation(program, "textured");
        colorUniform = GL20.glGetUniformLocation(program, "color");
        vertexArray = GL30.glGenVertexArrays();
        vertexBuffer = GL15.glGenBuffers();
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        // The buffer is sized for one quad (30 floats, 120 bytes) with no initial data.
        // STREAM_DRAW fits because every quad rewrites it through glBufferSubData.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices.length * Float.BYTES, GL15.GL_STREAM_DRAW);
        GL20.glEnableVertexAttribArray(0);
        // Stride is 20 bytes. Position uses 3 floats at offset 0 and uv uses 2 floats at byte 12.
        // The vertex array records this layout, so later passes only rebind it.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, FLOATS_PER_VERTEX * Float.BYTES, 0L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, FLOATS_PER_VERTEX * Float.BYTES, 3L * Float.BYTES);
        return true;
    }

    /// Establishes Minecraft's main framebuffer and the selected depth behavior for the pass.
    ///
    /// @param context the active world-render context
    /// @param depthMode OpenGL depth behavior for this pass
    private void prepareState(WorldRenderContext context, DepthMode depthMode) {
        // This throws IllegalStateException when the framebuffer backend does not match. The
        // calling pass catches it as a RuntimeException and skips drawing.
        bindMainFramebuffer();
        GL20.glUseProgram(program);
        GL30.glBindVertexArray(vertexArray);
        // The array-buffer binding is not part of vertex-array state, and glBufferSubData in
        // drawQuad writes to whatever buffer is bound, so it is bound explicitly here.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Unbinding any sampler object on unit 0 lets the bound texture's own filtering parameters
        // apply. The call is made only where samplers exist.
        if (supportsSamplers()) GL33.glBindSampler(0, 0);
        // videoTexture reads unit 0, which is the unit drawQuad and drawReactionTexture bind
        // textures to.
        GL20.glUniform1i(textureUniform, 0);
        // Projection times view only. No model matrix is needed because the vertices are already
        // camera-relative.
        Matrix4f viewProjection = new Matrix4f(context.projectionMatrix()).mul(context.positionMatrix());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            viewProjection.get(matrix);
            GL20.glUniformMatrix4fv(mvpUniform, false, matrix);
        }
        // NORMAL tests against world depth and writes depth. REPLACE_DEPTH always passes but still
        // writes, so screens cover blocks and leave their own depth. ALWAYS_ON_TOP neither tests
        // nor writes.
        if (depthMode == DepthMode.NORMAL) {
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(true);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
        } else if (depthMode == DepthMode.REPLACE_DEPTH) {
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(true);
            GL11.glDepthFunc(GL11.GL_ALWAYS);
        } else {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
        }
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Culling is off so quads show from both sides regardless of winding. The states that
        // follow are forced to known values because earlier rendering may have left them changed;
        // GlState puts them back.
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
        GL11.glColorMask(true, true, true, true);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
    }

    /// Redraws player models over televisions of the above-blocks pass using Minecraft's entity renderer.
    ///
    /// Entity shadows are disabled for this pass, and the camera player is skipped while the
    /// camera is in first person.
    ///
    /// @param context the active world-render context
    private void renderPlayersOverTelevision(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        class_898 dispatcher = client.method_1561();
        // The shadow flag is read through the accessor so that finally can restore it even if
        // rendering throws.
        boolean previousShadows = ((EntityRenderDispatcherAccessor) dispatcher).urltv$getRenderShadows();
        GlState previous = new GlState();
        try {
            dispatcher.method_3948(false);
            // Falls back to a fresh stack when the context supplies none.
            class_4587 matrices = context.matrixStack() == null ? new class_4587() : context.matrixStack();
            class_4597.class_4598 consumers = client.method_22940().method_23000();
            class_243 camera = context.camera().method_19326();
            // The same tickProgress is used for each player's position and for the render call, so
            // both stay consistent within the frame.
            float tickProgress = client.method_61966().method_60637(true);
            for (class_1657 player : client.field_1687.method_18456()) {
                if (player.method_31481()) continue;
                if (player == client.method_1560() && client.field_1690.method_31044().method_31034()) continue;
                // Positions are made camera-relative, matching the space the televisions were
                // drawn in.
                class_243 position = player.method_30950(tickProgress);
                dispatcher.method_62424(player, position.field_1352 - camera.field_1352,
                    position.field_1351 - camera.field_1351, position.field_1350 - camera.field_1350,
                    tickProgress, matrices, consumers, dispatcher.method_23839(player, tickProgress));
            }
            // A single flush after the loop draws the queued player models now, over the
            // above_blocks screens and the depth they wrote.
            consumers.method_22993();
        } catch (RuntimeException error) {
            LOGGER.error("Failed to restore player occlusion over a SimpleTV", error);
        } finally {
            dispatcher.method_3948(previousShadows);
            previous.restore();
        }
    }

    /// Renders each active public-screen reaction as separate rising emoji textures.
    ///
    /// @param context the active world-render context
    /// @param televisions all currently active televisions for resolving shared screens
    private void renderReactions(WorldRenderContext context, List<TvDefinition> televisions) {
        // Returns before any GL work or snapshot when no effects are active.
        List<TvReactionEffect> effects = manager.reactionEffects();
        if (effects.isEmpty()) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) return;
        class_243 camera = context.camera().method_19326();
        // The camera's right and up axes are taken from its rotation, so every emoji quad is built
        // to face the camera.
        Vector3f cameraRight = context.camera().method_23767().transform(new Vector3f(1, 0, 0));
        Vector3f cameraUp = context.camera().method_23767().transform(new Vector3f(0, 1, 0));
        class_243 billboardRight = new class_243(cameraRight.x, cameraRight.y, cameraRight.z);
        class_243 billboardUp = new class_243(cameraUp.x, cameraUp.y, cameraUp.z);
        // Wall-clock milliseconds are compared with each effect's startedAt to get its age.
        long now = System.currentTimeMillis();
        boolean rendered = false;
        GlState previous = new GlState();
        try {
            // This shares the lazily built program. Note that this path checks only program, not
            // initializationFailed.
            if (program == 0 && !initialize()) { initializationFailed = true; return; }
            prepareState(context, DepthMode.ALWAYS_ON_TOP);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            for (TvReactionEffect effect : effects) {
                // Effects attach only to shared televisions. A missing or distant screen skips the
                // whole effect.
                TvDefinition television = findSharedTelevision(televisions, effect.tvId);
                if (television == null
                    || television.center().method_1025(camera) > MAX_RENDER_DISTANCE_SQUARED) continue;
                TvTransform transform = TvTransform.of(television);
                double ageMillis = now - effect.startedAt;
                for (int particle = 0; particle < TvReactionEffect.PARTICLE_COUNT; particle++) {
                    // Particles are staggered by 70 ms per index plus a random share of up to 190
                    // ms. For example, particle 3 with random 0.5 waits 210 + 95 = 305 ms, and its
                    // life is LIFETIME_MS minus 305.
                    double delay = particle * 70.0 + effect.random(particle, 0) * 190.0;
                    double life = TvReactionEffect.LIFETIME_MS - delay;
                    // progress runs from 0 to 1 over the particle's own life. Particles that have
                    // not started yet or have finished are skipped.
                    double progress = (ageMillis - delay) / life;
                    if (progress < 0.0 || progress >= 1.0) continue;
                    double horizontalStart = startHorizontal(television, effect, particle);
                    double verticalStart = startVertical(television, effect, particle);
                    // The drift side comes from random slot 3. The linear drift has a sine wobble
                    // added, and sin(progress*4π) gives two full swings over the lifetime.
                    double driftSign = effect.random(particle, 3) < 0.5 ? -1.0 : 1.0;
                    double drift = driftSign * progress * (0.18 + effect.random(particle, 4) * 0.36);
                    drift += Math.sin(progress * Math.PI * 4.0 + effect.random(particle, 5) * Math.PI * 2.0)
                        * (0.05 + effect.random(particle, 6) * 0.10);
                    // The rise grows linearly with progress, and taller screens carry particles
                    // higher.
                    double rise = progress * (0.85 + television.height * 0.30 + effect.random(particle, 7) * 0.75);
                    // popIn scales the size up over the first 14% of life. fade holds full until
                    // 68%, then falls linearly to 0. At progress 0.84, fade is 0.16/0.32 = 0.5,
                    // which gives alpha 128.
                    double popIn = Math.min(1.0, progress / 0.14);
                    double fade = progress < 0.68 ? 1.0 : (1.0 - progress) / 0.32;
                    // The base size is 0.34 blocks times a per-particle random factor and popIn. A
                    // gentle pulse peaks at 1.0 at mid-life.
                    float size = (float) (0.34 * (0.82 + effect.random(particle, 8) * 0.55)
                        * popIn * (0.88 + 0.12 * Math.sin(progress * Math.PI)));
                    int alpha = Math.clamp((int) Math.round(fade * 255.0), 0, 255);
                    // The particle starts from the screen center, is offset along the screen's
                    // right and up axes, and is pushed out along the normal from 0.10 to 0.18 as
                    // it ages.
                    class_243 position = television.center()
                        .method_1019(transform.right().method_1021(horizontalStart + drift))
                        .method_1019(transform.up().method_1021(verticalStart + rise))
                        .method_1019(transform.normal().method_1021(0.10 + progress * 0.08));
                    drawReactionTexture(camera, position, billboardRight, billboardUp, effect.emoji, size, alpha / 255.0f);
                    rendered = true;
                }
            }
        } catch (RuntimeException error) {
            LOGGER.error("Failed to render SimpleTV reaction textures", error);
        } finally {
            previous.restore();
        }
    }

    /// Returns whether any active television uses the requested mode.
    private boolean hasRenderMode(List<TvDefinition> televisions, String renderMode) {
        for (TvDefinition television : televisions) if (renderMode.equals(manager.renderMode(television))) return true;
        return false;
    }

    /// Resolves a synced television ID to the current active shared screen.
    private static TvDefinition findSharedTelevision(List<TvDefinition> televisions, String id) {
        for (TvDefinition television : televisions) {
            if (television.shared && television.id.equalsIgnoreCase(id)) return television;
        }
        return null;
    }

    /// Chooses the particle's horizontal start: the left edge, the right edge, or a random point across the width.
    private static double startHorizontal(TvDefinition television, TvReactionEffect effect, int particle) {
        // The start area extends 0.18 past each side edge; width 2 gives halfWidth 1.18. Index mod
        // 4 equal to 0 picks the left edge, 1 the right edge, and 2 or 3 a random point across.
        double halfWidth = television.width * 0.5 + 0.18;
        return switch (particle % 4) {
            case 0 -> -halfWidth;
            case 1 -> halfWidth;
            default -> (effect.random(particle, 1) * 2.0 - 1.0) * halfWidth;
        };
    }

    /// Chooses the particle's vertical start: a random height along the sides, the bottom edge, or the upper part.
    private static double startVertical(TvDefinition television, TvReactionEffect effect, int particle) {
        // The start area extends 0.12 past the top and bottom. Indices 0 and 1 (the side
        // particles) take random(particle, 2)*1.5 - 0.75 halfHeights, which spans ±0.75 when the
        // value lies in [0, 1]. Index 2 starts at the bottom edge, and index 3 starts between 15%
        // and 85% of the upper half.
        double halfHeight = television.height * 0.5 + 0.12;
        return switch (particle % 4) {
            case 0, 1 -> (effect.random(particle, 2) * 1.5 - 0.75) * halfHeight;
            case 2 -> -halfHeight;
            default -> halfHeight * (0.15 + effect.random(particle, 2) * 0.70);
        };
    }

    /// Draws one emoji texture as a camera-facing translucent quad.
    private void drawReactionTexture(class_243 camera, class_243 position, class_243 right, class_243 up,
                                     String emoji, float size, float alpha) {
        int texture = TvReactionTextures.texture(emoji);
        // A non-positive handle means no texture is available for this emoji, so the particle is
        // silently skipped.
        if (texture <= 0) return;
        // The quad is built around the camera-relative center using the camera axes, so it always
        // faces the viewer.
        class_243 center = position.method_1020(camera);
        class_243 halfRight = right.method_1021(size * 0.5);
        class_243 halfUp = up.method_1021(size * 0.5);
        class_243 bl = center.method_1020(halfRight).method_1020(halfUp);
        class_243 br = center.method_1019(halfRight).method_1020(halfUp);
        class_243 tr = center.method_1019(halfRight).method_1019(halfUp);
        class_243 tl = center.method_1020(halfRight).method_1019(halfUp);
        // The corner order and UVs match drawQuad, with v = 1 at the bottom corners.
        put(0, bl, 0, 1); put(1, br, 1, 1); put(2, tr, 1, 0);
        put(3, bl, 0, 1); put(4, tr, 1, 0); put(5, tl, 0, 0);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, vertices);
        // A white tint leaves the texture colors unchanged, so only the alpha fade applies.
        GL20.glUniform4f(colorUniform, 1.0f, 1.0f, 1.0f, alpha);
        GL20.glUniform1i(texturedUniform, 1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, VERTICES_PER_QUAD);
    }

    /// Renders an active television's bezel, black backing, and cached video texture.
    ///
    /// @param tv the television to draw
    /// @param camera the camera position used for floating-origin translation
    private void drawTelevision(TvDefinition tv, class_243 camera) {
        // Opacity is taken as a percentage and mapped to 0 to 1, so 50 becomes 0.5 for all three
        // layers.
        TvTransform transform = TvTransform.of(tv);
        float opacity = manager.opacityPercent(tv) / 100.0f;
        // The bezel is 0.28 larger (0.14 per side) and 0.02 behind the plane. The backing sits on
        // the plane, and the video sits 0.012 in front. These separations keep depth-tested layers
        // from fighting.
        drawQuad(tv, transform, camera, tv.width + 0.28f, tv.height + 0.28f, -0.02, 0, 0.025f, 0.025f, 0.030f,
            opacity);
        drawQuad(tv, transform, camera, tv.width, tv.height, 0.0, 0, 0.005f, 0.005f, 0.006f, opacity);
        long textureHandle = manager.texture(tv);
        int videoWidth = manager.videoWidth(tv);
        int videoHeight = manager.videoHeight(tv);
        // A frame counts as valid only with a nonzero handle, positive dimensions, and a handle
        // that GL recognizes as a texture.
        boolean validTexture = textureHandle != 0
            && videoWidth > 0 && videoHeight > 0 && GL11.glIsTexture((int) textureHandle);
        // This is reported before the early return, so the manager is told about both valid and
        // invalid frames.
        manager.observeVideoFrame(tv, validTexture);
        if (!validTexture) return;
        float displayWidth = tv.width;
        float displayHeight = tv.height;
        // The video is fit inside the screen while keeping its aspect ratio. For example, a 4×3
        // screen (1.333) showing 1920×1080 video (1.778) keeps width 4 and gets height 4/1.778 =
        // 2.25.
        float videoAspect = videoWidth / (float) videoHeight;
        float screenAspect = displayWidth / displayHeight;
        if (videoAspect > screenAspect) displayHeight = displayWidth / videoAspect;
        else displayWidth = displayHeight * videoAspect;
        // The long handle is narrowed to int for the GL texture calls.
        drawQuad(tv, transform, camera, displayWidth, displayHeight, 0.012, (int) textureHandle, 1, 1, 1, opacity);
    }

    /// Emits and submits one correctly oriented textured or untextured quad.
    private void drawQuad(TvDefinition tv, TvTransform transform, class_243 camera, float width, float height,
                          double normalOffset, int texture, float red, float green, float blue, float alpha) {
        class_243 normal = transform.normal();
        class_243 right = transform.right();
        class_243 up = transform.up();
        // Subtracting the camera while still in double precision keeps coordinates small, so
        // narrowing them to float in put loses little precision far from the world origin.
        class_243 center = tv.center().method_1020(camera).method_1019(normal.method_1021(normalOffset));
        class_243 halfRight = right.method_1021(width * 0.5);
        class_243 halfUp = up.method_1021(height * 0.5);
        class_243 bl = center.method_1020(halfRight).method_1020(halfUp);
        class_243 br = center.method_1019(halfRight).method_1020(halfUp);
        class_243 tr = center.method_1019(halfRight).method_1019(halfUp);
        class_243 tl = center.method_1020(halfRight).method_1019(halfUp);

        // The triangles are bl, br, tr and bl, tr, tl, with v = 0 on the top corners.
        put(0, bl, 0, 1); put(1, br, 1, 1); put(2, tr, 1, 0);
        put(3, bl, 0, 1); put(4, tr, 1, 0); put(5, tl, 0, 0);
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, vertices);
        GL20.glUniform4f(colorUniform, red, green, blue, alpha);
        // Untextured quads leave the current unit-0 binding untouched and only switch the shader
        // flag.
        GL20.glUniform1i(texturedUniform, texture == 0 ? 0 : 1);
        if (texture != 0) GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, VERTICES_PER_QUAD);
    }

    /// Writes a single position-UV vertex into the persistent geometry buffer.
    private void put(int index, class_243 position, float u, float v) {
        // Vertex index i occupies floats 5i to 5i+4; for example, index 4 uses slots 20 to 24.
        int offset = index * FLOATS_PER_VERTEX;
        vertices[offset] = (float) position.field_1352;
        vertices[offset + 1] = (float) position.field_1351;
        vertices[offset + 2] = (float) position.field_1350;
        vertices[offset + 3] = u;
        vertices[offset + 4] = v;
    }

    /// Compiles and validates one OpenGL shader stage.
    ///
    /// @param type the OpenGL shader type
    /// @param source GLSL source code
    private int compile(int type, String source) {
        // Returns 0 on failure after logging up to 4096 characters of the info log and deleting
        // the shader. initialize treats 0 as failure.
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            LOGGER.error("SimpleTV shader compilation failed: {}", GL20.glGetShaderInfoLog(shader, 4096));
            GL20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /// Binds Minecraft's current main framebuffer and matching viewport.
    private static void bindMainFramebuffer() {
        class_310 client = class_310.method_1551();
        class_276 framebuffer = client.method_1522();
        // Both the color texture and the render device must be the OpenGL-backed types. Otherwise
        // this throws, and the calling pass catches it, logs it and draws nothing.
        if (!(framebuffer.method_30277() instanceof class_10868 colorTexture)
            || !(RenderSystem.getDevice() instanceof class_10865 backend)) {
            throw new IllegalStateException("SimpleTV requires Minecraft's OpenGL framebuffer backend");
        }
        int glId = colorTexture.method_68426(backend.method_68401(), framebuffer.method_30278());
        // Binding GL_FRAMEBUFFER sets both the draw and read targets, which is why GlState saves
        // and restores them separately.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, glId);
        // The viewport is set to field_1482 by field_1481 of the framebuffer.
        GL11.glViewport(0, 0, framebuffer.field_1482, framebuffer.field_1481);
    }

    /// Returns whether sampler objects are available through OpenGL 3.3 or ARB_sampler_objects.
    private static boolean supportsSamplers() {
        // Every glBindSampler call and every sampler-binding query is guarded by this check, both
        // in prepareState and in GlState.
        return GL.getCapabilities().OpenGL33 || GL.getCapabilities().GL_ARB_sampler_objects;
    }

    /// Selects the depth policy for the three television layers.
    @Environment(EnvType.CLIENT)
    private enum DepthMode { NORMAL, REPLACE_DEPTH, ALWAYS_ON_TOP }

    /// Captures the GL state that the television passes change so it can be restored afterwards.
    @Environment(EnvType.CLIENT)
    private static final class GlState {
        /**
         * Field initializers run in declaration order when new GlState() executes, so the snapshot
         * is taken before the pass changes anything.
         */
        private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        private final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        private final int texture;
        private final int sampler;
        private final boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        private final int blendSourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        private final int blendDestinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        private final int blendSourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        private final int blendDestinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        private final int blendEquationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        private final int blendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        private final boolean polygonOffsetFill = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
        private final boolean stencilTest = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        private final boolean colorLogicOp = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
        private final float polygonOffsetFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
        private final float polygonOffsetUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
        private final int logicOp = GL11.glGetInteger(GL11.GL_LOGIC_OP_MODE);
        private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        private final int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        private final int[] colorMask = new int[4];
        private final int[] polygonMode = new int[2];
        private final int[] viewport = new int[4];

        /**
         * Only texture unit 0 is rebound by the passes. The constructor therefore reads unit 0's
         * texture and sampler bindings, then switches back to the saved active unit.
         */
        GlState() {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            this.texture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            this.sampler = supportsSamplers() ? GL11.glGetInteger(GL33.GL_SAMPLER_BINDING) : 0;
            GL13.glActiveTexture(activeTexture);
            GL11.glGetIntegerv(GL11.GL_COLOR_WRITEMASK, colorMask);
            GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, polygonMode);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        }

        /**
         * Restores in the same groups as the capture. The draw and read framebuffers are rebound
         * separately, and unit 0's texture is rebound before the active unit is reinstated.
         */
        void restore() {
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vertexArray);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            if (TvRenderer.supportsSamplers()) GL33.glBindSampler(0, sampler);
            GL13.glActiveTexture(activeTexture);
            setEnabled(GL11.GL_DEPTH_TEST, depthTest);
            setEnabled(GL11.GL_BLEND, blend);
            GL14.glBlendFuncSeparate(blendSourceRgb, blendDestinationRgb, blendSourceAlpha, blendDestinationAlpha);
            GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
            setEnabled(GL11.GL_CULL_FACE, cull);
            setEnabled(GL11.GL_SCISSOR_TEST, scissor);
            // The offset factors are set before the enable state, so they are already correct
            // whenever POLYGON_OFFSET_FILL turns on.
            GL11.glPolygonOffset(polygonOffsetFactor, polygonOffsetUnits);
            setEnabled(GL11.GL_POLYGON_OFFSET_FILL, polygonOffsetFill);
            setEnabled(GL11.GL_STENCIL_TEST, stencilTest);
            GL11.glLogicOp(logicOp);
            setEnabled(GL11.GL_COLOR_LOGIC_OP, colorLogicOp);
            GL11.glDepthMask(depthMask);
            GL11.glDepthFunc(depthFunction);
            GL11.glColorMask(colorMask[0] != 0, colorMask[1] != 0, colorMask[2] != 0, colorMask[3] != 0);
            // The saved front mode is applied to both faces.
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, polygonMode[0]);
        }

        /**
         * Maps the saved boolean back onto glEnable or glDisable for a single capability.
         */
        private static void setEnabled(int capability, boolean enabled) {
            if (enabled) GL11.glEnable(capability);
            else GL11.glDisable(capability);
        }
    }
}
