// Stand-in for Fabric Loader's ClientModInitializer (the host is not available here).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
