// Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157): nothing the mod reads.
package net.minecraft;

public interface class_7157 {
}
