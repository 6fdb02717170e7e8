/*
 * Turns a requested gain into WaterMedia volume. The gain is clamped to 0..3 and halved, and the
 * player's percentage volume is set with a cap of 100. When the halved gain is still above 1, the
 * player's private sound engine is reached by reflection and given the louder value. Both
 * reflection handles are looked up once when the class loads, and if either lookup failed only the
 * capped percentage applies.
 */
package space.lorrano.urltv;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.watermedia.api.player.MediaPlayer;
import org.watermedia.api.player.SFXEngine;

@Environment(EnvType.CLIENT)
final class AudioGainBridge {
    private static final float OUTPUT_HEADROOM = 0.5F;
    private static final Field SFX_FIELD = findSfxField();
    private static final Method SFX_VOLUME = findVolumeMethod();

    private AudioGainBridge() {
    }

    static void setGain(MediaPlayer player, float gain) {
        // For example, a gain of 3 gives 1.5 and a volume of 100, then the reflective step runs; a
        // gain of 1.5 gives 0.75 and a volume of 75, and the method returns early.
        float safeGain = Math.max(0F, Math.min(3F, gain)) * OUTPUT_HEADROOM;
        player.volume(Math.round(Math.min(1F, safeGain) * 100F));
        if (safeGain <= 1F || SFX_FIELD == null || SFX_VOLUME == null) {
            return;
        }
        try {
            Object engine = SFX_FIELD.get(player);
            // A missing engine, one of another type, or one already released is left alone, so
            // only the capped volume stays in effect.
            if (engine instanceof SFXEngine sfx && !sfx.released()) {
                SFX_VOLUME.invoke(sfx, safeGain);
            }
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException ignored) {
            // The normal WaterMedia volume range still applies if fallback access fails.
        }
    }

    private static Field findSfxField() {
        try {
            Field field = MediaPlayer.class.getDeclaredField("sfx");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Method findVolumeMethod() {
        try {
            Method method = SFXEngine.class.getDeclaredMethod("volume", float.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
