package com.zenvevio;

import com.zenvevio.network.CapeNetworking;
import com.zenvevio.network.ServerCapeNetworkHandler;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entrypoint, run on both sides. Registers the payload types and the server relay.
 */
public final class AdaptiveCapes implements ModInitializer
{
    public static final Logger LOGGER = LoggerFactory.getLogger("AdaptiveCapes");

    @Override
    public void onInitialize()
    {
        CapeNetworking.registerPayloadTypes();
        new ServerCapeNetworkHandler(LOGGER).register();
    }
}
