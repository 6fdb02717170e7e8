// Part of the start, standing in for the game's world renderer and window: with a display it owns a
// GLFW window and its OpenGL context on the client thread; without one the client runs without
// world rendering. Each frame in a world it hands the camera and matrices to WorldRenderer.render
// (which clears the main framebuffer to the sky and draws a plain ground) and fires
// WorldRenderEvents.LAST, as the game's GameRenderer does. World text flushed from the immediate
// vertex consumers is drawn in that pass too, each line an image on a quad under the camera.
package standin.client;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.function.Consumer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_10865;
import net.minecraft.class_10868;
import net.minecraft.class_1297;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

class WorldView {
    private static final float FOV_DEGREES = 70.0f;
    private static final float NEAR_PLANE = 0.05f;
    /** The game's far plane: view distance (12 chunks by default) × 16 × 4. */
    private static final float FAR_PLANE = 12 * 16 * 4.0f;
    private static final Vector4f SKY = new Vector4f(0.47f, 0.65f, 1.0f, 1.0f);
    private static final float[] GROUND = {0.36f, 0.52f, 0.25f, 1.0f};
    /** The ground's top: the height the console puts the player at on entering a world. */
    private static final double GROUND_Y = 64.0;
    /** Pixels a font unit in the images of world text. */
    private static final int TEXT_SCALE = 4;
    private static final float[] UNIT_SQUARE = {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0};

    private static final String VERTEX_SHADER = """
            #version 150 core
            in vec3 position;
            uniform mat4 mvp;
            out vec2 texCoord;
            void main() {
                texCoord = position.xy;
                gl_Position = mvp * vec4(position, 1.0);
            }
            """;
    private static final String FRAGMENT_SHADER = """
            #version 150 core
            in vec2 texCoord;
            uniform vec4 color;
            uniform sampler2D image;
            uniform bool textured;
            out vec4 fragColor;
            void main() {
                fragColor = textured ? texture(image, texCoord) : color;
            }
            """;

    private final long window;
    private final int width;
    private final int height;
    private class_310 client;
    private class_276 framebuffer;
    private class_10868 color;
    private class_10868 depth;
    private class_10865 device;
    private int program, vertexArray, vertexBuffer, textTexture;
    /** The current world pass's projection × view. */
    private final Matrix4f viewProjection = new Matrix4f();

    private WorldView(long window, int width, int height) {
        this.window = window;
        this.width = width;
        this.height = height;
    }

    /** With a display: a hidden window with an OpenGL 3.3 core context, current on this (the client) thread. */
    static WorldView create(Consumer<String> output, int width, int height) {
        String display = System.getenv("DISPLAY");
        if (display == null || display.isBlank()) {
            output.accept("[render] No display: the client runs without world rendering.");
            return new WorldView(0L, width, height);
        }
        long window;
        // GLFW is one per process: clients in one JVM make and destroy their windows one at a time.
        synchronized (GLFW.class) {
            if (GLFW.glfwPlatformSupported(GLFW.GLFW_PLATFORM_X11)) GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
            window = GLFW.glfwInit() ? createWindow(width, height) : 0L;
            if (window == 0L) {
                output.accept("[render] No display: the client runs without world rendering (" + glfwError() + ").");
                return new WorldView(0L, width, height);
            }
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        return new WorldView(window, width, height);
    }

    private static long createWindow(int width, int height) {
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_OPENGL_API);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        return GLFW.glfwCreateWindow(width, height, "url_tv", 0L, 0L);
    }

