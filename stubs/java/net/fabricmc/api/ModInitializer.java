// Stand-in for Fabric Loader's ModInitializer (the host is not available here).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
