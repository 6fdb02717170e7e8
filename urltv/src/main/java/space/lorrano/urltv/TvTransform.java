/*
 * Computes a TV's right, up and normal axes by rotating the unit X, Y and Z vectors with its yaw,
 * pitch and roll in degrees, and returns them as class_243 vectors.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
record TvTransform(class_243 right, class_243 up, class_243 normal) {
    static TvTransform of(TvDefinition tv) {
        // JOML's rotationYXZ builds Ry·Rx·Rz, so roll is applied first, then pitch, then yaw. For
        // yaw 90 alone, right (1,0,0) becomes (0,0,-1) and normal (0,0,1) becomes (1,0,0).
        Quaternionf rotation = new Quaternionf().rotationYXZ(
                (float) Math.toRadians(tv.yaw()),
                (float) Math.toRadians(tv.pitch()),
                (float) Math.toRadians(tv.roll()));
        Vector3f right = rotation.transform(new Vector3f(1, 0, 0));
        Vector3f up = rotation.transform(new Vector3f(0, 1, 0));
        Vector3f normal = rotation.transform(new Vector3f(0, 0, 1));
        return new TvTransform(vector(right), vector(up), vector(normal));
    }

    private static class_243 vector(Vector3f value) {
        return new class_243(value.x, value.y, value.z);
    }
}
