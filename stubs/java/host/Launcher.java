// Example launcher of the stand-in host: does the host's part of starting the mod and no more.
// It runs the entrypoints that fabric.mod.json names (main, then client), joins a single-player
// world as a player on an in-process server, ticks the client at 20 Hz and reads lines from
// standard input on the client thread (see the README for the lines it takes).
//
// Usage: java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT host.Launcher [CONFIG_DIR] [PLAYER_NAME] [--vanilla-server]
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class Launcher {
    private static final long TICK_MILLIS = 50L;
    private static final int KEY_F9 = 298;

    private final class_310 client = class_310.method_1551();
    private final MinecraftServer server = new MinecraftServer();
    private final class_3218 serverWorld = new class_3218(server);
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final Map<String, class_3222> otherPlayers = new LinkedHashMap<>();
    private class_3222 localServerPlayer;
    private double mouseX;
    private double mouseY;
    private long nextTickAt = System.currentTimeMillis();
    private boolean stopped;

    public static void main(String[] args) throws Exception {
        String name = "Player";
        boolean vanillaServer = false;
        for (String arg : args) {
            if (arg.equals("--vanilla-server")) {
                vanillaServer = true;
            } else if (System.getProperty("fabric.configDir") == null) {
                System.setProperty("fabric.configDir", arg);
            } else {
                name = arg;
            }
        }
        Launcher launcher = start(name, !vanillaServer);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = input.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (!launcher.stopped()) {
            String line = lines.poll(TICK_MILLIS, TimeUnit.MILLISECONDS);
            if (line != null) {
                launcher.command(line);
            }
            launcher.tick();
        }
        System.exit(0);
    }

    /** Starts the entrypoints and joins a single-player world as the named player. */
    public static Launcher start(String playerName, boolean modOnServer) throws Exception {
        Launcher launcher = new Launcher();
        Path configDir = FabricLoader.getInstance().getConfigDir();
        System.out.println("[host] config folder " + configDir);
        launcher.runEntrypoints();
        // Fabric passes a CommandRegistryAccess as the second argument; this stub passes null, so
        // a registration that reads it gets null.
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(listener -> listener.register(launcher.dispatcher, null));
        Path properties = configDir.resolve("adaptivecapes.properties");
        if (Files.exists(properties)) {
            Files.readAllLines(properties).stream().filter(line -> line.startsWith("cloudBaseUrl") || line.startsWith("syncBaseUrl"))
                    .forEach(line -> System.out.println("[host] " + line.replace("\\:", ":")));
        }
        launcher.joinWorld(playerName, modOnServer);
        return launcher;
    }

    private void runEntrypoints() throws Exception {
        String json = new String(Launcher.class.getResourceAsStream("/fabric.mod.json").readAllBytes(), StandardCharsets.UTF_8);
        JsonObject entrypoints = new Gson().fromJson(json, JsonObject.class).getAsJsonObject("entrypoints");
        for (String side : new String[]{"main", "client"}) {
            JsonArray classes = entrypoints.getAsJsonArray(side);
            for (int index = 0; classes != null && index < classes.size(); index++) {
                // Each entry is read as a plain class name and built with its no-argument
                // constructor; Fabric Loader also accepts object entries with an adapter and
                // value, and method or field references, which this stub does not handle.
                Object entrypoint = Class.forName(classes.get(index).getAsString()).getDeclaredConstructor().newInstance();
                if (side.equals("main")) {
                    ((ModInitializer) entrypoint).onInitialize();
                } else {
                    ((ClientModInitializer) entrypoint).onInitializeClient();
                }
            }
        }
    }

    private void joinWorld(String name, boolean modOnServer) {
        GameProfile profile = offlineProfile(name);
        client.field_1687 = new class_638();
        client.field_1724 = new class_746(profile);
        client.field_1687.method_18456().add(client.field_1724);
        client.setNetworkHandler(new class_634());
        client.method_1562().method_2880().add(new class_640(profile));
        localServerPlayer = new class_3222(serverWorld, profile);
        server.method_3760().method_14571().add(localServerPlayer);
        Network.connect(server, localServerPlayer, modOnServer);
        System.out.println("[host] joined a single-player world as " + name + " (" + profile.id() + ")");
        // Fabric passes a PacketSender to JOIN listeners; this stub passes null, here, on the next
        // line and in addPlayer.
        ServerPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onPlayReady(new class_3244(localServerPlayer), null, server));
        ClientPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onPlayReady(client.method_1562(), null, client));
    }

    public static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** One client tick: queued client work, server work, then the end-of-tick listeners. */
    public void tick() {
        // Unlike Minecraft, where the integrated server runs on its own thread, server tasks here
        // run on the client thread, before and after the end-of-tick listeners.
        client.runTasks();
        server.runTasks();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        server.runTasks();
        nextTickAt += TICK_MILLIS;
        long wait = nextTickAt - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        } else {
            nextTickAt = System.currentTimeMillis();
        }
    }

    public void ticks(int count) {
        for (int index = 0; index < count; index++) {
            tick();
        }
    }

    /** Runs one input line, then one tick. */
    public void command(String line) throws IOException {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        System.out.println("> " + trimmed);
        String[] words = trimmed.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        class_437 screen = client.field_1755;
        if (trimmed.startsWith("/")) {
            runCommand(trimmed.substring(1));
        } else switch (words[0]) {
            case "key" -> pressKey(rest);
            case "click" -> click(rest);
            case "drag" -> {
                String[] xy = rest.split("\\s+");
                double x = Double.parseDouble(xy[0]);
                double y = Double.parseDouble(xy[1]);
                if (screen != null) {
                    screen.method_25403(new class_11909(x, y, 0), x - mouseX, y - mouseY);
                }
                mouseX = x;
                mouseY = y;
            }
            case "scroll" -> {
                if (screen != null) {
                    screen.method_25401(mouseX, mouseY, 0.0D, Double.parseDouble(rest));
                }
            }
            case "type" -> {
                class_342 field = screen == null ? null : (class_342) screen.widgets().stream().filter(class_342.class::isInstance).findFirst().orElse(null);
                if (field == null) {
                    System.out.println("[host] no text field on this screen");
                } else {
                    field.method_1852(rest);
                }
            }
            case "size" -> {
                String[] size = rest.split("\\s+");
                client.resize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            }
            case "shot" -> shot(Path.of(rest));
            case "player" -> addPlayer(rest);
            case "leave" -> leave(rest);
            case "tick" -> ticks(Integer.parseInt(rest));
            case "quit" -> quit();
            default -> System.out.println("[host] unknown line: " + trimmed);
        }
        if (!stopped) {
            tick();
        }
    }

    private void runCommand(String command) {
        try {
            dispatcher.execute(command, () -> client);
        } catch (CommandSyntaxException exception) {
            client.field_1724.method_7353(class_2561.method_43470(exception.getMessage()), false);
        }
    }

    private void pressKey(String key) {
        if (key.equalsIgnoreCase("Escape")) {
            if (client.field_1755 != null) {
                // Closes the screen directly; Minecraft's own Escape handling first checks whether
                // the screen allows closing on Escape, which this stub skips.
                client.field_1755.method_25419();
            }
        } else if (key.equalsIgnoreCase("F9")) {
            KeyBindingHelper.bindings().stream().filter(binding -> binding.keyCode() == KEY_F9).forEach(class_304::press);
        } else {
            System.out.println("[host] unknown key " + key);
        }
    }

    private void click(String target) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("[host] no screen open");
            return;
        }
        String[] xy = target.split("\\s+");
        if (xy.length == 2 && xy[0].matches("-?\\d+") && xy[1].matches("-?\\d+")) {
            mouseX = Integer.parseInt(xy[0]);
            mouseY = Integer.parseInt(xy[1]);
        } else {
            class_339 widget = screen.widgets().stream()
                    .filter(candidate -> candidate.field_22764 && candidate.getMessage().getString().equals(target))
                    .findFirst().orElse(null);
            if (widget == null) {
                System.out.println("[host] no visible button labelled " + target);
                return;
            }
            mouseX = widget.getX() + widget.getWidth() / 2.0D;
            mouseY = widget.getY() + widget.getHeight() / 2.0D;
        }
        // Only a press is sent; a real click in Minecraft also delivers a mouse release, which
        // this stub never sends.
        screen.method_25402(new class_11909(mouseX, mouseY, 0), false);
    }

    /** Paints the current screen (or the plain world view) into a PNG. */
    public void shot(Path file) throws IOException {
        BufferedImage image = new BufferedImage(client.width(), client.height(), BufferedImage.TYPE_INT_ARGB);
        render(image);
        File output = file.toAbsolutePath().toFile();
        if (output.getParentFile() != null) {
            output.getParentFile().mkdirs();
        }
        ImageIO.write(image, "PNG", output);
        System.out.println("[host] saved " + output);
    }

    /** Paints the current screen into the image and returns the texts it drew, one per line. */
    public String render(BufferedImage image) {
        class_332 context = new class_332(image);
        context.method_25294(0, 0, client.width(), client.height(), 0xFF3B5B3B);
        if (client.field_1755 != null) {
            client.field_1755.method_25394(context, (int) mouseX, (int) mouseY, 0.0F);
        }
        return context.drawnText();
    }

    /** Another player, with the mod, joins the world and the tab list. */
    public class_3222 addPlayer(String name) {
        GameProfile profile = offlineProfile(name);
        if (client.field_1687 != null) {
            client.field_1687.method_18456().add(new class_742(profile));
            client.method_1562().method_2880().add(new class_640(profile));
        }
        class_3222 player = new class_3222(serverWorld, profile);
        otherPlayers.put(name, player);
        server.method_3760().method_14571().add(player);
        System.out.println("[host] " + name + " joined (" + profile.id() + ")");
        ServerPlayConnectionEvents.JOIN.listeners().forEach(listener -> listener.onPlayReady(new class_3244(player), null, server));
        return player;
    }

    /** With a name, that other player leaves; without one, the local player leaves the world. */
    private void leave(String name) {
        if (!name.isBlank()) {
            class_3222 player = otherPlayers.remove(name);
            if (player == null) {
                System.out.println("[host] no player " + name);
                return;
            }
            server.method_3760().method_14571().remove(player);
            if (client.field_1687 != null) {
                client.field_1687.method_18456().removeIf(entity -> entity.method_5667().equals(player.method_5667()));
                client.method_1562().method_2880().removeIf(entry -> entry.method_2966().id().equals(player.method_5667()));
            }
            System.out.println("[host] " + name + " left");
            ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onPlayDisconnect(new class_3244(player), server));
            return;
        }
        if (client.field_1724 == null) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onPlayDisconnect(client.method_1562(), client));
        ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(listener -> listener.onPlayDisconnect(new class_3244(localServerPlayer), server));
        server.method_3760().method_14571().remove(localServerPlayer);
        Network.disconnect();
        client.field_1724 = null;
        client.field_1687 = null;
        client.setNetworkHandler(null);
        System.out.println("[host] left the world");
    }

    /** Fires client stopping; the launcher then exits. */
    public void quit() {
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(listener -> listener.onClientStopping(client));
        stopped = true;
        System.out.println("[host] stopped");
    }

    public boolean stopped() {
        return stopped;
    }

    public class_310 client() {
        return client;
    }

    /** Host-side call: delivers a payload to the server as sent by the named other player. */
    public void deliverFrom(String name, class_8710 payload) {
        Network.deliverFrom(otherPlayers.get(name), payload);
        server.runTasks();
    }
}
