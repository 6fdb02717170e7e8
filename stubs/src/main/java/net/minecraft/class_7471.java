// Stand-in for Minecraft's SignedMessage (intermediary class_7471): the sender and the plain content.
package net.minecraft;

import java.util.UUID;

public record class_7471(UUID sender, String content) {
}
