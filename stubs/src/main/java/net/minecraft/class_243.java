// Stand-in for Minecraft's Vec3d (intermediary class_243): an immutable 3D vector of doubles.
package net.minecraft;

/**
 * Unlike the game's Vec3d, this class defines no equals or hashCode, so two vectors with equal
 * coordinates compare unequal and hash apart.
 */
public class class_243 {
    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** fromPolar(pitch, yaw): the unit look vector of a rotation in degrees, as the game defines it. */
    public static class_243 method_1030(float pitch, float yaw) {
        // This uses exact double trigonometry, while the game computes fromPolar in float through
        // its sine lookup table, so the results can differ slightly.
        double yawRadians = -Math.toRadians(yaw) - Math.PI;
        double pitchRadians = -Math.toRadians(pitch);
        double cosPitch = -Math.cos(pitchRadians);
        return new class_243(Math.sin(yawRadians) * cosPitch, Math.sin(pitchRadians), Math.cos(yawRadians) * cosPitch);
    }

    /** add(Vec3d). */
    public class_243 method_1019(class_243 other) {
        return new class_243(field_1352 + other.field_1352, field_1351 + other.field_1351, field_1350 + other.field_1350);
    }

    /** subtract(Vec3d). */
    public class_243 method_1020(class_243 other) {
        return new class_243(field_1352 - other.field_1352, field_1351 - other.field_1351, field_1350 - other.field_1350);
    }

    /** multiply(double). */
    public class_243 method_1021(double factor) {
        return new class_243(field_1352 * factor, field_1351 * factor, field_1350 * factor);
    }

    /** dotProduct(Vec3d). */
    public double method_1026(class_243 other) {
        return field_1352 * other.field_1352 + field_1351 * other.field_1351 + field_1350 * other.field_1350;
    }

    /** crossProduct(Vec3d). */
    public class_243 method_1036(class_243 other) {
        return new class_243(field_1351 * other.field_1350 - field_1350 * other.field_1351,
                field_1350 * other.field_1352 - field_1352 * other.field_1350,
                field_1352 * other.field_1351 - field_1351 * other.field_1352);
    }

    /** normalize(): the zero vector for a vector shorter than 1e-5. */
    public class_243 method_1029() {
        double length = Math.sqrt(method_1027());
        return length < 1.0E-5 ? field_1353 : new class_243(field_1352 / length, field_1351 / length, field_1350 / length);
    }

    /** lengthSquared(). */
    public double method_1027() {
        return method_1026(this);
    }

    /** squaredDistanceTo(Vec3d). */
    public double method_1025(class_243 other) {
        return method_1020(other).method_1027();
    }

    /** distanceTo(Vec3d). */
    public double method_1022(class_243 other) {
        return Math.sqrt(method_1025(other));
    }

    @Override
    public String toString() {
        return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")";
    }
}
