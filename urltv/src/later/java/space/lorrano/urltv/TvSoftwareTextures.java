/*
 * Keeps one GPU texture for each software video frame source, plus a shared 1x1 white texture, and
 * registers them with Minecraft's texture manager under url_tv identifiers. frame() is called for
 * a source to pull its newest pixels through the source's latest callback into that source's
 * texture. retain() drops the textures of sources that are no longer visible, and close() releases
 * everything. All state lives in this instance's map and counters.
 */
package space.lorrano.urltv;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

final class TvSoftwareTextures {
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath(UrlTvClient.MOD_ID, "tv_frames/white");
    /**
     * Keyed by identity, so two distinct source objects never share an entry even if they compare
     * equal.
     */
    private final Map<SoftwareVideoFrames, Entry> entries = new IdentityHashMap<>();
    private boolean whiteRegistered;
    /**
     * Only ever grows, so each new or resized texture gets a fresh video_N path; for example,
     * after video_3 is released on a resize, its replacement registers as video_4.
     */
    private int nextId;

    Identifier white() {
        if (!whiteRegistered) {
            NativeImage image = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
            image.setPixelABGR(0, 0, 0xFFFF_FFFF);
            Minecraft.getInstance().getTextureManager().register(WHITE, new DynamicTexture(() -> "SimpleTV white", image));
            whiteRegistered = true;
        }
        return WHITE;
    }

    Identifier frame(SoftwareVideoFrames source) {
        Entry entry = entries.computeIfAbsent(source, ignored -> new Entry());
        // The stored version is handed back to the source and replaced by whatever it returns; a
        // new entry starts at -1.
        entry.version = source.latest(entry.version, (pixels, width, height) -> upload(entry, pixels, width, height));
        // Returns null until the first upload has created a texture for this source.
        return entry.texture == null ? null : entry.id;
    }

    void retain(Set<SoftwareVideoFrames> visible) {
        Iterator<Map.Entry<SoftwareVideoFrames, Entry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SoftwareVideoFrames, Entry> item = iterator.next();
            if (!visible.contains(item.getKey())) {
                release(item.getValue());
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
        // A 1280x720 texture that receives a 640x360 frame is released and replaced with a new
        // registration; frames of the same size reuse the existing image.
        if (entry.texture == null || entry.width != width || entry.height != height) {
            release(entry);
            entry.id = Identifier.fromNamespaceAndPath(UrlTvClient.MOD_ID, "tv_frames/video_" + nextId++);
            NativeImage image = new NativeImage(NativeImage.Format.RGBA, width, height, false);
            entry.texture = new VideoTexture("SimpleTV video " + entry.id.getPath(), image);
            entry.width = width;
            entry.height = height;
            Minecraft.getInstance().getTextureManager().register(entry.id, entry.texture);
        }
        NativeImage image = entry.texture.getPixels();
        // Copies width*height ints straight into the image's native memory, so pixels must hold at
        // least that many; for 1280x720 that is 921,600 ints.
        MemoryUtil.memIntBuffer(image.getPointer(), width * height).put(pixels, 0, width * height);
        entry.texture.upload();
    }

    private static void release(Entry entry) {
        if (entry.texture != null) {
            Minecraft.getInstance().getTextureManager().release(entry.id);
            entry.texture = null;
        }
    }

    private static final class Entry {
        private Identifier id;
        private DynamicTexture texture;
        private int width;
        private int height;
        private long version = -1L;
    }

    private static final class VideoTexture extends DynamicTexture {
        private VideoTexture(String label, NativeImage image) {
            super(() -> label, image);
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }
}
