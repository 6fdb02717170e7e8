// Stand-in for Minecraft's PlayerEntity (intermediary class_1657).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1297 {
    private final GameProfile profile;

    protected class_1657(GameProfile profile) {
        super(profile.name(), profile.id(), 1.62);
        this.profile = profile;
    }

    /** getGameProfile(). */
    public GameProfile method_7334() {
        return profile;
    }

    /** sendMessage(Text, overlay): a chat line, or the action bar when overlay is true. */
    public abstract void method_7353(class_2561 message, boolean overlay);
}
