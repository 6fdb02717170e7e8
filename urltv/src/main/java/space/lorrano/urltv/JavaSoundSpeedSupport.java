/*
 * Checks by reflection that WaterMedia's JSEngine has the exact method signatures and field types
 * the speed-control path depends on. The outcome is kept in a volatile flag that other threads
 * read through ready(). verify() sets the flag to the check's result and disable() clears it, so
 * ready() is false until a successful verify().
 */
package space.lorrano.urltv;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class JavaSoundSpeedSupport {
    private static volatile boolean ready;

    private JavaSoundSpeedSupport() {
    }

    public static boolean ready() {
        return ready;
    }

    static void disable() {
        ready = false;
    }

    static boolean verify() {
        boolean verified;
        try {
            ClassLoader loader = JavaSoundSpeedSupport.class.getClassLoader();
            // Passing false for initialize loads the classes without running their static
            // initializers.
            Class<?> engine = Class.forName("org.watermedia.api.player.JSEngine", false, loader);
            Class<?> sampleType = Class.forName("org.watermedia.api.util.SampleType", false, loader);
            // Each member must exist with exactly these parameter types. A missing one throws
            // NoSuchMethodException or NoSuchFieldException and lands in the catch, so any single
            // mismatch fails the whole check.
            verified = returns(engine.getDeclaredMethod("canSpeed"), boolean.class)
                    && returns(engine.getDeclaredMethod("speed", float.class), boolean.class)
                    && returns(engine.getDeclaredMethod("apply", sampleType, int.class, int.class), boolean.class)
                    && returns(engine.getDeclaredMethod("push", ByteBuffer.class), boolean.class)
                    && returns(engine.getDeclaredMethod("flush"), void.class)
                    && returns(engine.getDeclaredMethod("destroy"), void.class)
                    && returns(engine.getDeclaredMethod("pendingMs"), long.class)
                    && typed(engine.getDeclaredField("line"), SourceDataLine.class)
                    && typed(engine.getDeclaredField("framesWritten"), long.class)
                    && typed(engine.getDeclaredField("bytesPerFrame"), int.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            verified = false;
        }
        // A failed check also clears a flag that an earlier verify() had set.
        ready = verified;
        return verified;
    }

    private static boolean returns(java.lang.reflect.Method method, Class<?> type) {
        // The identity comparison needs the exact class, so a boxed type such as Boolean never
        // matches boolean.
        return method.getReturnType() == type;
    }

    private static boolean typed(java.lang.reflect.Field field, Class<?> type) {
        return field.getType() == type;
    }
}
