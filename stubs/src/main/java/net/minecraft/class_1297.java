// Stand-in for Minecraft's Entity (intermediary class_1297): position, rotation, name and UUID.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final String name;
    private final UUID uuid;
    private final double eyeHeight;
    private class_243 position = class_243.field_1353;
    private class_243 previousPosition = class_243.field_1353;
    private float yaw;
    private float pitch;

    protected class_1297(String name, UUID uuid, double eyeHeight) {
        this.name = name;
        this.uuid = uuid;
        this.eyeHeight = eyeHeight;
    }

    /** Moves the entity; the previous position is kept for interpolation. */
    public void setPosition(class_243 position) {
        this.previousPosition = this.position;
        this.position = position;
    }

    /** Turns the entity; pitch is clamped to ±90 as the game does. */
    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = Math.max(-90.0f, Math.min(90.0f, pitch));
    }

    /** getEntityPos(). */
    public class_243 method_73189() {
        return position;
    }

    /** getLerpedPos(tickProgress). */
    public class_243 method_30950(float tickProgress) {
        return previousPosition.method_1019(position.method_1020(previousPosition).method_1021(tickProgress));
    }

    /** getEyePos(). */
    public class_243 method_33571() {
        return position.method_1019(new class_243(0.0, eyeHeight, 0.0));
    }

    /** getCameraPosVec(tickProgress): the interpolated eye position. */
    public class_243 method_5836(float tickProgress) {
        return method_30950(tickProgress).method_1019(new class_243(0.0, eyeHeight, 0.0));
    }

    /** getRotationVec(tickProgress). */
    public class_243 method_5828(float tickProgress) {
        return class_243.method_1030(pitch, yaw);
    }

    /** getYaw(). */
    public float method_36454() {
        return yaw;
    }

    /** getPitch(). */
    public float method_36455() {
        return pitch;
    }

    /** getHorizontalFacing(). */
    public class_2350 method_5735() {
        return class_2350.method_10150(yaw);
    }

    /** getName(). */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** getUuidAsString(). */
    public String method_5845() {
        return uuid.toString();
    }

    /** isRemoved(): the players the client sees here are never removed. */
    public boolean method_31481() {
        return false;
    }
}
