// Stand-in for Fabric API's FabricClientCommandSource: where a client command reports back.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public interface FabricClientCommandSource {
    /** A chat line. */
    void sendFeedback(class_2561 message);

    /** A red chat line. */
    void sendError(class_2561 message);

    class_310 getClient();
}
