/*
 * Reads cape display, sync, cloud, elytra, animated-GIF, size-limit and credit settings from a
 * properties file in a directory the caller passes, falling back per key to the field defaults,
 * clamping numbers into fixed ranges and normalizing strings. load writes a fresh file when none
 * exists and otherwise rewrites it after parsing, so a key that load reads but save does not write
 * would vanish from the file after the next load. Callers then read values through accessor
 * methods. Only some settings have setters, and changes made through them reach disk only when
 * save is called again. The nested SyncMode enum turns free text into a mode and falls back when
 * the text does not match.
 */
package com.zenvevio.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class CapeConfig {
    /**
     * Resolved against the directory argument in both load and save, so the two must be given the
     * same directory to round-trip.
     */
    private static final String FILE_NAME = "adaptivecapes.properties";
    public static final String DEFAULT_CLOUD_BASE_URL = "http://203.0.113.10:8787/api/v1";

    private boolean capeVisible = true;
    private boolean syncEnabled = true;
    /**
     * Empty by default, which keeps hasHttpRelayConfigured false until a URL starting with http is
     * set or loaded.
     */
    private String syncBaseUrl = "";
    /**
     * The field default is LOCAL_ONLY, but unparseable file text and a null passed to the setter
     * both give SERVER_RELAY instead.
     */
    private SyncMode syncMode = SyncMode.LOCAL_ONLY;
    private boolean cloudSyncEnabled = true;
    private String cloudBaseUrl = DEFAULT_CLOUD_BASE_URL;
    private boolean cloudUploadEnabled = true;
    private boolean cloudDownloadEnabled = true;
    private int cloudPollIntervalSeconds = 30;
    private int cloudRequestTimeoutSeconds = 15;
    /**
     * Default of 1 MiB lies inside the 64 KiB to 4 MiB range that load clamps this key to.
     */
    private int cloudMaxCapeSizeBytes = 1024 * 1024;
    private int cloudCacheDays = 30;
    private int cloudRetryAttempts = 3;
    private boolean cloudCompressionEnabled = true;
    private boolean elytraCustomEnabled = true;
    private boolean elytraUseCapeDesign = true;
    private String elytraSplitMode = "center";
    private int animatedGifMaxFps = 30;
    /**
     * The default equals the lower clamp bound, and 1000 / 30 rounds down to 33, the same rate as
     * the 30 fps cap above.
     */
    private int animatedGifMinFrameDelayMillis = 33;
    private int animatedGifMaxFrames = 300;
    private boolean animatedGifEnabled = true;
    /**
     * Default 24 MiB, clamped on load to between 64 KiB and 50 MiB.
     */
    private int maxCapeSizeBytes = 24 * 1024 * 1024;
    /**
     * Default 10 MiB, clamped on load to between 1 MiB and 100 MiB.
     */
    private int maxDecompressedBytes = 10 * 1024 * 1024;
    private boolean sponsorCreditEnabled = true;
    private String sponsorCreditText = "Este mod só foi possível graças ao apoio da NuvemAlfa — hospedagem Minecraft rápida, estável e confiável.";
    private String sponsorCreditUrl = "https://nuvemalfa.example/aff/32";

    /**
     * Returns a fully usable config in every case: defaults when the file is missing or
     * unreadable, parsed and clamped values otherwise. An absent key leaves its field default in
     * place, because each default is passed as the fallback to getProperty.
     */
    public static CapeConfig load(Path configDir) {
        Path file = configDir.resolve(FILE_NAME);
        CapeConfig config = new CapeConfig();

        if (Files.notExists(file)) {
            config.save(configDir);
            return config;
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
            config.capeVisible = Boolean.parseBoolean(properties.getProperty("capeVisible", Boolean.toString(config.capeVisible)));
            config.syncEnabled = Boolean.parseBoolean(properties.getProperty("syncEnabled", Boolean.toString(config.syncEnabled)));
            config.syncBaseUrl = properties.getProperty("syncBaseUrl", config.syncBaseUrl).trim();
            config.syncMode = SyncMode.from(properties.getProperty("syncMode", config.syncMode.name()));
            config.cloudSyncEnabled = Boolean.parseBoolean(properties.getProperty("cloudSyncEnabled", Boolean.toString(config.cloudSyncEnabled)));
            config.cloudBaseUrl = properties.getProperty("cloudBaseUrl", config.cloudBaseUrl).trim();
            // A blank value, or one containing either of the two listed substrings, is replaced
            // with the built-in default, so such a stored URL never reaches callers.
            if (config.cloudBaseUrl.isBlank() || config.cloudBaseUrl.contains("SEU-DOMINIO") || config.cloudBaseUrl.contains("onrender.com")) config.cloudBaseUrl = DEFAULT_CLOUD_BASE_URL;
            config.cloudUploadEnabled = Boolean.parseBoolean(properties.getProperty("cloudUploadEnabled", Boolean.toString(config.cloudUploadEnabled)));
            config.cloudDownloadEnabled = Boolean.parseBoolean(properties.getProperty("cloudDownloadEnabled", Boolean.toString(config.cloudDownloadEnabled)));
            config.cloudPollIntervalSeconds = intProperty(properties, "cloudPollIntervalSeconds", config.cloudPollIntervalSeconds, 20, 180);
            config.cloudRequestTimeoutSeconds = intProperty(properties, "cloudRequestTimeoutSeconds", config.cloudRequestTimeoutSeconds, 2, 60);
            config.cloudMaxCapeSizeBytes = intProperty(properties, "cloudMaxCapeSizeBytes", config.cloudMaxCapeSizeBytes, 64 * 1024, 4 * 1024 * 1024);
            config.cloudCacheDays = intProperty(properties, "cloudCacheDays", config.cloudCacheDays, 1, 365);
            config.cloudRetryAttempts = intProperty(properties, "cloudRetryAttempts", config.cloudRetryAttempts, 0, 10);
            config.cloudCompressionEnabled = Boolean.parseBoolean(properties.getProperty("cloudCompressionEnabled", Boolean.toString(config.cloudCompressionEnabled)));
            config.elytraCustomEnabled = Boolean.parseBoolean(properties.getProperty("elytraCustomEnabled", Boolean.toString(config.elytraCustomEnabled)));
            config.elytraUseCapeDesign = Boolean.parseBoolean(properties.getProperty("elytraUseCapeDesign", Boolean.toString(config.elytraUseCapeDesign)));
            // The value is read and trimmed twice; a blank result becomes "center", and any other
            // text is kept as is without checking it against a known set of modes.
            config.elytraSplitMode = properties.getProperty("elytraSplitMode", config.elytraSplitMode).trim().isBlank() ? "center" : properties.getProperty("elytraSplitMode", config.elytraSplitMode).trim();
            config.animatedGifMaxFps = intProperty(properties, "animatedGifMaxFps", config.animatedGifMaxFps, 1, 30);
            config.animatedGifMinFrameDelayMillis = intProperty(properties, "animatedGifMinFrameDelayMillis", config.animatedGifMinFrameDelayMillis, 33, 1000);
            config.animatedGifMaxFrames = intProperty(properties, "animatedGifMaxFrames", config.animatedGifMaxFrames, 1, 300);

            config.animatedGifEnabled = Boolean.parseBoolean(properties.getProperty("animatedGifEnabled", Boolean.toString(config.animatedGifEnabled)));
            config.maxCapeSizeBytes = intProperty(properties, "maxCapeSizeBytes", config.maxCapeSizeBytes, 64 * 1024, 50 * 1024 * 1024);
            config.maxDecompressedBytes = intProperty(properties, "maxDecompressedBytes", config.maxDecompressedBytes, 1024 * 1024, 100 * 1024 * 1024);
            config.sponsorCreditEnabled = Boolean.parseBoolean(properties.getProperty("sponsorCreditEnabled", Boolean.toString(config.sponsorCreditEnabled)));
            // The text is trimmed, and blank text falls back to the built-in credit text on the
            // next line.
            config.sponsorCreditText = properties.getProperty("sponsorCreditText", config.sponsorCreditText).trim();
            if (config.sponsorCreditText.isBlank()) config.sponsorCreditText = "Este mod só foi possível graças ao apoio da NuvemAlfa — hospedagem Minecraft rápida, estável e confiável.";
            config.sponsorCreditUrl = properties.getProperty("sponsorCreditUrl", config.sponsorCreditUrl).trim();
            // Any stored link other than the built-in one is replaced, so after load this field
            // always holds that built-in value.
            if (!config.sponsorCreditUrl.equals("https://nuvemalfa.example/aff/32")) config.sponsorCreditUrl = "https://nuvemalfa.example/aff/32";
        } catch (IOException ignored) {
            // A file that could not be read is left as it is rather than overwritten with defaults.
            return config;
        }
        // Saving after every load writes clamped and normalized values back, along with keys added
        // since the file was created.
        config.save(configDir);
        return config;
    }

    /**
     * Creates the directory if needed and overwrites the whole file with every current value. Any
     * IOException is swallowed, so a failed write leaves the in-memory values as they are and
     * gives the caller no signal. Properties.store does not keep insertion order, so the keys in
     * the written file may appear in any order.
     */
    public void save(Path configDir) {
        try {
            Files.createDirectories(configDir);
            Properties properties = new Properties();
            properties.setProperty("capeVisible", Boolean.toString(this.capeVisible));
            properties.setProperty("syncEnabled", Boolean.toString(this.syncEnabled));
            properties.setProperty("syncBaseUrl", this.syncBaseUrl);
            properties.setProperty("syncMode", this.syncMode.name());
            properties.setProperty("cloudSyncEnabled", Boolean.toString(this.cloudSyncEnabled));
            properties.setProperty("cloudBaseUrl", this.cloudBaseUrl);
            properties.setProperty("cloudUploadEnabled", Boolean.toString(this.cloudUploadEnabled));
            properties.setProperty("cloudDownloadEnabled", Boolean.toString(this.cloudDownloadEnabled));
            properties.setProperty("cloudPollIntervalSeconds", Integer.toString(this.cloudPollIntervalSeconds));
            properties.setProperty("cloudRequestTimeoutSeconds", Integer.toString(this.cloudRequestTimeoutSeconds));
            properties.setProperty("cloudMaxCapeSizeBytes", Integer.toString(this.cloudMaxCapeSizeBytes));
            properties.setProperty("cloudCacheDays", Integer.toString(this.cloudCacheDays));
            properties.setProperty("cloudRetryAttempts", Integer.toString(this.cloudRetryAttempts));
            properties.setProperty("cloudCompressionEnabled", Boolean.toString(this.cloudCompressionEnabled));
            properties.setProperty("elytraCustomEnabled", Boolean.toString(this.elytraCustomEnabled));
            properties.setProperty("elytraUseCapeDesign", Boolean.toString(this.elytraUseCapeDesign));
            properties.setProperty("elytraSplitMode", this.elytraSplitMode);
            properties.setProperty("animatedGifMaxFps", Integer.toString(this.animatedGifMaxFps));
            properties.setProperty("animatedGifMinFrameDelayMillis", Integer.toString(this.animatedGifMinFrameDelayMillis));
            properties.setProperty("animatedGifMaxFrames", Integer.toString(this.animatedGifMaxFrames));
            properties.setProperty("animatedGifEnabled", Boolean.toString(this.animatedGifEnabled));
            properties.setProperty("maxCapeSizeBytes", Integer.toString(this.maxCapeSizeBytes));
            properties.setProperty("maxDecompressedBytes", Integer.toString(this.maxDecompressedBytes));
            properties.setProperty("sponsorCreditEnabled", Boolean.toString(this.sponsorCreditEnabled));
            properties.setProperty("sponsorCreditText", this.sponsorCreditText);
            properties.setProperty("sponsorCreditUrl", this.sponsorCreditUrl);
            try (OutputStream output = Files.newOutputStream(configDir.resolve(FILE_NAME))) {
                properties.store(output, "Configuracao do AdaptiveCapes");
            }
        } catch (IOException ignored) {
        }
    }

    public boolean capeVisible() { return this.capeVisible; }
    public void setCapeVisible(boolean visible) { this.capeVisible = visible; }
    public boolean syncEnabled() { return this.syncEnabled; }
    public void setSyncEnabled(boolean syncEnabled) { this.syncEnabled = syncEnabled; }
    public String syncBaseUrl() { return this.syncBaseUrl; }
    /**
     * Null becomes an empty string and other input is trimmed, so syncBaseUrl never holds null and
     * the isBlank check below cannot throw.
     */
    public void setSyncBaseUrl(String syncBaseUrl) { this.syncBaseUrl = syncBaseUrl == null ? "" : syncBaseUrl.trim(); }
    public SyncMode syncMode() { return this.syncMode; }
    /**
     * Null maps to SERVER_RELAY, matching what SyncMode.from returns for null.
     */
    public void setSyncMode(SyncMode mode) { this.syncMode = mode == null ? SyncMode.SERVER_RELAY : mode; }
    /**
     * True only when syncing is on and the URL starts with "http", which covers both http and
     * https. The current syncMode is not consulted.
     */
    public boolean hasHttpRelayConfigured() { return this.syncEnabled && !this.syncBaseUrl.isBlank() && this.syncBaseUrl.startsWith("http"); }

    public boolean cloudSyncEnabled() { return this.cloudSyncEnabled; }
    public void setCloudSyncEnabled(boolean enabled) { this.cloudSyncEnabled = enabled; }
    public String cloudBaseUrl() { return this.cloudBaseUrl; }
    /**
     * Unlike load, the setter keeps a blank value. Traced: setCloudBaseUrl("") makes
     * hasCloudConfigured false, save writes the empty string, and the next load replaces it with
     * the default URL.
     */
    public void setCloudBaseUrl(String cloudBaseUrl) { this.cloudBaseUrl = cloudBaseUrl == null ? "" : cloudBaseUrl.trim(); }
    public boolean cloudUploadEnabled() { return this.cloudUploadEnabled; }
    public void setCloudUploadEnabled(boolean enabled) { this.cloudUploadEnabled = enabled; }
    public boolean cloudDownloadEnabled() { return this.cloudDownloadEnabled; }
    public void setCloudDownloadEnabled(boolean enabled) { this.cloudDownloadEnabled = enabled; }
    public int cloudPollIntervalSeconds() { return this.cloudPollIntervalSeconds; }
    public int cloudRequestTimeoutSeconds() { return this.cloudRequestTimeoutSeconds; }
    public int cloudMaxCapeSizeBytes() { return this.cloudMaxCapeSizeBytes; }
    public int cloudCacheDays() { return this.cloudCacheDays; }
    public int cloudRetryAttempts() { return this.cloudRetryAttempts; }
    public boolean cloudCompressionEnabled() { return this.cloudCompressionEnabled; }
    public boolean elytraCustomEnabled() { return this.elytraCustomEnabled; }
    public boolean elytraUseCapeDesign() { return this.elytraUseCapeDesign; }
    public String elytraSplitMode() { return this.elytraSplitMode; }
    public int animatedGifMaxFps() { return this.animatedGifMaxFps; }
    public int animatedGifMinFrameDelayMillis() { return this.animatedGifMinFrameDelayMillis; }
    public int animatedGifMaxFrames() { return this.animatedGifMaxFrames; }

    public boolean animatedGifEnabled() { return this.animatedGifEnabled; }
    public int maxCapeSizeBytes() { return this.maxCapeSizeBytes; }
    public int maxDecompressedBytes() { return this.maxDecompressedBytes; }
    public boolean sponsorCreditEnabled() { return this.sponsorCreditEnabled; }
    public String sponsorCreditText() { return this.sponsorCreditText; }
    public String sponsorCreditUrl() { return this.sponsorCreditUrl; }
    /**
     * Same test as hasHttpRelayConfigured, but applied to the cloud switch and cloud URL.
     */
    public boolean hasCloudConfigured() { return cloudSyncEnabled && !cloudBaseUrl.isBlank() && cloudBaseUrl.startsWith("http"); }

    /**
     * Parses the trimmed value, or the fallback when the key is absent, then clamps it into [min,
     * max]. For cloudPollIntervalSeconds with range 20 to 180, "5" gives 20, "500" gives 180 and "
     * 45 " gives 45. Text that is not an integer, such as "abc", returns the fallback unclamped,
     * which is the current field default.
     */
    private static int intProperty(Properties properties, String key, int fallback, int min, int max) {
        try { return Math.max(min, Math.min(max, Integer.parseInt(properties.getProperty(key, Integer.toString(fallback)).trim()))); }
        catch (NumberFormatException error) { return fallback; }
    }

    public enum SyncMode {
        SERVER_RELAY,
        HTTP_RELAY,
        LOCAL_ONLY;

        /**
         * Matching ignores surrounding spaces and letter case, so " http_relay " gives HTTP_RELAY.
         * Null or any unknown name, such as "relay", gives SERVER_RELAY rather than throwing.
         */
        public static SyncMode from(String value) {
            if (value == null) return SERVER_RELAY;
            try { return SyncMode.valueOf(value.trim().toUpperCase()); }
            catch (IllegalArgumentException error) { return SERVER_RELAY; }
        }
    }
}
