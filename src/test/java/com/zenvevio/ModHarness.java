/*
 * Starts the mod through Launcher.start and lets tests observe it: the config folder it reads and
 * saves, all standard output and error, the texts the open screen draws and widgets by label, plus
 * a bounded wait that ticks the client. Each start makes a fresh config folder and repoints
 * configDir at it, while OUTPUT is never cleared, so output() searches everything printed since
 * the first start in this JVM.
 */
package com.zenvevio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import net.minecraft.class_339;

/**
 * Starts the mod in the stand-in host as the example launcher does, with its config folder in a
 * temporary directory and cloudBaseUrl on the test cape server, and records what it prints.
 */
final class ModHarness {
    static final int PORT = Integer.getInteger("test.capeServerPort", 18790);
    /**
     * Writes and reads both synchronize on this buffer because the cape server's HttpServer
     * handlers print from their own thread while tests read on the test thread.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    static Path configDir;

    private ModHarness() {
    }

    /** Later properties override earlier ones, so a test may replace cloudBaseUrl. */
    static Launcher start(String... properties) throws Exception {
        return start(true, properties);
    }

    /** modOnServer false joins a server without the mod. */
    static Launcher start(boolean modOnServer, String... properties) throws Exception {
        // A new temporary directory per start, so no properties or cape files from an earlier test
        // class are seen.
        configDir = Files.createDirectories(Files.createTempDirectory("adaptivecapes").resolve("config"));
        List<String> lines = new ArrayList<>(List.of("cloudBaseUrl=http://127.0.0.1:" + PORT + "/api/v1"));
        lines.addAll(List.of(properties));
        Files.write(configDir.resolve("adaptivecapes.properties"), lines);
        // Set before Launcher.start, which takes its config folder from
        // FabricLoader.getConfigDir(); Launcher.main sets the same property from an argument.
        System.setProperty("fabric.configDir", configDir.toString());
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        return Launcher.start("Player", modOnServer);
    }

    static String output() {
        synchronized (OUTPUT) {
            return OUTPUT.toString(StandardCharsets.UTF_8);
        }
    }

    static Properties savedConfig() throws Exception {
        Properties properties = new Properties();
        try (var input = Files.newInputStream(configDir.resolve("adaptivecapes.properties"))) {
            properties.load(input);
        }
        return properties;
    }

    /** The texts the current screen draws. */
    static String screenText(Launcher launcher) {
        return launcher.render(new BufferedImage(launcher.client().width(), launcher.client().height(), BufferedImage.TYPE_INT_ARGB));
    }

    static class_339 widget(Launcher launcher, String label) {
        return launcher.client().field_1755.widgets().stream()
                .filter(widget -> widget.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    /** Ticks (for at most ten seconds) until the condition holds. */
    static void until(Launcher launcher, BooleanSupplier condition) {
        // 200 ticks of 50 ms make the ten seconds; the condition is tested before each tick, so a
        // condition that already holds costs no tick.
        for (int tick = 0; tick < 200 && !condition.getAsBoolean(); tick++) {
            launcher.tick();
        }
        assertTrue(condition.getAsBoolean(), "condition not reached");
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int value) {
                original.write(value);
                synchronized (OUTPUT) {
                    OUTPUT.write(value);
                }
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                // Without this override OutputStream would forward an array one byte at a time
                // through write(int).
                original.write(bytes, offset, length);
                synchronized (OUTPUT) {
                    OUTPUT.write(bytes, offset, length);
                }
            }
        }, true, StandardCharsets.UTF_8);
    }
}
