/*
 * Keeps one client-wide combined matrix, which capture writes and viewProjection reads back.
 */
package space.lorrano.urltv;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

@Environment(EnvType.CLIENT)
public final class WorldRenderMatrices {
    private static Matrix4f viewProjection;

    private WorldRenderMatrices() {
    }

    public static void capture(Matrix4fc viewMatrix, Matrix4fc projectionMatrix) {
        // Projection is on the left, so the view matrix applies to points first; the arguments
        // themselves are not modified.
        viewProjection = new Matrix4f(projectionMatrix).mul(viewMatrix);
    }

    static Matrix4f viewProjection() {
        // Returns null until the first capture; otherwise returns a copy, so callers cannot change
        // the stored matrix.
        return viewProjection == null ? null : new Matrix4f(viewProjection);
    }
}
