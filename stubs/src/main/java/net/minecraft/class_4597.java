// Stand-in for Minecraft's VertexConsumerProvider (intermediary class_4597). Nothing in the stand-in
// world is drawn through it (entity models and world text stay plain), so draw() has nothing to flush.
package net.minecraft;

public interface class_4597 {
    /** VertexConsumerProvider.Immediate. */
    class class_4598 implements class_4597 {
        /** draw(): flushes the buffered layers. */
        public void method_22993() {
        }
    }
}
