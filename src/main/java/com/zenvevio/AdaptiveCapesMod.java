/*
 * Wires the client together at startup. It loads the config from Fabric's config directory and
 * builds one texture manager plus the sync and network services, which all share that config and
 * manager. It then hooks them into client ticks, shutdown, a key binding and chat commands. Each
 * end-of-tick event first handles the config key, then ticks the texture manager, cloud sync and
 * network handler in that order. The manager is kept in a static field so capeTextureManager() can
 * hand it to other code.
 */
package com.zenvevio;

import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.gui.CapeConfigScreen;
import com.zenvevio.network.CapeCloudSyncService;
import com.zenvevio.network.CapeNetworking;
import com.zenvevio.network.CapeSyncService;
import com.zenvevio.network.ClientCapeNetworkHandler;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * Composition root do cliente.
 * Inicializa serviços, registra listeners e delega responsabilidades.
 */
public final class AdaptiveCapesMod implements ClientModInitializer
{
    /**
     * Static so the capeTextureManager() accessor can return it; it stays null until
     * onInitializeClient has run.
     */
    private static CapeTextureManager capeTextureManager;

    private CapeConfig config;
    private ClientCapeNetworkHandler clientCapeNetworkHandler;
    private CapeSyncService capeSyncService;
    private CapeCloudSyncService capeCloudSyncService;
    /**
     * Assigned by registerKeyBinding, which runs before registerLifecycle, so the tick listener
     * never reads it unset.
     */
    private class_304 openConfigKey;

    @Override
    public void onInitializeClient()
    {
        final var configDirectory = FabricLoader.getInstance().getConfigDir();
        this.config = CapeConfig.load(configDirectory);

        CapeNetworking.registerPayloadTypes();

        // Created before the three services because each of them receives it in its constructor.
        capeTextureManager = new CapeTextureManager(AdaptiveCapes.LOGGER, config, configDirectory);
        capeTextureManager.initialize(class_310.method_1551());

        this.capeSyncService = new CapeSyncService(AdaptiveCapes.LOGGER, config, capeTextureManager);
        this.capeCloudSyncService = new CapeCloudSyncService(AdaptiveCapes.LOGGER, config, capeTextureManager);
        this.clientCapeNetworkHandler = new ClientCapeNetworkHandler(
            AdaptiveCapes.LOGGER,
            config,
            capeTextureManager,
            capeSyncService
        );

        registerKeyBinding();
        capeCloudSyncService.register();
        clientCapeNetworkHandler.register();
        registerLifecycle(configDirectory);
        registerCommands();

        AdaptiveCapes.LOGGER.info("[AdaptiveCapes] Inicializado.");
    }

    private void registerKeyBinding()
    {
        openConfigKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.adaptivecapes.open_config",
            class_3675.class_307.field_1668,
            298, // F9
            class_304.class_11900.field_62556
        ));
    }

    private void registerLifecycle(final Path configDirectory)
    {
        // The loop opens the screen once for each true result from method_1436, and only then do
        // the three services tick.
        ClientTickEvents.END_CLIENT_TICK.register(client ->
        {
            while (openConfigKey.method_1436()) openConfigScreen();

            capeTextureManager.tick(client);
            capeCloudSyncService.tick(client);
            clientCapeNetworkHandler.tick(client);
        });

        ClientLifecycleEvents.CLIENT_STOPPING.register(client ->
        {
            // The config is saved first, and close() runs last so the manager is still open while
            // it is flushed and while the local cape upload runs.
            config.save(configDirectory);
            capeTextureManager.flush(client);
            clientCapeNetworkHandler.uploadLocalCape();
            capeTextureManager.close();
        });
    }

    private void registerCommands()
    {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
        {
            // Both roots, /adaptivecapes and /capas, also accept a painel subcommand, and all four
            // forms just open the config screen.
            dispatcher.register(ClientCommandManager.literal("adaptivecapes")
                .executes(context -> openConfigScreen())
                .then(ClientCommandManager.literal("painel")
                    .executes(context -> openConfigScreen())));

            dispatcher.register(ClientCommandManager.literal("capas")
                .executes(context -> openConfigScreen())
                .then(ClientCommandManager.literal("painel")
                    .executes(context -> openConfigScreen())));
        });
    }

    private int openConfigScreen()
    {
        final var client = class_310.method_1551();
        client.method_1507(new CapeConfigScreen(
            client.field_1755,
            config,
            capeTextureManager,
            clientCapeNetworkHandler,
            capeCloudSyncService
        ));
        // Brigadier reads the returned 1 as one successful execution; the key loop in the tick
        // listener ignores it.
        return 1;
    }

    public static CapeTextureManager capeTextureManager()
    {
        return capeTextureManager;
    }

    public static void feedback(final String message)
    {
        final var client = class_310.method_1551();
        // When field_1724 is null the message is dropped without error; otherwise it gets the
        // [AdaptiveCapes] prefix and is passed on with false as the second argument.
        if (client.field_1724 != null)
            client.field_1724.method_7353(class_2561.method_43470("[AdaptiveCapes] " + message), false);
    }
}
