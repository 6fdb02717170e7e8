// Stand-in for Minecraft's MessageType (intermediary class_2556): only its Parameters.
package net.minecraft;

public final class class_2556 {
    private class_2556() {
    }

    /** MessageType.Parameters: the sender's name as shown in chat. */
    public record class_7602(class_2561 name) {
    }
}
