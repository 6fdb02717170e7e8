/*
 * Maps a fixed set of ten reaction emoji to PNG files under the simpletv assets and serves, per
 * emoji, a class_2960, a Korean or English label and a lazily created OpenGL texture. RESOURCES is
 * the single source for every lookup; EMOJIS exposes its keys in insertion order and TEXTURES
 * caches one texture name per emoji once texture() has tried a load. A load decodes the PNG with
 * STB into RGBA pixels and uploads it while the caller's pixel-unpack state is saved and restored.
 * close() deletes every uploaded texture and empties the cache, so a later texture() call loads
 * again.
 */
package space.lorrano.urltv;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

@Environment(EnvType.CLIENT)
final class TvReactionTextures {
    private static final Map<String, String> RESOURCES = resources();
    /**
     * RESOURCES is a LinkedHashMap, so this list keeps the order in which resources() inserts the
     * emoji.
     */
    private static final List<String> EMOJIS = List.copyOf(RESOURCES.keySet());
    /**
     * Holds a GL texture name per emoji, or -1 for a load that failed; keys appear only after
     * texture() has run for that emoji.
     */
    private static final Map<String, Integer> TEXTURES = new ConcurrentHashMap<>();

    private TvReactionTextures() {
    }

    static List<String> emojis() {
        return EMOJIS;
    }

    /**
     * Trims before the lookup, so "👍 " counts as supported; null is not.
     */
    static boolean supports(String emoji) {
        return emoji != null && RESOURCES.containsKey(emoji.trim());
    }

    /**
     * Returns null for null or unknown emoji; otherwise strips the "/assets/simpletv/" prefix, so
     * "👍" gives namespace "simpletv" and path "textures/reactions/thumbs_up.png".
     */
    static class_2960 identifier(String emoji) {
        String resource = RESOURCES.get(emoji == null ? null : emoji.trim());
        if (resource == null) {
            return null;
        }
        return class_2960.method_60655("simpletv", resource.substring("/assets/simpletv/".length()));
    }

    /**
     * Picks the Korean or English text through TvI18n.text; any emoji outside the ten gets the
     * generic "Reaction" label.
     */
    static String label(String emoji) {
        return switch (emoji) {
            case "👍" -> TvI18n.text("좋아요", "Thumbs up");
            case "❤" -> TvI18n.text("하트", "Heart");
            case "😂" -> TvI18n.text("웃음", "Laugh");
            case "😮" -> TvI18n.text("놀람", "Surprised");
            case "👏" -> TvI18n.text("박수", "Clap");
            case "💀" -> TvI18n.text("해골", "Skull");
            case "❓" -> TvI18n.text("물음표", "Question");
            case "🖕" -> TvI18n.text("가운데 손가락", "Middle finger");
            case "🦉" -> TvI18n.text("부엉이", "Owl");
            case "🔥" -> TvI18n.text("불꽃", "Fire");
            default -> TvI18n.text("반응", "Reaction");
        };
    }

    /**
     * Unlike supports() and identifier(), this looks the key up untrimmed. Unknown emoji and a
     * cached failure (-1, turned into 0 by Math.max) both come back as 0, so callers can treat 0
     * as "nothing to draw"; only the first call per emoji loads.
     */
    static int texture(String emoji) {
        String resource = RESOURCES.get(emoji);
        if (resource == null) {
            return 0;
        }
        final Integer existing = TEXTURES.get(emoji);
        if (existing != null) {
            return Math.max(0, existing);
        }
        final int loaded = load(resource);
        // A failed load is cached as -1 so it is not retried every frame.
        TEXTURES.put(emoji, loaded == 0 ? -1 : loaded);
        return loaded;
    }

    /**
     * Only positive names are deleted, which skips the -1 failure markers; clearing makes each
     * emoji load again on its next texture() call.
     */
    static void close() {
        for (final int texture : TEXTURES.values()) {
            if (texture > 0) {
                GL11.glDeleteTextures(texture);
            }
        }
        TEXTURES.clear();
    }

