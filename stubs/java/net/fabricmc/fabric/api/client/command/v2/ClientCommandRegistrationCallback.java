// Stand-in for Fabric API's ClientCommandRegistrationCallback; the example launcher fires it once.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>();

    /** The second argument stands for the registry access, which the stand-in does not model. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
