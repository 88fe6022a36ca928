// Stand-in host: the connection between the client and the in-process (integrated) server.
// Payloads pass through their registered codec (encoded into a class_9129 buffer and decoded
// again); canSend is true only where the other side registered a receiver for the id. Other
// players have the mod; what is sent to them prints one line.
package host;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class Network {
    private static volatile boolean connected;
    private static volatile boolean serverHasMod = true;
    private static MinecraftServer server;
    private static class_3222 localPlayer;

    private Network() {
    }

    static void connect(MinecraftServer integratedServer, class_3222 player, boolean modOnServer) {
        server = integratedServer;
        localPlayer = player;
        serverHasMod = modOnServer;
        connected = true;
    }

    static void disconnect() {
        connected = false;
    }

    public static boolean serverCanReceive(class_2960 id) {
        if (!connected) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        return serverHasMod && ServerPlayNetworking.receiver(id) != null;
    }

    public static boolean clientCanReceive(class_3222 player, class_2960 id) {
        if (player == localPlayer) {
            return connected && ClientPlayNetworking.receiver(id) != null;
        }
        return server.method_3760().method_14571().contains(player);
    }

    public static void toServer(class_8710 payload) {
        if (!serverCanReceive(payload.method_56479().id())) {
            throw new IllegalStateException("The server cannot receive " + payload.method_56479().id());
        }
        deliverFrom(localPlayer, payload);
    }

    /** Delivers a payload to the server's receiver as sent by the given player. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliverFrom(class_3222 player, class_8710 payload) {
        class_8710 decoded = PayloadTypeRegistry.playC2S().roundTrip(payload);
        ServerPlayNetworking.PlayPayloadHandler handler = ServerPlayNetworking.receiver(decoded.method_56479().id());
        if (handler == null || !serverHasMod) {
            return;
        }
        handler.receive(decoded, new ServerPlayNetworking.Context() {
            @Override
            public MinecraftServer server() {
                return server;
            }

            @Override
            public class_3222 player() {
                return player;
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void toClient(class_3222 player, class_8710 payload) {
        class_8710 decoded = PayloadTypeRegistry.playS2C().roundTrip(payload);
        if (player != localPlayer) {
            System.out.println("[net] " + decoded.method_56479().id() + " -> " + player.method_7334().name());
            return;
        }
        ClientPlayNetworking.PlayPayloadHandler handler = ClientPlayNetworking.receiver(decoded.method_56479().id());
        if (handler == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        client.execute(() -> handler.receive(decoded, () -> client));
    }
}
