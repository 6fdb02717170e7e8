// Stand-in for Minecraft's RegistryEntry (intermediary class_6880): a registered value.
package net.minecraft;

public interface class_6880<T> {
    /** value(). */
    T comp_349();
}
