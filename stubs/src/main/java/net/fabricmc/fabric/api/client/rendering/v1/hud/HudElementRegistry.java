// Stand-in for Fabric API's HudElementRegistry: elements added last draw after the game's HUD, in order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class HudElementRegistry {
    private static final Map<class_2960, HudElement> LAST = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(class_2960 id, HudElement element) {
        if (LAST.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " already exists");
    }

    /** The HUD's pass over the added elements (the game calls it while drawing the HUD). */
    public static void render(class_332 context, class_9779 tickCounter) {
        for (HudElement element : LAST.values()) element.render(context, tickCounter);
    }
}
