// Stand-in for Fabric API's KeyBindingHelper: a registered binding joins the game's bindings.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        if (class_304.byId(binding.method_1431()) != binding) {
            throw new IllegalArgumentException("Key binding " + binding.method_1431() + " is already registered");
        }
        return binding;
    }
}
