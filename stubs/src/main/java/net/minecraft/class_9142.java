// Stand-in for Minecraft's ValueFirstEncoder (intermediary class_9142).
package net.minecraft;

@FunctionalInterface
public interface class_9142<B, V> {
    void encode(V value, B buffer);
}
