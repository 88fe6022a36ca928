// Stand-in for Fabric API's FabricClientCommandSource: the source type of client commands.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_310;

public interface FabricClientCommandSource {
    class_310 getClient();
}
