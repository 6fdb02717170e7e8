// Stand-in for Minecraft's ObjectAllocator (intermediary class_9922), passed to the world render.
package net.minecraft;

public interface class_9922 {
}
