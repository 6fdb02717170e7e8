// Stand-in for Minecraft's OpenGL BufferManager: nothing of it is used by the stand-in beyond its existence.
package net.minecraft;

public class class_10875 {
}
