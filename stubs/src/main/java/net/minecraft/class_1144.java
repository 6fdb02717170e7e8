// Stand-in for Minecraft's SoundManager (intermediary class_1144): there is no sound device, sounds do nothing.
package net.minecraft;

public class class_1144 {
    /** play(SoundInstance). */
    public void method_4873(class_1113 sound) {
    }
}
