// Stand-in for Minecraft's EntityRenderDispatcher (intermediary class_898). Players have no models
// here, so rendering an entity draws nothing; the shadow flag is kept as the game keeps it.
package net.minecraft;

public class class_898 {
    private boolean field_4681 = true;

    /** setRenderShadows(boolean). */
    public void method_3948(boolean renderShadows) {
        this.field_4681 = renderShadows;
    }

    /** getLight(entity, tickProgress): full brightness, the world has no light levels. */
    public int method_23839(class_1297 entity, float tickProgress) {
        return 0x00F000F0;
    }

    /** render(entity, x, y, z, tickProgress, matrices, consumers, light). */
    public <E extends class_1297> void method_62424(E entity, double x, double y, double z, float tickProgress,
                                                   class_4587 matrices, class_4597 consumers, int light) {
    }
}
