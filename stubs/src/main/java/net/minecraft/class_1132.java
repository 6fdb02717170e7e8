// Stand-in for Minecraft's IntegratedServer (intermediary class_1132): the singleplayer world's save.
package net.minecraft;

public record class_1132(class_5219 saveProperties) {
    /** getSaveProperties(). */
    public class_5219 method_27728() {
        return saveProperties;
    }
}
