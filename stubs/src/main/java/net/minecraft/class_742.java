// Stand-in for Minecraft's AbstractClientPlayerEntity (intermediary class_742): a player the client sees.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    public class_742(GameProfile profile) {
        super(profile);
    }

    /** Other players' chat does not reach this client through them. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
    }
}
