/*
 * Defines three custom payload records and the codecs that write them to and read them from a
 * class_9129 buffer, each keyed by an ID in the adaptivecapes namespace. UploadCapePacket carries
 * a visibility flag and compressed PNG bytes, RequestCapePacket carries a player UUID, and
 * SyncCapePacket carries all three. Each reader consumes fields in the same order its writer
 * produced them, so reordering one side alone breaks decoding.
 */
package com.zenvevio.network;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class CapePackets {
    /**
     * 1024 * 1024 = 1048576; passed as the limit argument to method_10803 wherever compressed PNG
     * bytes are read back.
     */
    public static final int MAX_COMPRESSED_CAPE_BYTES = 1024 * 1024;

    private CapePackets() {
    }

    public record UploadCapePacket(boolean visible, byte[] compressedPng) implements class_8710 {
        public static final class_8710.class_9154<UploadCapePacket> ID = new class_8710.class_9154<>(class_2960.method_60655("adaptivecapes", "upload_cape"));
        /**
         * Writes the boolean before the byte array, and the reader mirrors that with readBoolean
         * followed by method_10803.
         */
        public static final class_9139<class_9129, UploadCapePacket> CODEC = class_9139.method_56437(
                (buffer, packet) -> {
                    buffer.method_52964(packet.visible());
                    buffer.method_10813(packet.compressedPng());
                },
                buffer -> new UploadCapePacket(buffer.readBoolean(), buffer.method_10803(MAX_COMPRESSED_CAPE_BYTES))
        );

        /**
         * Returns the static ID, the same key CapeNetworking pairs with this record's CODEC.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public record RequestCapePacket(UUID playerUuid) implements class_8710 {
        public static final class_8710.class_9154<RequestCapePacket> ID = new class_8710.class_9154<>(class_2960.method_60655("adaptivecapes", "request_cape"));
        /**
         * Only the UUID travels, written with method_10797 and read back with method_10790.
         */
        public static final class_9139<class_9129, RequestCapePacket> CODEC = class_9139.method_56437(
                (buffer, packet) -> buffer.method_10797(packet.playerUuid()),
                buffer -> new RequestCapePacket(buffer.method_10790())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public record SyncCapePacket(UUID playerUuid, boolean visible, byte[] compressedPng) implements class_8710 {
        public static final class_8710.class_9154<SyncCapePacket> ID = new class_8710.class_9154<>(class_2960.method_60655("adaptivecapes", "sync_cape"));
        /**
         * The field order is UUID, boolean, then bytes, which matches the constructor argument
         * order the reader uses.
         */
        public static final class_9139<class_9129, SyncCapePacket> CODEC = class_9139.method_56437(
                (buffer, packet) -> {
                    buffer.method_10797(packet.playerUuid());
                    buffer.method_52964(packet.visible());
                    buffer.method_10813(packet.compressedPng());
                },
                buffer -> new SyncCapePacket(buffer.method_10790(), buffer.readBoolean(), buffer.method_10803(MAX_COMPRESSED_CAPE_BYTES))
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
