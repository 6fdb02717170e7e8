// Stand-in for Brigadier: Message, a piece of text a command error carries (Minecraft's Text implements it).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
