// Stand-in for Minecraft's RegistryKey (intermediary class_5321): here, a dimension's key.
package net.minecraft;

public record class_5321<T>(class_2960 value) {
    /** getValue(). */
    public class_2960 method_29177() {
        return value;
    }
}
