// Stand-in for Minecraft's PlayerListEntry (intermediary class_640): one row of the server's tab list.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public record class_640(GameProfile profile) {
    /** getProfile(). */
    public GameProfile method_2966() {
        return profile;
    }
}