    /**
     * Returns a new texture name, or 0 when the resource is missing, STB cannot decode it or any
     * exception is thrown; texture() stores that 0 as -1.
     */
    private static int load(String resource) {
        try (final InputStream input = TvReactionTextures.class.getResourceAsStream(resource)) {
            if (input == null) {
                return 0;
            }

            final byte[] bytes = input.readAllBytes();
            // STB reads from a native ByteBuffer, so the heap bytes are copied into memory from
            // memAlloc, which the outer finally releases with memFree.
            final ByteBuffer encoded = MemoryUtil.memAlloc(bytes.length);
            // flip sets position 0 and limit bytes.length, so STB sees exactly the file's bytes.
            encoded.put(bytes).flip();
            try {
                try (final MemoryStack stack = MemoryStack.stackPush()) {
                    final IntBuffer width = stack.mallocInt(1);
                    final IntBuffer height = stack.mallocInt(1);
                    final IntBuffer channels = stack.mallocInt(1);
                    // Requesting 4 channels makes STB return RGBA pixels whatever the PNG stores,
                    // matching the GL_RGBA upload below; channels receives the file's own count.
                    final ByteBuffer pixels = STBImage.stbi_load_from_memory(
                            encoded, width, height, channels, 4
                    );
                    if (pixels == null) {
                        return 0;
                    }
                    try {
                        final int texture = GL11.glGenTextures();
                        // Save the current unpack state so it can be restored after the upload.
                        final int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
                        final int unpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
                        final int unpackRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
                        final int unpackSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
                        final int unpackSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
                        final int unpackImageHeight = GL11.glGetInteger(GL12.GL_UNPACK_IMAGE_HEIGHT);
                        final int unpackSkipImages = GL11.glGetInteger(GL12.GL_UNPACK_SKIP_IMAGES);
                        var uploaded = false;
                        try {
                            // With no unpack buffer bound, the pixels argument is read as client
                            // memory rather than as an offset into a buffer.
                            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                            // Alignment 1 and zero row length and skips make GL read the pixels
                            // tightly packed from their start, with each row exactly width pixels
                            // long.
                            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
                            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
                            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
                            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                            GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, 0);
                            GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, 0);
                            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
                            // Linear filtering without mipmaps and edge clamping; only level 0 is
                            // uploaded.
                            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                            GL11.glTexImage2D(
                                    GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width.get(0), height.get(0),
                                    0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels
                            );
                            // Set only once glTexImage2D has returned, so the finally block
                            // deletes the texture name when anything before this throws.
                            uploaded = true;
                            return texture;
                        } finally {
                            // Runs on success and failure alike, putting back every unpack setting
                            // and the buffer binding read above.
                            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, unpackAlignment);
                            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, unpackRowLength);
                            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, unpackSkipRows);
                            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, unpackSkipPixels);
                            GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, unpackImageHeight);
                            GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, unpackSkipImages);
                            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
                            if (!uploaded && texture > 0) {
                                GL11.glDeleteTextures(texture);
                            }
                        }
                    } finally {
                        // GL has copied the pixels by now, so STB's decoded buffer is freed
                        // whether or not the upload worked.
                        STBImage.stbi_image_free(pixels);
                    }
                }
            } finally {
                MemoryUtil.memFree(encoded);
            }
        } catch (Exception ignored) {
            // Any failure, including an unreadable stream, ends as 0 instead of propagating.
            return 0;
        }
    }

    private static Map<String, String> resources() {
        final LinkedHashMap<String, String> resources = new LinkedHashMap<>();
        resources.put("👍", "/assets/simpletv/textures/reactions/thumbs_up.png");
        resources.put("❤", "/assets/simpletv/textures/reactions/heart.png");
        resources.put("😂", "/assets/simpletv/textures/reactions/laugh.png");
        resources.put("😮", "/assets/simpletv/textures/reactions/surprise.png");
        resources.put("👏", "/assets/simpletv/textures/reactions/clap.png");
        resources.put("💀", "/assets/simpletv/textures/reactions/skull.png");
        resources.put("❓", "/assets/simpletv/textures/reactions/question.png");
        resources.put("🖕", "/assets/simpletv/textures/reactions/middle_finger.png");
        resources.put("🦉", "/assets/simpletv/textures/reactions/owl.png");
        resources.put("🔥", "/assets/simpletv/textures/reactions/fire.png");
        return resources;
    }
}
