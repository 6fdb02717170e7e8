// Stand-in for Minecraft's GameOptions (intermediary class_315): sound volumes and the camera perspective.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_315 {
    private final Map<class_3419, Float> volumes = new EnumMap<>(class_3419.class);
    private class_5498 perspective = class_5498.field_26664;

    /** getSoundVolume(category), 0..1 (1 unless set). */
    public float method_71978(class_3419 category) {
        return volumes.getOrDefault(category, 1.0f);
    }

    public void setSoundVolume(class_3419 category, float volume) {
        volumes.put(category, volume);
    }

    /** getPerspective(). */
    public class_5498 method_31044() {
        return perspective;
    }
}
