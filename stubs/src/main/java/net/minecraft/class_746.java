// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the local player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    private final class_310 client;
    /** How often the right-click action reached the game (the stand-in's use has no other effect). */
    public int itemUses;

    public class_746(class_310 client, GameProfile profile) {
        super(profile);
        this.client = client;
    }

    /** A chat line, or the action bar, as the game's player does through the HUD. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) client.field_1705.method_1758(message, false);
        else client.field_1705.method_1743().method_1812(message);
    }
}
