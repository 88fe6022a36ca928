package com.zenvevio;

import host.CapeServer;
import host.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 11's other way in: on a server without the mod, the server relay falls back to the HTTP relay. */
class VanillaServerFallbackTest {
    private static CapeServer server;
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        server = new CapeServer(ModHarness.PORT);
        launcher = ModHarness.start(false, "cloudSyncEnabled=false", "syncMode=SERVER_RELAY",
                "syncBaseUrl=http://127.0.0.1:" + ModHarness.PORT);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void theCapeGoesToTheHttpRelayWhenTheServerLacksTheMod() {
        ModHarness.until(launcher, () -> server.stored("/capes/" + launcher.client().field_1724.method_5667()) != null);
    }
}
