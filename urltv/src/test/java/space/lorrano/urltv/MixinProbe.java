package space.lorrano.urltv;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import space.lorrano.urltv.mixin.EntityRenderDispatcherAccessor;

/** Reads the mod's state inside a running client for MixinHooksTest (called through TestClient.call). */
final class MixinProbe {
    private MixinProbe() {
    }

    static boolean placing() {
        return UrlTvClient.manager().gazePlacementActive();
    }

    static double placementDistance() {
        return UrlTvClient.manager().gazePlacementDistance();
    }

    /** Centre and rotation of a TV, as text to compare. */
    static String pose(String id) {
        TvDefinition tv = UrlTvClient.manager().find(id).orElseThrow();
        return String.format(Locale.ROOT, "%.3f %.3f %.3f %.1f %.1f %.1f",
                tv.centerX, tv.centerY, tv.centerZ, tv.yaw(), tv.pitch(), tv.roll());
    }

    static boolean crosshairDrawn() {
        return class_310.method_1551().field_1705.crosshairDrawn;
    }

    static void hideCrosshairOverTv(boolean enabled) {
        UrlTvClient.manager().setHideCrosshairOverTvEnabled(enabled);
    }

    static long playbackTime(String id) {
        return UrlTvClient.manager().playbackTime(UrlTvClient.manager().find(id).orElseThrow());
    }

    /** The frames a TV's player has pushed to its Java Sound engine, and those the engine wrote to its line. */
    static long[] audioFrames(String id) throws ReflectiveOperationException {
        TvManager manager = UrlTvClient.manager();
        Method key = TvManager.class.getDeclaredMethod("key", TvDefinition.class);
        key.setAccessible(true);
        Object runtime = ((Map<?, ?>) read(manager, "players")).get(key.invoke(manager, manager.find(id).orElseThrow()));
        Object player = read(runtime, "player");
        return new long[] {(Long) read(read(player, "session"), "pushedFrames"), (Long) read(read(player, "sfx"), "framesWritten")};
    }

    private static Object read(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The dispatcher's shadow flag after the game set it, as TvRenderer reads it. */
    static boolean shadowsThroughAccessor(boolean renderShadows) {
        class_898 dispatcher = class_310.method_1551().method_1561();
        dispatcher.method_3948(renderShadows);
        return ((EntityRenderDispatcherAccessor) dispatcher).urltv$getRenderShadows();
    }

    /** One world render call with a view translated by x; returns where the captured matrices put the origin. */
    static float capturedOriginX(float x) {
        class_310 client = class_310.method_1551();
        client.field_1769.method_22710(null, client.method_61966(), false, client.gameRenderer().method_19418(),
                new Matrix4f().translation(x, 0, 0),
                new Matrix4f().scaling(2.0f), new Matrix4f(), null, new Vector4f(), false);
        return WorldRenderMatrices.viewProjection().transform(new Vector4f(0, 0, 0, 1)).x;
    }
}
