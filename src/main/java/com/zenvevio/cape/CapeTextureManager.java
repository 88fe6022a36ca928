/*
 * Keeps the local player's cape and the capes received for other players as dynamic textures, each
 * paired with an elytra texture derived from the same art. Local art comes from imported PNG, JPEG
 * or GIF files, a download, or the editable CapeData. It is held as 1:2 portrait art in
 * highResolutionArt and CapeData, and turned into cape and elytra images placed under fresh
 * identifiers through method_4616 on each change. Remote capes arrive as gzip payloads or raw
 * cloud PNG bytes and are size-limited, hash-checked and normalised (gzip payloads on the single
 * IO thread), then handed to the client thread and cached on disk with a JSON index. Callers
 * signal changes through markDirty, the import methods or the register methods, and must keep
 * calling tick, because texture rebuilds, GIF frame steps, file saves and index saves all wait for
 * a deadline that only tick or flush acts on.
 */
package com.zenvevio.cape;

import com.zenvevio.config.CapeConfig;
import com.zenvevio.network.CapePackets;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.slf4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CapeTextureManager {
    /**
     * Delay after a change before the texture is rebuilt; markDirty keeps the later of the current
     * deadline and now plus this delay.
     */
    private static final long TEXTURE_UPDATE_DEBOUNCE_MILLIS = 100L;
    /**
     * Delay before local files are written; each markDirty resets it to one second after the
     * latest change, so a burst of edits produces a single write.
     */
    private static final long SAVE_DEBOUNCE_MILLIS = 1000L;
    /**
     * 24 MiB (25,165,824 bytes) ceiling for local files; readValidatedLocalImportImage lowers it
     * further to the configured maxCapeSizeBytes when that is smaller.
     */
    private static final long MAX_LOCAL_PNG_BYTES = 24L * 1024L * 1024L;
    /**
     * 10 MiB (10,485,760 bytes) ceiling for received, cached and decompressed PNGs;
     * decompressLimited stops reading once the gunzipped total passes it.
     */
    private static final long MAX_DECOMPRESSED_PNG_BYTES = 10485760L;
    /**
     * Age limit in days that initialize passes to cleanupRemoteCache at startup.
     */
    private static final int DEFAULT_REMOTE_CACHE_DAYS = 30;
    /**
     * Largest width or height that isAcceptedDimensions lets through; readValidatedImage checks it
     * from the header before any pixels are decoded.
     */
    private static final int MAX_ACCEPTED_DIMENSION = 4096;
    /**
     * Each GIF frame's cape texture is built at this side length, whatever size the sync payloads
     * use.
     */
    private static final int ANIMATED_CAPE_TEXTURE_SIZE = 512;
    /**
     * Upper clamp for a single GIF frame's delay in gifFrameDelayMillis.
     */
    private static final long MAX_GIF_FRAME_DELAY_MILLIS = 1000L;
    /**
     * Elytra layout: a 64x32 image with a 20x20 face region at (22, 0) and 2-pixel edges;
     * generateElytraTextureFromCape draws the wings inside it and fillElytraEdges copies border
     * pixels outward.
     */
    private static final int ELYTRA_TEXTURE_WIDTH = 64;
    private static final int ELYTRA_TEXTURE_HEIGHT = 32;
    private static final int ELYTRA_UV_X = 22;
    private static final int ELYTRA_UV_Y = 0;
    private static final int ELYTRA_FACE_WIDTH = 20;
    private static final int ELYTRA_FACE_HEIGHT = 20;
    private static final int ELYTRA_EDGE_SIZE = 2;
    /**
     * Side lengths tried by localSyncPayload and localCloudPayload, largest first, so the first
     * size whose output fits the byte limit is the sharpest one that fits.
     */
    private static final int[] SYNC_TEXTURE_SIZES = {1024, 768, 512, 384};
    /**
     * Leading bytes that hasSignature compares to choose how a file is decoded; a file that starts
     * with none of them is not read.
     */
    private static final byte[] PNG_SIGNATURE = new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final byte[] JPEG_SIGNATURE = new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] GIF87_SIGNATURE = new byte[]{'G', 'I', 'F', '8', '7', 'a'};
    private static final byte[] GIF89_SIGNATURE = new byte[]{'G', 'I', 'F', '8', '9', 'a'};
    /**
     * One daemon thread runs the downloads, payload decodes and cache cleanup in submission order,
     * so these tasks never overlap one another and the thread does not keep the JVM alive at exit.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AdaptiveCapes-Cape-IO");
        thread.setDaemon(true);
        return thread;
    });

    private final Logger logger;
    private final CapeConfig config;
    /**
     * Low-resolution editable cape pixels; on each import and load they are filled from a resize
     * of the same art that becomes highResolutionArt.
     */
    private final CapeData capeData = new CapeData();
    private final Path capeDir;
    private final Path cacheDir;
    private final Path cacheIndexFile;
    private final Path exportDir;
    private final Path importFile;
    private final Gson gson = new Gson();
    /**
     * Texture identifier currently in use per player, the local one included; the presence of a
     * key is what hasVisibleCape and hasRemoteTexture test.
     */
    private final Map<UUID, class_2960> capeTextures = new ConcurrentHashMap<>();
    private final Map<UUID, class_2960> elytraTextures = new ConcurrentHashMap<>();
    /**
     * Texture objects owned for remote players; they are closed when replaced in registerTexture,
     * removed in removeTexture, or released in close.
     */
    private final Map<UUID, class_1043> nativeTextures = new ConcurrentHashMap<>();
    private final Map<UUID, class_1043> nativeElytraTextures = new ConcurrentHashMap<>();
    /**
     * Per-player show/hide flag; a missing entry counts as hidden in hasVisibleCape.
     */
    private final Map<UUID, Boolean> visibility = new ConcurrentHashMap<>();
    /**
     * Per-player counters that give each new registration of a remote cape or elytra a new
     * identifier path.
     */
    private final Map<UUID, Integer> textureVersions = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> elytraTextureVersions = new ConcurrentHashMap<>();
    /**
     * SHA-256 hex of the last PNG accepted or cached per player; remoteHash returns it and
     * registerCloudCape compares against it to skip reloading the same cape.
     */
    private final Map<UUID, String> remoteHashes = new ConcurrentHashMap<>();
    /**
     * Entries written to index.json; their lastSeen drives the age-based pruning in
     * cleanupOldCache.
     */
    private final Map<UUID, RemoteCapeMetadata> remoteMetadata = new ConcurrentHashMap<>();
    /**
     * Full-resolution portrait art of the local cape, or null when only CapeData holds the art,
     * such as after editor strokes or a reset; currentCapeArt falls back to CapeData in that case.
     */
    private BufferedImage highResolutionArt;
    /**
     * Local textures and identifiers currently in use; updateTextureNow swaps the cape and elytra
     * pair together and closes the previous ones.
     */
    private class_1043 currentTexture;
    private class_1043 currentElytraTexture;
    private class_2960 currentTextureIdentifier;
    private class_2960 currentElytraTextureIdentifier;
    private UUID localUuid;
    /**
     * Version shared by the local cape and elytra identifiers; only nextLocalTextureIdentifier
     * increments it.
     */
    private int localTextureVersion;
    /**
     * Flags and deadlines read by tick and flush; the remote-index pair is volatile because
     * cleanupOldCache sets it from the IO thread.
     */
    private boolean textureUpdatePending;
    private boolean savePending;
    private boolean networkSyncPending;
    private volatile boolean remoteMetadataSavePending;
    private long nextTextureUpdateAtMillis;
    private long nextSaveAtMillis;
    private volatile long nextRemoteMetadataSaveAtMillis;
    /**
     * Hash of the last visible payload built, repeated in hidden payloads.
     */
    private String lastLocalSyncHash = "";
    /**
     * True when highResolutionArt has changed since it was last written as the .high.png file.
     */
    private boolean highResolutionArtDirty;
    /**
     * Count reported by cachedCapeCount: seeded from visible index entries, raised for each new
     * cache file, lowered for each pruned file and kept at zero or above.
     */
    private final AtomicInteger cachedCapeCountValue = new AtomicInteger();
    /**
     * Decoded GIF frames of the local cape; empty unless more than one frame was accepted, and
     * tick only steps through them when at least two are present.
     */
    private List<AnimatedCapeFrame> animatedCapeFrames = List.of();
    private int animatedCapeFrameIndex;
    private long nextAnimatedCapeFrameAtMillis;

    /**
     * Only resolves the storage layout under configDir/adaptivecapes (capes, remote-cache with its
     * index.json, exports, and import_cape.png); nothing is created or read until later calls.
     */
    public CapeTextureManager(Logger logger, CapeConfig config, Path configDir) {
        this.logger = logger;
        this.config = config;
        Path root = configDir.resolve("adaptivecapes");
        this.capeDir = root.resolve("capes");
        this.cacheDir = root.resolve("remote-cache");
        this.cacheIndexFile = this.cacheDir.resolve("index.json");
        this.exportDir = root.resolve("exports");
        this.importFile = root.resolve("import_cape.png");
    }

    public void initialize(class_310 client) {
        // The index is loaded before pruning so that cleanupOldCache, queued on the IO thread, can
        // drop metadata whose lastSeen is older than the default 30 days.
        loadRemoteCacheIndex();
        cleanupRemoteCache(DEFAULT_REMOTE_CACHE_DAYS);
    }

    public void bindLocalPlayer(UUID uuid, class_310 client) {
        // Binding the same UUID again does nothing, so repeated calls neither reload files nor
        // rebuild textures.
        if (uuid == null || uuid.equals(this.localUuid)) {
            return;
        }

        this.localUuid = uuid;
        // Loading must come before updateTextureNow so the first texture built already shows the
        // saved cape; the sync flag then asks for that cape to be uploaded.
        loadBestLocalCape();
        updateTextureNow(client);
        this.networkSyncPending = true;
    }

    public CapeData data() {
        return capeData;
    }

    public class_2960 textureFor(UUID uuid) {
        return capeTextures.get(uuid);
    }

    public class_2960 elytraTextureFor(UUID uuid) {
        // An elytra identifier is returned only when both config switches are on and the player's
        // cape is visible, so hiding the cape also hides its elytra design.
        return this.config.elytraCustomEnabled() && this.config.elytraUseCapeDesign() && hasVisibleCape(uuid)
                ? elytraTextures.get(uuid)
                : null;
    }

    public boolean hasVisibleCape(UUID uuid) {
        // Needs an explicit TRUE flag and a texture entry together; a player with no visibility
        // entry counts as hidden.
        return Boolean.TRUE.equals(visibility.getOrDefault(uuid, Boolean.FALSE)) && capeTextures.containsKey(uuid);
    }

    public boolean hasRemoteTexture(UUID uuid) {
        // True for any UUID other than the local player's that has a texture entry, whether or not
        // that cape is visible.
        return uuid != null && capeTextures.containsKey(uuid) && !uuid.equals(localUuid);
    }

    /**
     * Returns an empty string when no hash is known, so callers can compare without a null check.
     */
    public String remoteHash(UUID uuid) {
        return remoteHashes.getOrDefault(uuid, "");
    }

    public void setLocalVisible(boolean visible) {
        if (localUuid != null) {
            // A local player with no entry counts as visible for the comparison, so a first call
            // with true stores the flag but raises no sync; with no player bound, the sync flag is
            // raised every time.
            boolean previous = visibility.getOrDefault(localUuid, Boolean.TRUE);
            visibility.put(localUuid, visible);
            if (previous == visible) {
                return;
            }
        }

        this.networkSyncPending = true;
    }

    public void markDirty(class_310 client) {
        this.textureUpdatePending = true;
        this.savePending = true;
        this.networkSyncPending = true;

        long now = System.currentTimeMillis();
        // Example: a change at t=1000 sets the rebuild for 1100 and the save for 2000; another
        // change at t=1050 moves them to 1150 and 2050. The tick call below acts only on deadlines
        // already passed.
        this.nextTextureUpdateAtMillis = Math.max(this.nextTextureUpdateAtMillis, now + TEXTURE_UPDATE_DEBOUNCE_MILLIS);
        this.nextSaveAtMillis = now + SAVE_DEBOUNCE_MILLIS;

        tick(client);
    }

    public void markEditorDirty(class_310 client) {
        // Editing replaces any imported art: dropping highResolutionArt and its GIF frames makes
        // CapeData the source for textures and for the next save.
        clearHighResolutionArt();
        markDirty(client);
    }

    public void tick(class_310 client) {
        long now = System.currentTimeMillis();
        // The texture is rebuilt before the animation step, so a frame step in the same tick
        // writes into the freshly built texture; the file and index saves follow once their own
        // deadlines pass.
        if (this.textureUpdatePending && now >= this.nextTextureUpdateAtMillis) {
            updateTextureNow(client);
        }

        if (shouldAdvanceAnimatedCape(now)) {
            advanceAnimatedCapeFrame(client, now);
        }

        if (this.savePending && now >= this.nextSaveAtMillis) {
            saveLocalCapeFiles();
        }

        if (this.remoteMetadataSavePending && now >= this.nextRemoteMetadataSaveAtMillis) {
            saveRemoteCacheIndexNow();
        }
    }

    public void flush(class_310 client) {
        // Runs every pending task now, regardless of deadlines; the importers call it right after
        // markDirty so the texture and files are produced without waiting for a tick.
        if (this.textureUpdatePending) {
            updateTextureNow(client);
        }

        if (this.savePending) {
            saveLocalCapeFiles();
        }

        if (this.remoteMetadataSavePending) {
            saveRemoteCacheIndexNow();
        }
    }

    public boolean consumeNetworkSyncPending() {
        // Read-and-clear, so a raised request is reported as true once.
        boolean pending = this.networkSyncPending;
        this.networkSyncPending = false;
        return pending;
    }

    public boolean hasNetworkSyncPending() {
        return this.networkSyncPending;
    }

    public void clearNetworkSyncPending() {
        this.networkSyncPending = false;
    }

    public void resetLocalCape(class_310 client) {
        // Clears CapeData and drops imported art and GIF frames, then schedules the rebuild, save
        // and sync for the cleared cape.
        this.capeData.clear(0);
        clearHighResolutionArt();
        markDirty(client);
    }

    public CapeSyncPayload localSyncPayload(boolean visible) {
        // A hidden cape sends no image but repeats the last visible hash.
        if (!visible) {
            return new CapeSyncPayload(false, this.lastLocalSyncHash, new byte[0]);
        }

        BufferedImage art = currentCapeArt();
        // Each size is rendered, PNG-encoded and gzipped in turn, and the first whose gzip fits
        // MAX_COMPRESSED_CAPE_BYTES is sent. An encoding failure ends the search at once with a
        // hidden payload instead of trying a smaller size, and if no size fits the cape is sent as
        // hidden.
        for (int textureSize : SYNC_TEXTURE_SIZES) {
            try {
                byte[] png = toPngBytes(CapeData.toVanillaCapeTexture(art, textureSize));
                byte[] compressed = compress(png);
                if (compressed.length > CapePackets.MAX_COMPRESSED_CAPE_BYTES) {
                    continue;
                }

                // The hash covers the uncompressed PNG, not the gzip, which is what
                // decodeCompressedCape recomputes after decompressing.
                String hash = sha256Hex(png);
                this.lastLocalSyncHash = hash;
                return new CapeSyncPayload(true, hash, compressed);
            } catch (IOException exception) {
                this.logger.warn("[AdaptiveCapes] Nao foi possivel compactar a capa local em {} px.", textureSize, exception);
                return new CapeSyncPayload(false, this.lastLocalSyncHash, new byte[0]);
            }
        }

        this.logger.warn("[AdaptiveCapes] Capa local ignorada: PNG compactado excede o limite de {} bytes.", CapePackets.MAX_COMPRESSED_CAPE_BYTES);
        return new CapeSyncPayload(false, this.lastLocalSyncHash, new byte[0]);
    }

    public CapeCloudPayload localCloudPayload(String username, boolean visible, int maxCapeSizeBytes) {
        return localCloudPayload(username, visible, maxCapeSizeBytes, true);
    }

    public CapeCloudPayload localCloudPayload(String username, boolean visible, int maxCapeSizeBytes, boolean compressionEnabled) {
        // Unlike the sync payload, a hidden cloud payload carries an empty hash together with the
        // current time.
        if (!visible) {
            return new CapeCloudPayload("", username, false, new byte[0], System.currentTimeMillis());
        }

        BufferedImage art = currentCapeArt();
        // With compression off only the first size, 1024, is tried; the raw PNG, not a gzip, is
        // compared with maxCapeSizeBytes. Example: with a 300000-byte limit and a 420000-byte PNG
        // at 1024, the 768 size is tried next.
        int sizeAttempts = compressionEnabled ? SYNC_TEXTURE_SIZES.length : 1;
        for (int index = 0; index < sizeAttempts; index++) {
            int textureSize = SYNC_TEXTURE_SIZES[index];
            try {
                byte[] png = toPngBytes(CapeData.toVanillaCapeTexture(art, textureSize));
                if (png.length > maxCapeSizeBytes) {
                    continue;
                }

                String hash = sha256Hex(png);
                this.lastLocalSyncHash = hash;
                return new CapeCloudPayload(hash, username, true, png, System.currentTimeMillis());
            } catch (IOException exception) {
                this.logger.warn("[AdaptiveCapes] Nao foi possivel preparar a capa local para Cloud Sync em {} px.", textureSize, exception);
                return new CapeCloudPayload("", username, false, new byte[0], System.currentTimeMillis());
            }
        }

        this.logger.warn("[AdaptiveCapes] Capa local ignorada no Cloud Sync: PNG excede o limite de {} bytes.", maxCapeSizeBytes);
        return new CapeCloudPayload("", username, false, new byte[0], System.currentTimeMillis());
    }

    public byte[] compressedLocalCapeBytes() {
        // Builds a full visible payload and keeps only its gzip bytes, which are empty if no size
        // fit; building it also updates lastLocalSyncHash.
        return localSyncPayload(true).compressedPng();
    }

    public boolean importFromConfiguredFile(class_310 client) {
        return importFromPath(this.importFile, client);
    }

    public String importWithFileDialog(class_310 client) {
        return importWithFileDialog(client, false);
    }

    public String importCapeWithFileDialog(class_310 client) {
        return importWithFileDialog(client, true);
    }

    /**
     * Shared by both dialog entry points: capeTextureMode picks the importer that also recognises
     * an existing cape texture layout, while the other cover-crops every non-portrait image to
     * 1:2.
     */
    private String importWithFileDialog(class_310 client, boolean capeTextureMode) {
        try {
            // A failure to create the folder is only logged; the dialog still opens with that
            // folder as its starting path.
            Files.createDirectories(this.importFile.getParent());
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel preparar a pasta de importacao da capa.", exception);
        }

        String selected = TinyFileDialogs.tinyfd_openFileDialog(
                capeTextureMode ? "Importar capa" : "Importar imagem (PNG, JPG, JPEG ou GIF)",
                this.importFile.getParent().toString(),
                null,
                "Imagens PNG/JPG/GIF",
                false
        );

        // A null or blank selection from the dialog is treated as a cancel.
        if (selected == null || selected.isBlank()) {
            return "Importacao cancelada.";
        }

        Path path = Path.of(selected);
        boolean imported = capeTextureMode ? importCapeTextureFromPath(path, client) : importFromPath(path, client);
        return imported
                ? (capeTextureMode ? "Textura de capa importada: " : "Arte importada e ajustada para preencher a capa: ") + path.getFileName()
                : "Imagem invalida, muito grande ou nao encontrada.";
    }

    public boolean importFromPath(Path path, class_310 client) {
        // A missing file returns false without logging; unreadable or rejected files log a warning
        // and also return false.
        if (path == null || Files.notExists(path)) {
            return false;
        }

        try {
            // Portrait art, whose height is exactly twice its width, is kept as is; anything else
            // is scaled to cover a 1:2 frame after its transparent padding is trimmed.
            ImportedLocalImage importedImage = readValidatedLocalImportImage(path, MAX_LOCAL_PNG_BYTES);
            BufferedImage imported = importedImage.image();
            boolean portraitArt = isPortraitArt(imported);
            BufferedImage artImport = portraitArt ? copyArgb(imported) : normalizeArtImportCover(imported);
            // normalizeArtImportCover returns null for rejected dimensions; the decoded image and
            // any GIF frames are released before failing.
            if (artImport == null) {
                imported.flush();
                importedImage.close();
                return false;
            }

            // setAnimatedCapeFrames must follow replaceHighResolutionArt, which clears the frames;
            // in the other order every GIF would end up static. markDirty followed by flush builds
            // the texture and writes the files at once instead of on later ticks.
            this.capeData.loadFrom(resize(artImport));
            replaceHighResolutionArt(artImport);
            setAnimatedCapeFrames(importedImage.frames());
            // The original file, not the decoded frames, is copied as the saved .gif so that
            // loadBestLocalCape can decode it again; a still image deletes any earlier .gif.
            persistAnimatedGifSource(path, importedImage.animated());
            imported.flush();
            markDirty(client);
            flush(client);
            return true;
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel importar a capa em {}.", path, exception);
            return false;
        }
    }

    public boolean importCapeTextureFromPath(Path path, class_310 client) {
        if (path == null || Files.notExists(path)) {
            return false;
        }

        try {
            ImportedLocalImage importedImage = readValidatedLocalImportImage(path, MAX_LOCAL_PNG_BYTES);
            BufferedImage imported = importedImage.image();
            boolean portraitArt = isPortraitArt(imported);
            // Unlike importFromPath, a square image that passes isVanillaCapeTexture has its front
            // face unpacked instead of being cropped as a picture.
            BufferedImage artImport = portraitArt ? copyArgb(imported) : normalizeImportedCape(imported);
            if (artImport == null) {
                imported.flush();
                importedImage.close();
                return false;
            }

            this.capeData.loadFrom(resize(artImport));
            replaceHighResolutionArt(artImport);
            setAnimatedCapeFrames(importedImage.frames());
            persistAnimatedGifSource(path, importedImage.animated());
            imported.flush();
            markDirty(client);
            flush(client);
            return true;
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel importar a textura de capa em {}.", path, exception);
            return false;
        }
    }

    public String importFromLivzInput(String rawInput, class_310 client, Consumer<String> callback) {
        // Only bare codes of 8 to 16 hex characters are downloaded; any other non-blank text is
        // taken as a banner code, which is never fetched.
        String code = sanitizeLivzInput(rawInput);
        if (code.isBlank()) {
            return "Informe o ID da capa ou o codigo do banner LivzMC.";
        }

        if (!isLivzCapeId(code)) {
            return "Codigo de banner detectado. Abra o site e baixe a capa para importar o PNG.";
        }

        // The download runs on IO_EXECUTOR, while normalising and storing the image happen on the
        // client thread through client.execute, where the callback, if given, receives the final
        // message. The downloaded image is a still, so replaceHighResolutionArt clears any GIF
        // frames and the next save deletes the .gif.
        CompletableFuture
                .supplyAsync(() -> downloadLivzCape(code), IO_EXECUTOR)
                .thenAccept(image -> client.execute(() -> {
                    String result;
                    if (image == null) {
                        result = "Nao foi possivel baixar a capa do LivzMC.";
                    } else {
                        boolean portraitArt = isPortraitArt(image);
                        BufferedImage artImport = portraitArt ? copyArgb(image) : normalizeImportedCape(image);
                        image.flush();
                        if (artImport == null) {
                            result = "PNG LivzMC invalido.";
                        } else {
                            capeData.loadFrom(resize(artImport));
                            replaceHighResolutionArt(artImport);
                            markDirty(client);
                            flush(client);
                            result = "Capa LivzMC importada: " + code + ".";
                        }
                    }

                    if (callback != null) {
                        callback.accept(result);
                    }
                }));

        return "Baixando capa LivzMC...";
    }

    public static URI livzUriForInput(String rawInput) {
        // Uses the same cleanup as importFromLivzInput, so a pasted address opens the page of the
        // code it contains: the list page for blank input, the cape page for a hex ID, the banner
        // page otherwise.
        String id = sanitizeLivzInput(rawInput);
        if (id.isBlank()) {
            return URI.create("https://livzmc.net/optifine-capes");
        }

        return isLivzCapeId(id)
                ? URI.create("https://livzmc.net/optifine-capes/" + id)
                : URI.create("https://livzmc.net/banner/?=" + id);
    }

    public void registerSyncedCape(UUID uuid, boolean visible, byte[] compressedPng, class_310 client) {
        registerSyncedCape(uuid, visible, "", compressedPng, client);
    }

    /**
     * An empty expectedHash skips the hash comparison in decodeCompressedCape.
     */
    public void registerSyncedCape(UUID uuid, boolean visible, String expectedHash, byte[] compressedPng, class_310 client) {
        if (uuid == null) {
            return;
        }

        // The flag is stored before any early return, so a hidden or oversized payload still
        // updates visibility.
        visibility.put(uuid, visible);

        // The local player's own echo never replaces the local texture; when visible it only
        // points the map back at the current identifier.
        if (uuid.equals(localUuid)) {
            if (visible && this.currentTextureIdentifier != null) {
                capeTextures.put(uuid, this.currentTextureIdentifier);
            }
            return;
        }

        // A hidden or empty payload removes the remote texture and forgets its hash.
        if (!visible || compressedPng == null || compressedPng.length == 0) {
            removeTexture(uuid);
            return;
        }

        // Oversized payloads are dropped without touching the texture already in place.
        if (compressedPng.length > CapePackets.MAX_COMPRESSED_CAPE_BYTES) {
            this.logger.warn("[AdaptiveCapes] Capa ignorada para {}: pacote maior que o limite.", uuid);
            return;
        }

        // Decoding runs on IO_EXECUTOR; the texture work is handed to the client thread, while the
        // cache file is written in the completion stage outside it. A null result means the
        // payload was rejected and already logged.
        CompletableFuture
                .supplyAsync(() -> decodeCompressedCape(uuid, expectedHash, compressedPng), IO_EXECUTOR)
                .thenAccept(decoded -> {
                    if (decoded == null) {
                        return;
                    }

                    client.execute(() -> registerTexture(uuid, decoded.image(), client));
                    saveCachedCape(uuid, decoded.hash(), decoded.image());
                });
    }

    public boolean loadCachedCape(UUID uuid, String hash, class_310 client) {
        if (uuid == null || hash == null || hash.isBlank()) {
            return false;
        }

        // The image is read and validated on the caller's thread and only the map updates and
        // texture work go through client.execute, so true means that work was queued.
        Path cacheFile = cachedCapeFile(uuid, hash);
        if (Files.notExists(cacheFile)) {
            return false;
        }

        try {
            BufferedImage image = readValidatedPng(cacheFile, MAX_DECOMPRESSED_PNG_BYTES);
            client.execute(() -> {
                visibility.put(uuid, Boolean.TRUE);
                remoteHashes.put(uuid, hash);
                registerTexture(uuid, image, client);
            });
            return true;
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Cache de capa invalido para {}.", uuid, exception);
            return false;
        }
    }

    public boolean registerCloudCape(UUID uuid, String username, String hash, long updatedAt, boolean visible, byte[] pngBytes, class_310 client) {
        // A hidden entry may carry any non-null hash; a visible one needs exactly 64 hex
        // characters.
        if (uuid == null || hash == null || (visible && !isSha256Hash(hash))) {
            this.logger.warn("[AdaptiveCapes] Cloud Sync ignorou capa com UUID ou hash invalido.");
            return false;
        }

        // Hiding records the hash and a metadata entry with visible set to false for the index
        // before the texture is removed.
        if (!visible) {
            visibility.put(uuid, Boolean.FALSE);
            remoteHashes.put(uuid, hash);
            remoteMetadata.put(uuid, new RemoteCapeMetadata(uuid.toString(), safeUsername(username), hash, updatedAt, System.currentTimeMillis(), "CLOUD", false));
            scheduleRemoteCacheIndexSave();
            removeTexture(uuid);
            return true;
        }

        // When the same hash is already loaded, only the username and lastSeen are refreshed, with
        // no decode and no disk access.
        if (hash.equals(remoteHash(uuid)) && hasRemoteTexture(uuid)) {
            remoteMetadata.put(uuid, new RemoteCapeMetadata(uuid.toString(), safeUsername(username), hash, updatedAt, System.currentTimeMillis(), "CLOUD", true));
            scheduleRemoteCacheIndexSave();
            return true;
        }

        if (pngBytes == null || pngBytes.length == 0 || pngBytes.length > MAX_DECOMPRESSED_PNG_BYTES) {
            this.logger.warn("[AdaptiveCapes] Cloud Sync ignorou capa de {}: payload fora do limite.", uuid);
            return false;
        }

        try {
            // The bytes must hash to the announced value; the comparison ignores case because
            // sha256Hex writes lowercase hex.
            String pngHash = sha256Hex(pngBytes);
            if (!pngHash.equalsIgnoreCase(hash)) {
                this.logger.warn("[AdaptiveCapes] Cloud Sync ignorou capa de {}: hash nao confere.", uuid);
                return false;
            }

            BufferedImage imported = readValidatedPng(pngBytes, MAX_DECOMPRESSED_PNG_BYTES);
            // normalizeSyncedCape turns portrait or other art into a cape texture layout and
            // returns null when the dimensions are rejected.
            BufferedImage image = normalizeSyncedCape(imported);
            imported.flush();
            if (image == null) {
                return false;
            }

            // Maps, metadata and the cache file are updated here on the caller's thread; only the
            // texture work waits for the client thread.
            remoteHashes.put(uuid, hash);
            visibility.put(uuid, Boolean.TRUE);
            RemoteCapeMetadata metadata = new RemoteCapeMetadata(uuid.toString(), safeUsername(username), hash, updatedAt, System.currentTimeMillis(), "CLOUD", true);
            remoteMetadata.put(uuid, metadata);
            saveCachedCape(uuid, hash, image);
            scheduleRemoteCacheIndexSave();
            client.execute(() -> registerTexture(uuid, image, client));
            return true;
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Cloud Sync nao conseguiu carregar a capa de {}.", uuid, exception);
            return false;
        }
    }

    public boolean loadCloudCachedCape(UUID uuid, String hash, class_310 client) {
        if (!loadCachedCape(uuid, hash, client)) {
            return false;
        }

        RemoteCapeMetadata current = remoteMetadata.get(uuid);
        // Keeps the stored username and updatedAt (blank and 0 when there was no entry) and
        // refreshes lastSeen, so age-based pruning keeps the entry.
        remoteMetadata.put(uuid, new RemoteCapeMetadata(
                uuid.toString(),
                current == null ? "" : current.username(),
                hash,
                current == null ? 0L : current.updatedAt(),
                System.currentTimeMillis(),
                "CLOUD",
                true
        ));
        scheduleRemoteCacheIndexSave();
        return true;
    }

    public boolean loadLatestCloudCachedCape(UUID uuid, class_310 client) {
        RemoteCapeMetadata metadata = remoteMetadata.get(uuid);
        // Only a visible entry with a well-formed hash is loaded from disk.
        return metadata != null && metadata.visible() && isSha256Hash(metadata.hash())
                ? loadCloudCachedCape(uuid, metadata.hash(), client)
                : false;
    }

    public boolean hasCachedCape(UUID uuid, String hash) {
        // Checks only that the file exists, not that it decodes.
        return uuid != null && hash != null && !hash.isBlank() && Files.exists(cachedCapeFile(uuid, hash));
    }

    public void requestLocalUpload() {
        this.networkSyncPending = true;
    }

    public Path importFile() {
        return this.importFile;
    }

    public int cachedCapeCount() {
        return this.cachedCapeCountValue.get();
    }

    public int remoteMetadataCount() {
        return this.remoteMetadata.size();
    }

    public String clearRemoteCache() {
        if (Files.notExists(this.cacheDir)) {
            return "Cache ja estava vazio.";
        }

        // Paths are sorted by descending depth so files and subfolders are deleted before the
        // folders that hold them; cacheDir itself is part of the walk and goes last.
        try (Stream<Path> walk = Files.walk(this.cacheDir)) {
            Path[] files = walk.sorted((left, right) -> Integer.compare(right.getNameCount(), left.getNameCount()))
                    .toArray(Path[]::new);
            for (Path file : files) {
                Files.deleteIfExists(file);
            }
            // Hashes, metadata and the count are reset only after every deletion succeeded; a
            // failure leaves them as they were.
            this.remoteHashes.clear();
            this.remoteMetadata.clear();
            this.cachedCapeCountValue.set(0);
            this.remoteMetadataSavePending = false;
            return "Cache limpo com sucesso.";
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel limpar o cache de capas.", exception);
            return "Nao foi possivel limpar o cache.";
        }
    }

    public void cleanupRemoteCache(int cacheDays) {
        // Values below 1 are raised to one day.
        cleanupOldCache(Math.max(1, cacheDays));
    }

    public String reloadLocalCape(class_310 client) {
        loadBestLocalCape();
        updateTextureNow(client);
        requestLocalUpload();
        return "Capa recarregada.";
    }

    public String exportCurrentCape() {
        try {
            Files.createDirectories(this.exportDir);
            String owner = this.localUuid == null ? "sem-uuid" : this.localUuid.toString();
            // Files are named by UUID, or sem-uuid when no player is bound, plus epoch
            // milliseconds, so each export gets a new name unless two fall in the same
            // millisecond.
            Path output = this.exportDir.resolve(owner + "-" + Instant.now().toEpochMilli() + ".png");
            // Exports portrait art, a copy of the imported art or CapeData's pixels converted,
            // rather than the in-game texture layout.
            BufferedImage capeTexture = toPortraitArt(currentCapeArt());
            ImageIO.write(capeTexture, "PNG", output.toFile());
            return "Capa exportada para " + output.getFileName() + ".";
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel exportar a capa atual.", exception);
            return "Nao foi possivel exportar a capa atual.";
        }
    }

    public void close() {
        // The pending index is written before the maps are cleared; pending texture and file saves
        // are not run here.
        if (this.remoteMetadataSavePending) {
            saveRemoteCacheIndexNow();
        }
        this.currentTextureIdentifier = null;
        clearHighResolutionArt();
        clearAnimatedCapeFrames();
        close(this.currentTexture);
        this.currentTexture = null;
        close(this.currentElytraTexture);
        this.currentElytraTexture = null;
        this.nativeTextures.values().forEach(CapeTextureManager::close);
        this.nativeTextures.clear();
        this.nativeElytraTextures.values().forEach(CapeTextureManager::close);
        this.nativeElytraTextures.clear();
        this.capeTextures.clear();
        this.elytraTextures.clear();
        this.visibility.clear();
        this.remoteHashes.clear();
    }

    public void loadBestLocalCape() {
        // Sources are tried in order: an animated .gif, then the .high.png, then the plain .png;
        // each step returns once it has loaded art.
        try {
            Files.createDirectories(this.capeDir);
            Path animated = localAnimatedCapeFile();
            if (animated != null && Files.exists(animated)) {
                try {
                    ImportedLocalImage importedImage = readValidatedLocalImportImage(animated, MAX_LOCAL_PNG_BYTES);
                    // A .gif with only one usable frame is released and the PNG files are used
                    // instead.
                    if (importedImage.animated()) {
                        BufferedImage frame = importedImage.image();
                        this.capeData.loadFrom(resize(frame));
                        // Passing false skips rewriting art that came from disk;
                        // saveLocalCapeFiles still writes the .high.png if that file is missing.
                        replaceHighResolutionArt(copyArgb(frame), false);
                        setAnimatedCapeFrames(importedImage.frames());
                        frame.flush();
                        return;
                    }

                    importedImage.close();
                } catch (IOException exception) {
                    this.logger.warn("[AdaptiveCapes] GIF animado local invalido, tentando fallback PNG.", exception);
                }
            }

            Path high = localHighResolutionCapeFile();
            if (high != null && Files.exists(high)) {
                // A high-resolution file that can't be read, like art that can't be normalized,
                // falls through to the 128x64 file.
                BufferedImage art = null;
                try {
                    BufferedImage imported = readValidatedPng(high, MAX_LOCAL_PNG_BYTES);
                    art = isPortraitArt(imported) ? copyArgb(imported) : normalizeImportedCape(imported);
                    imported.flush();
                } catch (IOException ignored) {
                }
                if (art != null) {
                    this.capeData.loadFrom(resize(art));
                    replaceHighResolutionArt(art, false);
                    return;
                }

                this.logger.warn("[AdaptiveCapes] Capa em alta corrompida ou invalida: {}.", high);
            }

            Path artFile = localCapeFile();
            if (artFile != null && Files.exists(artFile)) {
                // A failure here lands in the outer catch, which leaves CapeData unchanged but
                // drops the imported art.
                BufferedImage image = readValidatedPng(artFile, MAX_LOCAL_PNG_BYTES);
                this.capeData.loadFrom(resize(image));
                clearHighResolutionArt();
                image.flush();
            } else {
                clearHighResolutionArt();
            }
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel carregar a capa personalizada.", exception);
            clearHighResolutionArt();
        }
    }

    public void saveLocalCapeFiles() {
        // With no player bound there is no file name to write, so the pending save is dropped.
        if (this.localUuid == null) {
            this.savePending = false;
            return;
        }

        try {
            Files.createDirectories(this.capeDir);
            // The low-resolution CapeData image is rewritten on every save.
            ImageIO.write(this.capeData.toBufferedImage(), "PNG", localCapeFile().toFile());
            Path highResolution = localHighResolutionCapeFile();
            if (this.highResolutionArt == null) {
                // Without high-resolution art (none imported, or editor strokes replaced it), a
                // leftover .high.png is removed so that the 128x64 file is what loads next time.
                Files.deleteIfExists(highResolution);
            } else if (this.highResolutionArtDirty || Files.notExists(highResolution)) {
                ImageIO.write(this.highResolutionArt, "PNG", highResolution.toFile());
                this.highResolutionArtDirty = false;
            }
            // A saved .gif stays only while frames are loaded, so a later still import or any edit
            // removes it.
            if (this.animatedCapeFrames.isEmpty()) {
                Files.deleteIfExists(localAnimatedCapeFile());
            }
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel salvar os arquivos locais da capa {}.", this.localUuid, exception);
        } finally {
            // Cleared even after a failure, so a failing disk is retried on the next change rather
            // than on every tick.
            this.savePending = false;
        }
    }

    private Path localCapeFile() {
        // File names are the local UUID plus .png, .high.png or .gif inside capeDir; each helper
        // returns null before a player is bound.
        return this.localUuid == null ? null : this.capeDir.resolve(this.localUuid + ".png");
    }

    private Path localHighResolutionCapeFile() {
        return this.localUuid == null ? null : this.capeDir.resolve(this.localUuid + ".high.png");
    }

    private Path localAnimatedCapeFile() {
        return this.localUuid == null ? null : this.capeDir.resolve(this.localUuid + ".gif");
    }

    private void persistAnimatedGifSource(Path source, boolean animated) {
        // Without a bound player there is no target, so nothing is copied or deleted.
        Path target = localAnimatedCapeFile();
        if (target == null) {
            return;
        }

        try {
            if (animated) {
                Files.createDirectories(this.capeDir);
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.deleteIfExists(target);
            }
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel salvar a fonte GIF animada.", exception);
        }
    }

    private void updateTextureNow(class_310 client) {
        // Without a client nothing is built and textureUpdatePending stays set for a later call.
        if (client == null) {
            return;
        }

        // Both images come from the current animation frame when a GIF is loaded, and otherwise
        // from currentCapeArt.
        class_1011 nativeImage = toNativeImage(currentLocalTextureImage());
        class_1011 nativeElytraImage = toNativeImage(currentLocalElytraTextureImage());
        class_2960 previousIdentifier = this.currentTextureIdentifier;
        class_2960 previousElytraIdentifier = this.currentElytraTextureIdentifier;
        class_1043 nextTexture = new class_1043(() -> "AdaptiveCapes local cape", nativeImage);
        class_1043 nextElytraTexture = new class_1043(() -> "AdaptiveCapes local elytra", nativeElytraImage);
        // The cape identifier must be made first: it increments localTextureVersion, which the
        // elytra identifier then reuses, so both carry the same version number.
        class_2960 nextIdentifier = nextLocalTextureIdentifier();
        class_2960 nextElytraIdentifier = nextLocalElytraTextureIdentifier();
        // The new pair goes to method_4616 under fresh identifiers before the old textures are
        // closed and their identifiers passed to destroyRegisteredTexture, and the maps are
        // repointed to the new names in this same call.
        client.method_1531().method_4616(nextIdentifier, nextTexture);
        client.method_1531().method_4616(nextElytraIdentifier, nextElytraTexture);
        close(this.currentTexture);
        close(this.currentElytraTexture);
        this.currentTexture = nextTexture;
        this.currentTextureIdentifier = nextIdentifier;
        this.currentElytraTexture = nextElytraTexture;
        this.currentElytraTextureIdentifier = nextElytraIdentifier;
        destroyRegisteredTexture(client, previousIdentifier);
        destroyRegisteredTexture(client, previousElytraIdentifier);

        // Before a player is bound, textures are built under the pending owner name but not
        // entered into the maps; putIfAbsent keeps a hidden flag set earlier.
        if (this.localUuid != null) {
            capeTextures.put(this.localUuid, nextIdentifier);
            elytraTextures.put(this.localUuid, nextElytraIdentifier);
            visibility.putIfAbsent(this.localUuid, Boolean.TRUE);
        }
        this.textureUpdatePending = false;
    }

    private BufferedImage currentLocalTextureImage() {
        if (!this.animatedCapeFrames.isEmpty()) {
            // The index is clamped in case the frame list has shrunk.
            this.animatedCapeFrameIndex = Math.min(this.animatedCapeFrameIndex, this.animatedCapeFrames.size() - 1);
            return this.animatedCapeFrames.get(this.animatedCapeFrameIndex).capeTexture();
        }

        return CapeData.toVanillaCapeTexture(currentCapeArt());
    }

    private BufferedImage currentLocalElytraTextureImage() {
        if (!this.animatedCapeFrames.isEmpty()) {
            this.animatedCapeFrameIndex = Math.min(this.animatedCapeFrameIndex, this.animatedCapeFrames.size() - 1);
            return this.animatedCapeFrames.get(this.animatedCapeFrameIndex).elytraTexture();
        }

        return generateElytraTextureFromCape(currentCapeArt());
    }

    private boolean shouldAdvanceAnimatedCape(long now) {
        // Only animations with at least two frames and an existing texture advance.
        return this.animatedCapeFrames.size() > 1 && this.currentTexture != null && now >= this.nextAnimatedCapeFrameAtMillis;
    }

    private void advanceAnimatedCapeFrame(class_310 client, long now) {
        if (client == null || this.currentTexture == null || this.animatedCapeFrames.size() <= 1) {
            return;
        }

        // Wraps to frame 0 after the last frame. The frame is written into the existing textures
        // through method_4526 and method_4524, so identifiers stay the same and method_4616 is not
        // called per frame; the next deadline uses that frame's own delay.
        this.animatedCapeFrameIndex = (this.animatedCapeFrameIndex + 1) % this.animatedCapeFrames.size();
        AnimatedCapeFrame frame = this.animatedCapeFrames.get(this.animatedCapeFrameIndex);
        this.currentTexture.method_4526(toNativeImage(frame.capeTexture()));
        this.currentTexture.method_4524();
        if (this.currentElytraTexture != null) {
            this.currentElytraTexture.method_4526(toNativeImage(frame.elytraTexture()));
            this.currentElytraTexture.method_4524();
        }
        this.nextAnimatedCapeFrameAtMillis = now + frame.delayMillis();
    }

    private void registerTexture(UUID uuid, BufferedImage bufferedImage, class_310 client) {
        // Each update draws new identifiers from the per-UUID counters, closes the previous
        // texture objects, and passes the old identifiers to destroyRegisteredTexture only after
        // the maps point at the new ones; the elytra image is derived from the same decoded cape.
        class_2960 previousIdentifier = capeTextures.get(uuid);
        class_2960 previousElytraIdentifier = elytraTextures.get(uuid);
        class_2960 identifier = nextSyncedTextureIdentifier(uuid);
        class_2960 elytraIdentifier = nextSyncedElytraTextureIdentifier(uuid);
        class_1043 previousTexture = nativeTextures.put(uuid, new class_1043(() -> "AdaptiveCapes synced cape " + uuid, toNativeImage(bufferedImage)));
        class_1043 previousElytraTexture = nativeElytraTextures.put(uuid, new class_1043(
                () -> "AdaptiveCapes synced elytra " + uuid,
                toNativeImage(generateElytraTextureFromCape(bufferedImage))
        ));
        close(previousTexture);
        close(previousElytraTexture);
        capeTextures.put(uuid, identifier);
        elytraTextures.put(uuid, elytraIdentifier);
        client.method_1531().method_4616(identifier, nativeTextures.get(uuid));
        client.method_1531().method_4616(elytraIdentifier, nativeElytraTextures.get(uuid));
        destroyRegisteredTexture(client, previousIdentifier);
        destroyRegisteredTexture(client, previousElytraIdentifier);
    }

    private void removeTexture(UUID uuid) {
        // Only the texture maps, hash and owned textures are cleared; the visibility flag is left
        // to the caller.
        capeTextures.remove(uuid);
        elytraTextures.remove(uuid);
        remoteHashes.remove(uuid);
        close(nativeTextures.remove(uuid));
        close(nativeElytraTextures.remove(uuid));
    }

    private DecodedCape decodeCompressedCape(UUID uuid, String expectedHash, byte[] compressedPng) {
        try {
            // Order of checks: gunzip within the 10 MiB limit, compare the hash when one was sent,
            // require the PNG signature and accepted dimensions, then normalise. Any failure
            // returns null after a warning.
            byte[] png = decompressLimited(compressedPng, MAX_DECOMPRESSED_PNG_BYTES);
            String hash = sha256Hex(png);
            if (expectedHash != null && !expectedHash.isBlank() && !hash.equalsIgnoreCase(expectedHash)) {
                this.logger.warn("[AdaptiveCapes] Capa ignorada para {}: hash recebido nao confere.", uuid);
                return null;
            }

            BufferedImage imported = readValidatedPng(png);
            BufferedImage image = normalizeSyncedCape(imported);
            imported.flush();
            if (image == null) {
                this.logger.warn("[AdaptiveCapes] Capa ignorada para {}: formato de imagem invalido.", uuid);
                return null;
            }

            // The hash is recorded here on the IO thread, before the texture work runs on the
            // client thread.
            this.remoteHashes.put(uuid, hash);
            return new DecodedCape(hash, image);
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel decodificar a capa de {}.", uuid, exception);
            return null;
        }
    }

    private BufferedImage downloadLivzCape(String code) {
        try {
            // The code has already been sanitised to letters and digits, so nothing else reaches
            // the path.
            URL url = URI.create("https://livzmc.net/download/optifine-capes/" + code + ".png").toURL();
            BufferedImage image = ImageIO.read(url);
            // ImageIO.read returns null when no reader matches; that and rejected dimensions both
            // count as a failed download.
            return image == null || !isAcceptedDimensions(image.getWidth(), image.getHeight()) ? null : image;
        } catch (IllegalArgumentException | IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel baixar a capa LivzMC {}.", code, exception);
            return null;
        }
    }

    private static String sanitizeLivzInput(String rawInput) {
        if (rawInput == null) {
            return "";
        }

        // Takes the text after ?= when present, otherwise after the last slash unless the slash
        // ends the string, drops a trailing .png, then strips every non-alphanumeric character.
        // Example: " a/b/ab12cd34.png " becomes ab12cd34, a cape ID; "?=Xy-9" becomes Xy9, a
        // banner code.
        String value = rawInput.trim();
        int bannerMarker = value.indexOf("?=");
        if (bannerMarker >= 0) {
            value = value.substring(bannerMarker + 2);
        } else {
            int slash = value.lastIndexOf('/');
            if (slash >= 0 && slash < value.length() - 1) {
                value = value.substring(slash + 1);
            }
        }

        if (value.endsWith(".png")) {
            value = value.substring(0, value.length() - 4);
        }

        return value.replaceAll("[^A-Za-z0-9]", "");
    }

    private static boolean isLivzCapeId(String value) {
        // 8 to 16 hexadecimal characters, in either case, count as a cape ID.
        return value.matches("[0-9a-fA-F]{8,16}");
    }

    private static class_1011 toNativeImage(BufferedImage bufferedImage) {
        // Copies pixel by pixel, passing each value through argbToAbgr before method_4305.
        class_1011 image = new class_1011(bufferedImage.getWidth(), bufferedImage.getHeight(), true);
        for (int x = 0; x < bufferedImage.getWidth(); x++) {
            for (int y = 0; y < bufferedImage.getHeight(); y++) {
                image.method_4305(x, y, argbToAbgr(bufferedImage.getRGB(x, y)));
            }
        }
        return image;
    }

    private static BufferedImage resize(BufferedImage source) {
        // Stretches to CapeData's width and height with nearest-neighbour sampling and ignores the
        // aspect ratio.
        return resize(source, CapeData.WIDTH, CapeData.HEIGHT);
    }

    private static BufferedImage resize(BufferedImage source, int width, int height) {
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = resized.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return resized;
    }

    private static BufferedImage resizeCapeTexture(BufferedImage source, int width, int height) {
        return resizeCover(source, width, height, true);
    }

    private static BufferedImage resizeCover(BufferedImage source, int width, int height, boolean trimPadding) {
        // Near-transparent borders (alpha 8 or less) are trimmed first, so padding around the art
        // is not scaled into the cape. Animation frames pass false to stay aligned.
        BufferedImage visibleBounds = trimPadding ? cropTransparentPadding(source) : source;
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = resized.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Cover scaling: the larger ratio wins, so the art fills the whole target and the
            // overflow is centred and clipped. Example: 300x400 into 150x300 gives scale max(0.5,
            // 0.75) = 0.75, a 225x300 draw at x = -37, which cuts 37 or 38 pixels from each side.
            double scale = Math.max(width / (double) visibleBounds.getWidth(), height / (double) visibleBounds.getHeight());
            int targetWidth = Math.max(width, (int) Math.ceil(visibleBounds.getWidth() * scale));
            int targetHeight = Math.max(height, (int) Math.ceil(visibleBounds.getHeight() * scale));
            int x = (width - targetWidth) / 2;
            int y = (height - targetHeight) / 2;
            graphics.drawImage(visibleBounds, x, y, targetWidth, targetHeight, null);
        } finally {
            graphics.dispose();
            if (visibleBounds != source) {
                visibleBounds.flush();
            }
        }
        return resized;
    }

    private static BufferedImage cropTransparentPadding(BufferedImage source) {
        int minX = source.getWidth();
        int minY = source.getHeight();
        int maxX = -1;
        int maxY = -1;

        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                // Alpha of 8 or less counts as empty, so faint anti-aliasing fringes don't widen
                // the bounds.
                int alpha = source.getRGB(x, y) >>> 24 & 0xFF;
                if (alpha > 8) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }

        // A fully transparent image, and one whose content already reaches all four edges, is
        // returned unchanged; otherwise the sub-image shares the source's pixels.
        if (maxX < minX || maxY < minY) {
            return source;
        }

        if (minX == 0 && minY == 0 && maxX == source.getWidth() - 1 && maxY == source.getHeight() - 1) {
            return source;
        }

        return source.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    private BufferedImage currentCapeArt() {
        // Returns highResolutionArt itself, not a copy, when it is set; otherwise a portrait built
        // from CapeData's pixels.
        return this.highResolutionArt == null ? toPortraitArt(this.capeData.toBufferedImage()) : this.highResolutionArt;
    }

    private static BufferedImage toPortraitArt(BufferedImage source) {
        if (source == null) {
            return null;
        }

        if (isPortraitArt(source)) {
            return copyArgb(source);
        }

        if (isVanillaCapeTexture(source)) {
            return normalizeVanillaCapeTexture(source);
        }

        // Neither portrait nor a cape texture: stretched to CapeData's portrait size.
        return resize(source, CapeData.PORTRAIT_WIDTH, CapeData.PORTRAIT_HEIGHT);
    }

    private void replaceHighResolutionArt(BufferedImage image) {
        replaceHighResolutionArt(image, true);
    }

    private void replaceHighResolutionArt(BufferedImage image, boolean dirty) {
        // Clearing first flushes the old art and also drops the GIF frames, which is why the
        // importers set frames afterwards.
        clearHighResolutionArt();
        this.highResolutionArt = image;
        this.highResolutionArtDirty = dirty;
    }

    private void clearHighResolutionArt() {
        if (this.highResolutionArt != null) {
            this.highResolutionArt.flush();
            this.highResolutionArt = null;
        }
        clearAnimatedCapeFrames();
        this.highResolutionArtDirty = false;
    }

    private void setAnimatedCapeFrames(List<AnimatedCapeFrame> frames) {
        clearAnimatedCapeFrames();
        // A single frame is no animation, so nothing is stored and only the still image is shown.
        if (frames == null || frames.size() <= 1) {
            return;
        }

        // The first step is scheduled one frame delay from now.
        this.animatedCapeFrames = List.copyOf(frames);
        this.animatedCapeFrameIndex = 0;
        this.nextAnimatedCapeFrameAtMillis = System.currentTimeMillis() + this.animatedCapeFrames.getFirst().delayMillis();
    }

    private void clearAnimatedCapeFrames() {
        // Frame images are flushed when the list is replaced or cleared, so the frames must not be
        // shared with images still in use.
        if (!this.animatedCapeFrames.isEmpty()) {
            this.animatedCapeFrames.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
        this.animatedCapeFrames = List.of();
        this.animatedCapeFrameIndex = 0;
        this.nextAnimatedCapeFrameAtMillis = 0L;
    }

    private static BufferedImage normalizeImportedCape(BufferedImage source) {
        // Order: dimension check, portrait kept as is, square cape layout unpacked to its front
        // face, anything else cover-cropped.
        if (source == null || !isAcceptedDimensions(source.getWidth(), source.getHeight())) {
            return null;
        }

        if (isPortraitArt(source)) {
            return copyArgb(source);
        }

        if (isVanillaCapeTexture(source)) {
            return normalizeVanillaCapeTexture(source);
        }

        return normalizeArtImportCover(source);
    }

    private static BufferedImage normalizeArtImportCover(BufferedImage source) {
        return normalizeArtImportCover(source, true);
    }

    private static BufferedImage normalizeArtImportCover(BufferedImage source, boolean trimPadding) {
        if (source == null || !isAcceptedDimensions(source.getWidth(), source.getHeight())) {
            return null;
        }

        // Width is the shorter side clamped to 64..2048 and height is twice that. Example:
        // 1920x1080 gives 1080x2160, 32x32 gives 64x128, 4000x3000 gives 2048x4096.
        int width = Math.min(2048, Math.max(64, Math.min(source.getHeight(), source.getWidth())));
        int height = width * 2;
        return resizeCover(source, width, height, trimPadding);
    }

    private static BufferedImage normalizeVanillaCapeTexture(BufferedImage source) {
        // Returns null for images that fail the texture-layout test.
        if (!isVanillaCapeTexture(source)) {
            return null;
        }

        return extractVanillaCapeFaces(source);
    }

    private static BufferedImage extractVanillaCapeFaces(BufferedImage source) {
        // The front face sits where CapeData.toVanillaCapeTexture draws it: across in units of
        // width / 128 and down in units of height / 64. A 1024 px texture copies a 160x512 region
        // starting at (16, 32), which is scaled back to 160x320 portrait art.
        int left = Math.round(2 * source.getWidth() / 128.0f);
        int top = Math.round(2 * source.getHeight() / 64.0f);
        // Clamped so the region stays inside the image when rounding would push it past the edge.
        int sourceWidth = Math.min(Math.round(20 * source.getWidth() / 128.0f), source.getWidth() - left);
        int sourceHeight = Math.min(Math.round(32 * source.getHeight() / 64.0f), source.getHeight() - top);
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return null;
        }

        // The copied region is stretched into a 1:2 portrait that keeps the region's width.
        BufferedImage art = new BufferedImage(sourceWidth, sourceWidth * 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = art.createGraphics();
        try {
            graphics.drawImage(source.getSubimage(left, top, sourceWidth, sourceHeight), 0, 0, sourceWidth, sourceWidth * 2, null);
        } finally {
            graphics.dispose();
        }
        return art;
    }

    private static BufferedImage normalizeSyncedCape(BufferedImage image) {
        if (isVanillaCapeTexture(image)) {
            // A texture-layout image no wider than RENDER_TEXTURE_SIZE keeps its size; larger ones
            // are shrunk to a square of that size with nearest-neighbour sampling.
            return image.getWidth() <= CapeData.RENDER_TEXTURE_SIZE
                    ? copyArgb(image)
                    : resize(image, CapeData.RENDER_TEXTURE_SIZE, CapeData.RENDER_TEXTURE_SIZE);
        }

        // Portrait or other art is first made 1:2 and then laid out as a cape texture; null when
        // the art has rejected dimensions.
        BufferedImage art = isPortraitArt(image) ? copyArgb(image) : normalizeArtImportCover(image);
        return art == null ? null : CapeData.toVanillaCapeTexture(art);
    }

    public static BufferedImage generateElytraTextureFromCape(BufferedImage capeImage) {
        BufferedImage art = toElytraSourceArt(capeImage);
        BufferedImage texture = new BufferedImage(ELYTRA_TEXTURE_WIDTH, ELYTRA_TEXTURE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        // With no usable art the result is a fully transparent 64x32 texture.
        if (art == null) {
            return texture;
        }

        // The art is split into left and right halves, each cover-resized to 10x20. An odd width
        // leaves out the middle column: at 161 px the halves are columns 0-79 and 81-160.
        int halfWidth = Math.max(1, art.getWidth() / 2);
        BufferedImage leftSource = copyArgb(art.getSubimage(0, 0, halfWidth, art.getHeight()));
        BufferedImage rightSource = copyArgb(art.getSubimage(art.getWidth() - halfWidth, 0, halfWidth, art.getHeight()));
        BufferedImage leftWing = resizeCoverNearest(leftSource, ELYTRA_FACE_WIDTH / 2, ELYTRA_FACE_HEIGHT);
        BufferedImage rightWing = resizeCoverNearest(rightSource, ELYTRA_FACE_WIDTH / 2, ELYTRA_FACE_HEIGHT);

        try {
            // The left wing fills x 24-33 and the right wing x 36-45, both over y 2-21; the border
            // is filled afterwards because it copies pixels out of these faces.
            drawImageNearest(texture, leftWing, ELYTRA_UV_X + ELYTRA_EDGE_SIZE, ELYTRA_UV_Y + ELYTRA_EDGE_SIZE, ELYTRA_FACE_WIDTH / 2, ELYTRA_FACE_HEIGHT);
            drawImageNearest(texture, rightWing, ELYTRA_UV_X + 14, ELYTRA_UV_Y + ELYTRA_EDGE_SIZE, ELYTRA_FACE_WIDTH / 2, ELYTRA_FACE_HEIGHT);
            fillElytraEdges(texture);
            return texture;
        } finally {
            // Temporary images are flushed even if drawing throws; art here is always a fresh
            // image, never the caller's.
            art.flush();
            leftSource.flush();
            rightSource.flush();
            leftWing.flush();
            rightWing.flush();
        }
    }

    private static BufferedImage toElytraSourceArt(BufferedImage source) {
        if (source == null) {
            return null;
        }

        if (isPortraitArt(source)) {
            return copyArgb(source);
        }

        if (isVanillaCapeTexture(source)) {
            return normalizeVanillaCapeTexture(source);
        }

        return normalizeArtImportCover(source);
    }

    private static void fillElytraEdges(BufferedImage texture) {
        // Each call repeats a face's outermost pixels into the 2-pixel border: column 24 fills
        // 22-23, column 33 fills 34-35, column 36 fills 46-47 and column 45 fills 56-57, over rows
        // 2-21; then row 2 (x 24-43) fills rows 0-1 and row 21 fills rows 22-23.
        copyImageColumn(texture, ELYTRA_UV_X + ELYTRA_EDGE_SIZE, ELYTRA_UV_X, ELYTRA_UV_Y + ELYTRA_EDGE_SIZE, ELYTRA_FACE_HEIGHT, ELYTRA_EDGE_SIZE);
        copyImageColumn(texture, 33, 34, ELYTRA_UV_Y + ELYTRA_EDGE_SIZE, ELYTRA_FACE_HEIGHT, ELYTRA_EDGE_SIZE);
        copyImageColumn(texture, 36, 46, ELYTRA_UV_Y + ELYTRA_EDGE_SIZE, ELYTRA_FACE_HEIGHT, ELYTRA_EDGE_SIZE);
        copyImageColumn(texture, 45, 56, ELYTRA_UV_Y + ELYTRA_EDGE_SIZE, ELYTRA_FACE_HEIGHT, ELYTRA_EDGE_SIZE);
        copyImageRow(texture, ELYTRA_UV_X + ELYTRA_EDGE_SIZE, ELYTRA_UV_Y + ELYTRA_EDGE_SIZE, ELYTRA_UV_X + ELYTRA_EDGE_SIZE, ELYTRA_UV_Y, ELYTRA_FACE_WIDTH, ELYTRA_EDGE_SIZE);
        copyImageRow(texture, ELYTRA_UV_X + ELYTRA_EDGE_SIZE, ELYTRA_UV_Y + ELYTRA_EDGE_SIZE + ELYTRA_FACE_HEIGHT - 1, ELYTRA_UV_X + ELYTRA_EDGE_SIZE, ELYTRA_UV_Y + ELYTRA_EDGE_SIZE + ELYTRA_FACE_HEIGHT, ELYTRA_FACE_WIDTH, ELYTRA_EDGE_SIZE);
    }

    private static void copyImageColumn(BufferedImage image, int sourceX, int targetX, int y, int height, int width) {
        // Target or source positions outside the image are skipped instead of throwing;
        // copyImageRow below applies the same checks.
        for (int column = 0; column < width; column++) {
            int targetColumn = targetX + column;
            if (targetColumn < 0 || targetColumn >= image.getWidth() || sourceX < 0 || sourceX >= image.getWidth()) {
                continue;
            }

            for (int row = 0; row < height; row++) {
                int targetY = y + row;
                if (targetY >= 0 && targetY < image.getHeight()) {
                    image.setRGB(targetColumn, targetY, image.getRGB(sourceX, targetY));
                }
            }
        }
    }

    private static void copyImageRow(BufferedImage image, int sourceX, int sourceY, int targetX, int targetY, int width, int height) {
        for (int row = 0; row < height; row++) {
            int currentTargetY = targetY + row;
            if (currentTargetY < 0 || currentTargetY >= image.getHeight() || sourceY < 0 || sourceY >= image.getHeight()) {
                continue;
            }

            for (int column = 0; column < width; column++) {
                int currentTargetX = targetX + column;
                int currentSourceX = sourceX + column;
                if (currentTargetX >= 0 && currentTargetX < image.getWidth() && currentSourceX >= 0 && currentSourceX < image.getWidth()) {
                    image.setRGB(currentTargetX, currentTargetY, image.getRGB(currentSourceX, sourceY));
                }
            }
        }
    }

    /**
     * Same cover arithmetic as resizeCover, but with nearest-neighbour sampling and without
     * trimming padding.
     */
    private static BufferedImage resizeCoverNearest(BufferedImage source, int width, int height) {
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = resized.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            double scale = Math.max(width / (double) source.getWidth(), height / (double) source.getHeight());
            int targetWidth = Math.max(width, (int) Math.ceil(source.getWidth() * scale));
            int targetHeight = Math.max(height, (int) Math.ceil(source.getHeight() * scale));
            int x = (width - targetWidth) / 2;
            int y = (height - targetHeight) / 2;
            graphics.drawImage(source, x, y, targetWidth, targetHeight, null);
        } finally {
            graphics.dispose();
        }
        return resized;
    }

    private static void drawImageNearest(BufferedImage target, BufferedImage source, int x, int y, int width, int height) {
        Graphics2D graphics = target.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            graphics.drawImage(source, x, y, width, height, null);
        } finally {
            graphics.dispose();
        }
    }

    private static boolean isPortraitArt(BufferedImage source) {
        // Exact 1:2 only: 160x320 qualifies, 160x321 does not.
        return source.getHeight() == source.getWidth() * 2;
    }

    private static boolean isVanillaCapeTexture(BufferedImage source) {
        // A square image at least the base texture size counts as a cape texture when little of it
        // lies outside the top-left region of 46 by 36 base units, scaled. Pixels are sampled on a
        // grid with step width / 128, for example every 8th pixel of a 1024 image.
        if (source == null || source.getWidth() != source.getHeight() || source.getWidth() < CapeData.VANILLA_BASE_TEXTURE_SIZE) {
            return false;
        }

        int scale = Math.max(1, source.getWidth() / CapeData.VANILLA_BASE_TEXTURE_SIZE);
        int usedRight = Math.min(source.getWidth(), 46 * scale);
        int usedBottom = Math.min(source.getHeight(), 36 * scale);
        int sampled = 0;
        int opaqueOutsideUsedArea = 0;
        int step = Math.max(1, source.getWidth() / 128);
        for (int y = 0; y < source.getHeight(); y += step) {
            for (int x = 0; x < source.getWidth(); x += step) {
                if (x >= usedRight || y >= usedBottom) {
                    sampled++;
                    if ((source.getRGB(x, y) >>> 24 & 0xFF) > 8) {
                        opaqueOutsideUsedArea++;
                    }
                }
            }
        }

        // Accepted when at most 8% of the samples outside that region have alpha above 8: of 100
        // samples, 8 opaque ones pass and 9 fail. No samples outside at all also passes.
        return sampled == 0 || (double) opaqueOutsideUsedArea / sampled <= 0.08D;
    }

    private static BufferedImage copyArgb(BufferedImage source) {
        // Redraws into a new TYPE_INT_ARGB image, so later code can rely on that pixel format and
        // never writes into the source.
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.drawImage(source, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    private static boolean isAcceptedDimensions(int width, int height) {
        // Exact 1:1, 2:1 and 1:2 shapes pass directly; other shapes need an aspect ratio from 0.2
        // to 5. Example: 1000x300 (3.33) passes, 1000x150 (6.67) fails, and any side over 4096
        // fails.
        if (width <= 0 || height <= 0 || width > MAX_ACCEPTED_DIMENSION || height > MAX_ACCEPTED_DIMENSION) {
            return false;
        }

        if (width == height || width == height * 2 || height == width * 2) {
            return true;
        }

        double aspect = width / (double) height;
        return aspect >= 0.20D && aspect <= 5.00D;
    }

    private static BufferedImage readValidatedPng(Path path, long maxBytes) throws IOException {
        // The file size is checked before reading, so an oversized file is never loaded into
        // memory.
        long size = Files.size(path);
        if (size <= PNG_SIGNATURE.length || size > maxBytes) {
            throw new IOException("PNG fora do limite permitido: " + size + " bytes");
        }
        return readValidatedPng(Files.readAllBytes(path), maxBytes);
    }

    private ImportedLocalImage readValidatedLocalImportImage(Path path, long maxBytes) throws IOException {
        long size = Files.size(path);
        // The lower of the given limit and the configured maxCapeSizeBytes applies, and the file
        // must be longer than the shortest signature checked.
        long effectiveMaxBytes = Math.min(maxBytes, this.config.maxCapeSizeBytes());
        if (size <= JPEG_SIGNATURE.length || size > effectiveMaxBytes) {
            throw new IOException("Imagem fora do limite permitido: " + size + " bytes");
        }

        byte[] bytes = Files.readAllBytes(path);
        // The format is chosen from the leading bytes, not the file extension: GIFs go through
        // frame decoding, PNG and JPEG through the single-image reader.
        if (hasSignature(bytes, GIF87_SIGNATURE) || hasSignature(bytes, GIF89_SIGNATURE)) {
            return readValidatedGifImage(bytes);
        }
        if (hasSignature(bytes, PNG_SIGNATURE) || hasSignature(bytes, JPEG_SIGNATURE)) {
            // Still images carry no frames and are not animated.
            return new ImportedLocalImage(readValidatedImage(bytes), List.of(), false);
        }

        throw new IOException("Formato de imagem nao suportado. Use PNG, JPG, JPEG ou GIF.");
    }

    private static BufferedImage readValidatedPng(byte[] bytes) throws IOException {
        return readValidatedPng(bytes, MAX_DECOMPRESSED_PNG_BYTES);
    }

    private static BufferedImage readValidatedPng(byte[] bytes, long maxBytes) throws IOException {
        // Bytes are limited to maxBytes and must carry the PNG signature, so other formats ImageIO
        // could read are refused here.
        if (bytes == null || bytes.length <= PNG_SIGNATURE.length || bytes.length > maxBytes) {
            throw new IOException("PNG fora do limite permitido");
        }

        if (!hasSignature(bytes, PNG_SIGNATURE)) {
            throw new IOException("Arquivo nao possui assinatura PNG valida");
        }

        return readValidatedImage(bytes);
    }

    private static BufferedImage readValidatedImage(byte[] bytes) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (input == null) {
                throw new IOException("Nao foi possivel abrir a imagem");
            }

            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("Imagem sem leitor disponivel");
            }

            ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                // Width and height come from the header, so oversized images are rejected before
                // reader.read allocates their pixels; the first matching reader is the one used.
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (!isAcceptedDimensions(width, height)) {
                    throw new IOException("Resolucao de imagem rejeitada: " + width + "x" + height);
                }

                BufferedImage imported = reader.read(0);
                if (imported == null) {
                    throw new IOException("Imagem vazia");
                }

                return copyArgb(imported);
            } finally {
                reader.dispose();
            }
        }
    }

    private ImportedLocalImage readValidatedGifImage(byte[] bytes) throws IOException {
        // Turning animated GIFs off in config rejects every GIF, single-frame ones included.
        if (!this.config.animatedGifEnabled()) {
            throw new IOException("GIF animado desativado na configuracao");
        }

        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (input == null) {
                throw new IOException("Nao foi possivel abrir o GIF");
            }

            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            // The GIF reader is looked up by format name, since the caller has already matched the
            // GIF signature.
            if (!readers.hasNext()) {
                throw new IOException("GIF sem leitor disponivel");
            }

            ImageReader reader = readers.next();
            try {
                // seekForwardOnly is false because frames and their metadata are read by index.
                reader.setInput(input, false, true);
                List<AnimatedCapeFrame> frames = new ArrayList<>();
                BufferedImage primaryFrame = null;
                // At least one frame is read even if the config asks for zero.
                int maxFrames = Math.max(1, this.config.animatedGifMaxFrames());
                // A frame may cover only part of the logical screen (optimised GIFs store just
                // what changed), so each one is drawn at its offset over what the earlier frames
                // left on this screen, which its disposal method then clears or restores.
                IIOMetadata streamMetadata = reader.getStreamMetadata();
                BufferedImage screen = null;
                // The frames of an animation keep their transparent borders, since trimming each
                // one to its own bounds would shift them against each other.
                boolean animation = maxFrames > 1 && reader.getNumImages(true) > 1;
                // Reading stops at the configured frame limit or at the end of the file; a frame
                // with a rejected screen size or art that can't be normalised is skipped rather
                // than ending the loop.
                for (int index = 0; index < maxFrames; index++) {
                    BufferedImage frame;
                    try {
                        // An IndexOutOfBoundsException from reader.read marks the end of the
                        // frames.
                        frame = reader.read(index);
                    } catch (IndexOutOfBoundsException exception) {
                        break;
                    }

                    if (frame == null) {
                        break;
                    }
                    IIOMetadata frameMetadata = reader.getImageMetadata(index);
                    int left = Integer.parseInt(gifAttribute(frameMetadata, "ImageDescriptor", "imageLeftPosition"));
                    int top = Integer.parseInt(gifAttribute(frameMetadata, "ImageDescriptor", "imageTopPosition"));
                    // The screen size is fixed by the first accepted frame: the logical screen
                    // from the stream metadata, enlarged when the frame plus its offset goes past
                    // it. Missing attributes read as 0, so a missing screen size falls back to the
                    // frame's own extent.
                    int screenWidth = screen != null ? screen.getWidth()
                            : Math.max(left + frame.getWidth(), Integer.parseInt(gifAttribute(streamMetadata, "LogicalScreenDescriptor", "logicalScreenWidth")));
                    int screenHeight = screen != null ? screen.getHeight()
                            : Math.max(top + frame.getHeight(), Integer.parseInt(gifAttribute(streamMetadata, "LogicalScreenDescriptor", "logicalScreenHeight")));
                    if (!isAcceptedDimensions(screenWidth, screenHeight)) {
                        frame.flush();
                        continue;
                    }
                    if (screen == null) {
                        screen = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_ARGB);
                    }
                    String disposal = gifAttribute(frameMetadata, "GraphicControlExtension", "disposalMethod");
                    // restoreToPrevious snapshots the screen before drawing and swaps it back
                    // afterwards, and restoreToBackgroundColor clears the frame's rectangle
                    // afterwards; either way composed is captured in between, so it shows the
                    // frame as displayed.
                    BufferedImage previous = "restoreToPrevious".equals(disposal) ? copyArgb(screen) : null;
                    Graphics2D graphics = screen.createGraphics();
                    graphics.drawImage(frame, left, top, null);
                    BufferedImage composed = copyArgb(screen);
                    if ("restoreToBackgroundColor".equals(disposal)) {
                        graphics.setComposite(AlphaComposite.Clear);
                        graphics.fillRect(left, top, frame.getWidth(), frame.getHeight());
                    }
                    graphics.dispose();
                    if (previous != null) {
                        screen = previous;
                    }
                    frame.flush();

                    // composed is flushed once normalised; the art is then turned into a 512 cape
                    // texture and an elytra texture and flushed as well.
                    BufferedImage art = normalizeArtImportCover(composed, !animation);
                    composed.flush();
                    if (art == null) {
                        continue;
                    }

                    // A copy of the first accepted frame is the still image that CapeData and
                    // highResolutionArt are built from.
                    if (primaryFrame == null) {
                        primaryFrame = copyArgb(art);
                    }
                    frames.add(new AnimatedCapeFrame(
                            CapeData.toVanillaCapeTexture(art, ANIMATED_CAPE_TEXTURE_SIZE),
                            generateElytraTextureFromCape(art),
                            gifFrameDelayMillis(reader, index)
                    ));
                    art.flush();
                }

                if (primaryFrame == null) {
                    throw new IOException("GIF sem frame valido");
                }

                // With a single accepted frame the result is a still image with no frame list.
                return new ImportedLocalImage(primaryFrame, frames.size() > 1 ? frames : List.of(), frames.size() > 1);
            } finally {
                reader.dispose();
            }
        }
    }

    private long gifFrameDelayMillis(ImageReader reader, int frameIndex) {
        // The floor is the largest of 33 ms, the configured minimum delay and 1000 / max fps. GIF
        // delays are in hundredths of a second, so delayTime 5 gives 50 ms. Example: minimum 20
        // and max fps 30 give a floor of 33; delayTime 0 yields 33 ms and delayTime 200 is capped
        // at 1000 ms.
        long minimumDelay = Math.max(33L, Math.max(this.config.animatedGifMinFrameDelayMillis(), 1000L / Math.max(1, this.config.animatedGifMaxFps())));
        try {
            IIOMetadata metadata = reader.getImageMetadata(frameIndex);
            Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
            Node graphicControl = findNode(root, "GraphicControlExtension");
            if (graphicControl == null || graphicControl.getAttributes() == null) {
                return minimumDelay;
            }

            Node delay = graphicControl.getAttributes().getNamedItem("delayTime");
            if (delay == null) {
                return minimumDelay;
            }

            long delayMillis = Long.parseLong(delay.getNodeValue()) * 10L;
            return Math.max(minimumDelay, Math.min(MAX_GIF_FRAME_DELAY_MILLIS, delayMillis));
        } catch (IOException | RuntimeException exception) {
            // Missing or unparsable metadata falls back to the floor rather than failing the
            // import.
            return minimumDelay;
        }
    }

    /**
     * Reads an attribute of the GIF reader's native metadata tree, "0" when it is missing.
     */
    private static String gifAttribute(IIOMetadata metadata, String nodeName, String attributeName) {
        Node node = metadata == null ? null : findNode(metadata.getAsTree(metadata.getNativeMetadataFormatName()), nodeName);
        Node attribute = node == null || node.getAttributes() == null ? null : node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? "0" : attribute.getNodeValue();
    }

    private static Node findNode(Node node, String nodeName) {
        // Depth-first search that returns the first match in document order, the starting node
        // included.
        if (node == null) {
            return null;
        }

        if (nodeName.equals(node.getNodeName())) {
            return node;
        }

        NodeList children = node.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            Node found = findNode(children.item(index), nodeName);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    private static boolean hasSignature(byte[] bytes, byte[] signature) {
        // Compares only the first signature.length bytes; shorter arrays never match.
        if (bytes == null || signature == null || bytes.length < signature.length) {
            return false;
        }

        for (int index = 0; index < signature.length; index++) {
            if (bytes[index] != signature[index]) {
                return false;
            }
        }

        return true;
    }

    private static byte[] toPngBytes(BufferedImage image) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", output);
        return output.toByteArray();
    }

    private static byte[] compress(byte[] bytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(bytes);
        }
        return output.toByteArray();
    }

    private static byte[] decompressLimited(byte[] compressed, long maxDecompressedBytes) throws IOException {
        // Counts bytes as they stream and throws as soon as the total passes the limit, before the
        // chunk that crossed it is kept, so a small payload that inflates hugely is cut off after
        // at most one more 8 KiB read.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0L;

        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            int read;
            while ((read = gzip.read(buffer)) >= 0) {
                total += read;
                if (total > maxDecompressedBytes) {
                    throw new IOException("PNG descompactado excede o limite");
                }
                output.write(buffer, 0, read);
            }
        }

        return output.toByteArray();
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder builder = new StringBuilder(hash.length * 2);
            // Lowercase hex, two digits per byte, so a SHA-256 result is 64 characters.
            for (byte value : hash) {
                builder.append(String.format("%02x", value));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 indisponivel", exception);
        }
    }

    public static boolean isSha256Hash(String hash) {
        // Accepts exactly 64 hex digits in either case.
        return hash != null && hash.matches("(?i)[0-9a-f]{64}");
    }

    public static byte[] decodeRelayPayload(String base64) throws IOException {
        if (base64 == null || base64.isBlank()) {
            return new byte[0];
        }

        // Invalid Base64 makes the decoder throw IllegalArgumentException, not IOException.
        byte[] bytes = Base64.getDecoder().decode(base64);
        if (bytes.length > CapePackets.MAX_COMPRESSED_CAPE_BYTES) {
            throw new IOException("Payload HTTP excede o limite permitido");
        }
        return bytes;
    }

    public static byte[] decodeCloudPayload(String base64, int maxBytes) throws IOException {
        if (base64 == null || base64.isBlank()) {
            return new byte[0];
        }

        // Rejects long text before decoding: Base64 grows data by 4/3, so 1.4 plus 16 leaves
        // slack, and maxBytes 1000 allows 1416 characters; the decoded length is then checked
        // exactly.
        double maxBase64Length = Math.ceil(maxBytes * 1.4D) + 16.0D;
        if (base64.length() > maxBase64Length) {
            throw new IOException("Payload Cloud excede o limite permitido");
        }

        byte[] bytes = Base64.getDecoder().decode(base64);
        if (bytes.length > maxBytes) {
            throw new IOException("PNG Cloud excede o limite permitido");
        }
        return bytes;
    }

    private void saveCachedCape(UUID uuid, String hash, BufferedImage image) {
        if (uuid == null || hash == null || hash.isBlank() || image == null) {
            return;
        }

        try {
            Path cacheFile = cachedCapeFile(uuid, hash);
            Files.createDirectories(cacheFile.getParent());
            // The count rises only when a new file appears; writing the same UUID and hash again
            // overwrites without counting twice.
            boolean newFile = Files.notExists(cacheFile);
            ImageIO.write(image, "PNG", cacheFile.toFile());
            if (newFile) {
                this.cachedCapeCountValue.incrementAndGet();
            }
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel salvar cache da capa {}.", uuid, exception);
        }
    }

    private Path cachedCapeFile(UUID uuid, String hash) {
        // Layout is remote-cache/<uuid>/<hash>.png, so each UUID keeps one file per distinct hash.
        return this.cacheDir.resolve(uuid.toString()).resolve(hash + ".png");
    }

    private void loadRemoteCacheIndex() {
        if (Files.notExists(this.cacheIndexFile)) {
            return;
        }

        try {
            String json = Files.readString(this.cacheIndexFile, StandardCharsets.UTF_8);
            // Entries with a malformed hash or UUID are skipped, and the cached-cape count is
            // seeded from visible index entries rather than from the files on disk.
            RemoteCapeIndex index = this.gson.fromJson(json, RemoteCapeIndex.class);
            if (index == null || index.capes() == null) {
                return;
            }

            for (RemoteCapeMetadata metadata : index.capes()) {
                if (metadata == null || !isSha256Hash(metadata.hash())) {
                    continue;
                }

                try {
                    UUID uuid = UUID.fromString(metadata.uuid());
                    this.remoteMetadata.put(uuid, metadata);
                    this.remoteHashes.put(uuid, metadata.hash());
                    if (metadata.visible()) {
                        this.cachedCapeCountValue.incrementAndGet();
                    }
                } catch (IllegalArgumentException ignored) {
                    // Ignora entradas com UUID invalido.
                }
            }
        } catch (JsonSyntaxException | IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel carregar o indice do cache remoto.", exception);
        }
    }

    private void scheduleRemoteCacheIndexSave() {
        this.remoteMetadataSavePending = true;
        // Each call pushes the write to 1.5 s after the latest change, so a burst of cloud updates
        // writes the index once.
        this.nextRemoteMetadataSaveAtMillis = System.currentTimeMillis() + 1500L;
    }

    private void saveRemoteCacheIndexNow() {
        try {
            Files.createDirectories(this.cacheDir);
            // A snapshot of the map is serialised, so later updates don't affect this write; the
            // flag is cleared even on failure, and the next change schedules another attempt.
            RemoteCapeIndex index = new RemoteCapeIndex(List.copyOf(this.remoteMetadata.values()));
            Files.writeString(this.cacheIndexFile, this.gson.toJson(index), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            this.logger.warn("[AdaptiveCapes] Nao foi possivel salvar o indice do cache remoto.", exception);
        } finally {
            this.remoteMetadataSavePending = false;
        }
    }

    private void cleanupOldCache(int cacheDays) {
        CompletableFuture.runAsync(() -> {
            if (Files.notExists(this.cacheDir)) {
                return;
            }

            // Cutoff in epoch milliseconds; the 24L keeps the product in long arithmetic. Example:
            // 30 days is 2,592,000,000 ms before now.
            long limit = System.currentTimeMillis() - (cacheDays * 24L * 60L * 60L * 1000L);
            try (Stream<Path> walk = Files.walk(this.cacheDir)) {
                List<Path> files = walk.filter(Files::isRegularFile).toList();
                for (Path file : files) {
                    // Files are aged by last-modified time and metadata entries by lastSeen, so
                    // the two are pruned independently; the index save is scheduled even when
                    // nothing was removed.
                    if (Files.getLastModifiedTime(file).toMillis() < limit) {
                        Files.deleteIfExists(file);
                        this.cachedCapeCountValue.updateAndGet(count -> Math.max(0, count - 1));
                    }
                }
                this.remoteMetadata.entrySet().removeIf(entry -> entry.getValue().lastSeen() < limit);
                scheduleRemoteCacheIndexSave();
            } catch (IOException exception) {
                this.logger.warn("[AdaptiveCapes] Nao foi possivel limpar cache antigo de capas.", exception);
            }
        }, IO_EXECUTOR);
    }

    private static String safeUsername(String username) {
        // Keeps only ASCII letters, digits and underscores: "Ab c_1!" becomes "Abc_1".
        return username == null ? "" : username.replaceAll("[^A-Za-z0-9_]", "");
    }

    private static int argbToAbgr(int argb) {
        // Swaps red and blue while keeping alpha and green: 0xFF112233 becomes 0xFF332211. The red
        // shift is signed, but the mask keeps it to 8 bits.
        int alpha = argb & 0xFF000000;
        int red = (argb >> 16) & 0xFF;
        int green = argb & 0x0000FF00;
        int blue = (argb & 0xFF) << 16;
        return alpha | blue | green | red;
    }

    private class_2960 nextLocalTextureIdentifier() {
        // The UUID appears without dashes in the path, and "pending" is used before a player is
        // bound.
        String owner = this.localUuid == null ? "pending" : this.localUuid.toString().replace("-", "");
        return class_2960.method_60655("adaptivecapes", "dynamic_capes/local/" + owner + "/" + (++this.localTextureVersion));
    }

    private class_2960 nextLocalElytraTextureIdentifier() {
        String owner = this.localUuid == null ? "pending" : this.localUuid.toString().replace("-", "");
        return class_2960.method_60655("adaptivecapes", "dynamic_elytra/local/" + owner + "/" + this.localTextureVersion);
    }

    private class_2960 nextSyncedTextureIdentifier(UUID uuid) {
        // merge starts a UUID's counter at 1 and adds 1 on each call; cape and elytra counters
        // live in separate maps but advance together in registerTexture.
        int version = this.textureVersions.merge(uuid, 1, Integer::sum);
        return class_2960.method_60655("adaptivecapes", "dynamic_capes/synced/" + uuid.toString().replace("-", "") + "/" + version);
    }

    private class_2960 nextSyncedElytraTextureIdentifier(UUID uuid) {
        int version = this.elytraTextureVersions.merge(uuid, 1, Integer::sum);
        return class_2960.method_60655("adaptivecapes", "dynamic_elytra/synced/" + uuid.toString().replace("-", "") + "/" + version);
    }

    private static void destroyRegisteredTexture(class_310 client, class_2960 identifier) {
        if (client == null || identifier == null) {
            return;
        }

        try {
            // A runtime failure from method_4615 is swallowed, so cleanup of an old identifier
            // never aborts the update that replaced it.
            client.method_1531().method_4615(identifier);
        } catch (RuntimeException ignored) {
            // Falhas ao destruir a textura anterior sao ignoradas.
        }
    }

    private static void close(class_1043 texture) {
        if (texture != null) {
            texture.close();
        }
    }

    /**
     * Network payload: gzip of the PNG plus the hash of the uncompressed PNG, with empty bytes
     * when hidden or when no size fit.
     */
    public record CapeSyncPayload(boolean visible, String hash, byte[] compressedPng) {
    }

    /**
     * Cloud upload: raw PNG bytes, an empty hash when hidden, and updatedAt set to the build time.
     */
    public record CapeCloudPayload(String hash, String username, boolean visible, byte[] capePng, long updatedAt) {
    }

    /**
     * Result of decodeCompressedCape, passed from the IO thread to texture setup and caching.
     */
    private record DecodedCape(String hash, BufferedImage image) {
    }

    private record ImportedLocalImage(BufferedImage image, List<AnimatedCapeFrame> frames, boolean animated) {
        /**
         * Releases the still image and both images of every frame; the importers call it when they
         * abandon an import.
         */
        private void close() {
            this.image.flush();
            this.frames.forEach(frame -> {
                frame.capeTexture().flush();
                frame.elytraTexture().flush();
            });
        }
    }

    /**
     * One GIF frame: its 512 cape texture, the derived elytra texture and its clamped delay.
     */
    private record AnimatedCapeFrame(BufferedImage capeTexture, BufferedImage elytraTexture, long delayMillis) {
    }

    /**
     * Gson shape of index.json: an object holding a capes array.
     */
    private record RemoteCapeIndex(List<RemoteCapeMetadata> capes) {
    }

    /**
     * One index entry: uuid is kept as a string and checked on load, source is CLOUD for the
     * entries written here, and lastSeen is refreshed whenever the cape is seen again.
     */
    public record RemoteCapeMetadata(String uuid, String username, String hash, long updatedAt, long lastSeen, String source,
            boolean visible) {
    }
}
