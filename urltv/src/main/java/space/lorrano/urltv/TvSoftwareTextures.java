/*
 * Turns video frames from SoftwareVideoFrames sources into textures registered with Minecraft's
 * texture manager, and also provides a 1x1 white texture made on first request. Each render,
 * frame() finds or creates the per-source entry and lets the source hand over new pixels through
 * upload. retain() releases textures for sources left out of the shown set, and close() releases
 * all of them, including the white texture.
 */
package space.lorrano.urltv;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

final class TvSoftwareTextures {
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("url_tv", "tv_frames/white");
    /**
     * Keyed by identity, so two distinct sources that compare equal still get separate textures.
     */
    private final Map<SoftwareVideoFrames, Entry> entries = new IdentityHashMap<>();
    private boolean whiteRegistered;
    /**
     * Only ever incremented, so a texture replaced after a size change never shares its identifier
     * with the old one.
     */
    private int nextId;

    Identifier white() {
        if (!whiteRegistered) {
            NativeImage pixel = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
            pixel.setPixelABGR(0, 0, 0xFFFFFFFF);
            Minecraft.getInstance().getTextureManager().register(WHITE, new DynamicTexture(() -> "SimpleTV white", pixel));
            whiteRegistered = true;
        }
        return WHITE;
    }

    Identifier frame(SoftwareVideoFrames frames) {
        Entry entry = entries.computeIfAbsent(frames, ignored -> new Entry());
        // The entry's last version goes to latest and its result is stored back; pixels are copied
        // only when latest invokes the upload callback.
        entry.version = frames.latest(entry.version, (pixels, width, height) -> upload(entry, pixels, width, height));
        // Gives null until a first upload has created a texture.
        return entry.texture == null ? null : entry.id;
    }

    void retain(Set<SoftwareVideoFrames> shown) {
        Iterator<Map.Entry<SoftwareVideoFrames, Entry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SoftwareVideoFrames, Entry> entry = iterator.next();
            if (!shown.contains(entry.getKey())) {
                release(entry.getValue());
                iterator.remove();
            }
        }
    }

    void close() {
        entries.values().forEach(TvSoftwareTextures::release);
        entries.clear();
        if (whiteRegistered) {
            Minecraft.getInstance().getTextureManager().release(WHITE);
            whiteRegistered = false;
        }
    }

    private void upload(Entry entry, int[] pixels, int width, int height) {
        // Also runs on a size change, for example 640x360 to 1280x720, because a NativeImage keeps
        // its dimensions; the old texture is released and the new one registered as video_N+1.
        if (entry.texture == null || entry.width != width || entry.height != height) {
            release(entry);
            entry.id = Identifier.fromNamespaceAndPath("url_tv", "tv_frames/video_" + nextId++);
            entry.texture = new VideoTexture("SimpleTV video " + entry.id.getPath(),
                    new NativeImage(NativeImage.Format.RGBA, width, height, false));
            entry.width = width;
            entry.height = height;
            Minecraft.getInstance().getTextureManager().register(entry.id, entry.texture);
        }
        NativeImage image = entry.texture.getPixels();
        // Writes width*height ints straight into the image's native memory, so pixels must hold at
        // least that many values.
        MemoryUtil.memIntBuffer(image.getPointer(), width * height).put(pixels, 0, width * height);
        entry.texture.upload();
    }

    private static void release(Entry entry) {
        if (entry.texture != null) {
            Minecraft.getInstance().getTextureManager().release(entry.id);
            // Clearing texture makes the next upload allocate a fresh texture and identifier.
            entry.texture = null;
        }
    }

    private static final class Entry {
        private Identifier id;
        private DynamicTexture texture;
        private int width;
        private int height;
        private long version = -1;
    }

    private static final class VideoTexture extends DynamicTexture {
        private VideoTexture(String label, NativeImage pixels) {
            super(() -> label, pixels);
            // Clamped, linearly filtered sampling smooths scaled frames and keeps edges from
            // wrapping.
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }
}
