// Stand-in for Minecraft's Camera (intermediary class_4184): first person at the player's eye.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private class_243 position = class_243.field_1353;
    private float yaw;
    private float pitch;
    private final Quaternionf rotation = new Quaternionf();

    /** update from the camera entity for this frame. */
    public void update(class_1297 entity, float tickProgress) {
        position = entity.method_5836(tickProgress);
        yaw = entity.method_36454();
        pitch = entity.method_36455();
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), (float) -Math.toRadians(pitch), 0.0f);
    }

    /** getPos(). */
    public class_243 method_19326() {
        return position;
    }

    /** getYaw(). */
    public float method_19330() {
        return yaw;
    }

    /** getPitch(). */
    public float method_19329() {
        return pitch;
    }

    /** getRotation(). */
    public Quaternionf method_23767() {
        return rotation;
    }
}
