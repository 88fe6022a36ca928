/*
 * Checks CapeConfig.load against a temporary directory. With no file, it writes
 * adaptivecapes.properties and returns the defaults. With bad entries, each key falls back to a
 * default, is clamped or is switched off, and the load still succeeds.
 */
package com.zenvevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvevio.config.CapeConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules by which the config file is read, which every job rests on. */
class CapeConfigTest {
    /**
     * JUnit makes a fresh empty directory for each test, so the first test really starts with no
     * config file.
     */
    @TempDir
    Path configDir;

    @Test
    void aMissingFileIsWrittenWithDefaults() {
        CapeConfig config = CapeConfig.load(configDir);

        assertTrue(Files.exists(configDir.resolve("adaptivecapes.properties")));
        assertEquals(CapeConfig.DEFAULT_CLOUD_BASE_URL, config.cloudBaseUrl());
        assertEquals(CapeConfig.SyncMode.LOCAL_ONLY, config.syncMode());
        assertTrue(config.hasCloudConfigured());
    }

    @Test
    void badValuesFallBackOrAreClamped() throws Exception {
        // Each line breaks a different rule: a poll interval of 5 that comes back as 20, a retry
        // count that is not a number and becomes 3, "yes" that is not read as true, an unknown
        // syncMode that gives SERVER_RELAY with syncEnabled=true, a blank elytraSplitMode and an
        // ftp relay address.
        Files.writeString(configDir.resolve("adaptivecapes.properties"), String.join("\n",
                "cloudPollIntervalSeconds=5", "cloudRetryAttempts=abc", "capeVisible=yes", "syncMode=bogus",
                "cloudBaseUrl=https://SEU-DOMINIO.example/api/v1", "elytraSplitMode= ", "syncEnabled=true",
                "syncBaseUrl=ftp://relay.example"));

        CapeConfig config = CapeConfig.load(configDir);

        assertEquals(20, config.cloudPollIntervalSeconds());
        assertEquals(3, config.cloudRetryAttempts());
        assertFalse(config.capeVisible());
        assertEquals(CapeConfig.SyncMode.SERVER_RELAY, config.syncMode());
        assertEquals(CapeConfig.DEFAULT_CLOUD_BASE_URL, config.cloudBaseUrl());
        assertEquals("center", config.elytraSplitMode());
        assertFalse(config.hasHttpRelayConfigured());
    }
}
