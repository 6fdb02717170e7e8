// Stand-in for Minecraft's GameOptions (intermediary class_315): sound volumes and the camera perspective.
package net.minecraft;

public class class_315 {
    /** getSoundVolume(category), 0..1: every category at full volume, as in fresh options. */
    public float method_71978(class_3419 category) {
        return 1.0f;
    }

    /** getPerspective(): the camera stays in first person. */
    public class_5498 method_31044() {
        return class_5498.field_26664;
    }
}