    private static String glfwError() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var description = stack.mallocPointer(1);
            GLFW.glfwGetError(description);
            return description.get(0) == 0L ? "no OpenGL window" : MemoryUtil.memUTF8(description.get(0));
        }
    }

    /** The main framebuffer's colour and depth textures, the GL render device and the world render pass. */
    void attach(class_310 client) {
        this.client = client;
        if (window == 0L) return;
        framebuffer = client.method_1522();
        color = texture(GL30.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        depth = texture(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
        framebuffer.attach(color, depth);
        device = new class_10865();
        RenderSystem.initRenderer(device);
        program = program();
        vertexArray = GL30.glGenVertexArrays();
        vertexBuffer = GL15.glGenBuffers();
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 3 * Float.BYTES, 0L);
        GL30.glBindVertexArray(0);
        textTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textTexture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        client.field_1769.setPass(this::drawWorld);
        client.method_22940().method_23000().setPass(this::drawText);
    }

    private class_10868 texture(int internalFormat, int format, int type) {
        int name = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return new class_10868(name, width, height);
    }

    private static int program() {
        int program = GL20.glCreateProgram();
        shader(program, GL20.GL_VERTEX_SHADER, VERTEX_SHADER);
        shader(program, GL20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GL20.glBindAttribLocation(program, 0, "position");
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException("World shader: " + GL20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static void shader(int program, int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        GL20.glAttachShader(program, shader);
        GL20.glDeleteShader(shader);
    }

    /** One frame in a world: the camera from the player, WorldRenderer.render, then WorldRenderEvents.LAST. */
    void render() {
        if (window == 0L || client.field_1687 == null || client.method_1560() == null) return;
        class_1297 entity = client.method_1560();
        float tickProgress = client.method_61966().method_60637(true);
        class_4184 camera = client.gameRenderer().method_19418();
        camera.update(entity, tickProgress);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(FOV_DEGREES),
                (float) width / height, NEAR_PLANE, FAR_PLANE);
        // The view matrix turns the world by the camera's inverse rotation; positions stay camera-relative.
        Matrix4f view = new Matrix4f().rotation(camera.method_23767().conjugate(new Quaternionf()));
        client.field_1769.method_22710(new class_9922() { }, client.method_61966(), false, camera, view, projection,
                projection, null, new Vector4f(SKY), true);
        WorldRenderEvents.LAST.invoker().onLast(new Context(camera, projection, view, new class_4587()));
    }

    /** The world render pass into the main framebuffer: the sky colour, then the ground plane. */
    private void drawWorld(class_4184 camera, Matrix4f view, Matrix4f projection, Vector4f sky) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, color.method_68426(device.method_68401(), depth));
        GL11.glViewport(0, 0, framebuffer.field_1482, framebuffer.field_1481);
        GL11.glDepthMask(true);
        GL11.glClearColor(sky.x, sky.y, sky.z, sky.w);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        float y = (float) (GROUND_Y - camera.method_19326().field_1351);
        // A square around the camera whose corners stay inside the far plane.
        float reach = FAR_PLANE * 0.7f;
        float[] ground = {-reach, y, -reach, reach, y, -reach, reach, y, reach, -reach, y, -reach, reach, y, reach, -reach, y, reach};
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        drawTriangles(ground, viewProjection.set(projection).mul(view), GROUND);
    }

    /**
     * One line of world text into the main framebuffer: its image on a quad over its box, under the
     * camera; depth-tested, unless its layer is the see-through one.
     */
    private void drawText(class_4597.Text text) {
        BufferedImage image = text.image(TEXT_SCALE);
        int imageWidth = image.getWidth(), imageHeight = image.getHeight();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, color.method_68426(device.method_68401(), depth));
        GL11.glViewport(0, 0, framebuffer.field_1482, framebuffer.field_1481);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textTexture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, imageWidth, imageHeight, 0, GL12.GL_BGRA,
                GL12.GL_UNSIGNED_INT_8_8_8_8_REV, image.getRGB(0, 0, imageWidth, imageHeight, null, 0, imageWidth));
        if (text.layer() == class_327.class_6415.field_33994) GL11.glDisable(GL11.GL_DEPTH_TEST);
        else GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDisable(GL11.GL_CULL_FACE);
        drawTriangles(UNIT_SQUARE, new Matrix4f(viewProjection).mul(text.matrix()).translate(text.x() - 1, text.y() - 1, 0)
                .scale((float) imageWidth / TEXT_SCALE, (float) imageHeight / TEXT_SCALE, 1), null);
    }

    /** Triangles (x, y, z each) under mvp, in color or (color null) with the texture bound to unit 0. */
    private void drawTriangles(float[] vertices, Matrix4f mvp, float[] color) {
        GL20.glUseProgram(program);
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STREAM_DRAW);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer matrix = stack.mallocFloat(16);
            mvp.get(matrix);
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "mvp"), false, matrix);
        }
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "textured"), color == null ? 1 : 0);
        if (color != null) GL20.glUniform4fv(GL20.glGetUniformLocation(program, "color"), color);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices.length / 3);
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
    }

    /** The main framebuffer as an opaque image (black before a world was drawn or without a display). */
    BufferedImage readFrame(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (window == 0L || client.field_1687 == null) {
            java.awt.Graphics2D graphics = image.createGraphics();
            graphics.setColor(java.awt.Color.BLACK);
            graphics.fillRect(0, 0, width, height);
            graphics.dispose();
            return image;
        }
        ByteBuffer pixels = MemoryUtil.memAlloc(width * height * 4);
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, color.method_68426(device.method_68401(), depth));
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            // GL rows run bottom to top.
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int at = ((height - 1 - row) * width + column) * 4;
                    image.setRGB(column, row, 0xFF000000 | (pixels.get(at) & 0xFF) << 16
                            | (pixels.get(at + 1) & 0xFF) << 8 | pixels.get(at + 2) & 0xFF);
                }
            }
        } finally {
            MemoryUtil.memFree(pixels);
        }
        return image;
    }

    void close() {
        if (window == 0L) return;
        GLFW.glfwMakeContextCurrent(0L);
        GL.setCapabilities(null);
        synchronized (GLFW.class) {
            GLFW.glfwDestroyWindow(window);
        }
    }

    /** What WorldRenderEvents.LAST hands its listeners. */
    private record Context(class_4184 camera, Matrix4f projectionMatrix, Matrix4f positionMatrix,
                           class_4587 matrixStack) implements WorldRenderContext {
    }
}
