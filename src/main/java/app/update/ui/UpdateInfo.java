package app.update.ui;

import java.util.HashMap;

/**
 * One pending update, read from the map the native core hands to CoreNative.showUpdate:
 * "type" ("0" none, "1" forced, "2" optional), "url", "description", "version", "title",
 * "fileName". The values are copied, so the caller may clear its map.
 */
public class UpdateInfo {
    private final String updateType;
    private final String url;
    private final String description;
    private final String version;
    private final String title;
    private final String fileName;
    /**
     * Download state changes after construction, apart from the final fields read from the map; it
     * starts false, false and 0.
     */
    private boolean downloading;
    private boolean downloaded;
    private long downloadId;

    public UpdateInfo(HashMap<String, String> map) {
        // A null map reads as empty, leaving every field null.
        HashMap<String, String> values = map != null ? map : new HashMap<String, String>();
        // The type is kept as the string "0", "1" or "2", not parsed; a missing key leaves null.
        updateType = values.get("type");
        url = values.get("url");
        description = values.get("description");
        version = values.get("version");
        title = values.get("title");
        fileName = values.get("fileName");
    }

    public String getUpdateType() { return updateType; }

    public String getUrl() { return url; }

    public String getDescription() { return description; }

    public String getVersion() { return version; }

    public String getTitle() { return title; }

    public String getFileName() { return fileName; }

    public boolean isDownloading() { return downloading; }

    public void setDownloading(boolean downloading) { this.downloading = downloading; }

    public boolean isDownloaded() { return downloaded; }

    public void setDownloaded(boolean downloaded) { this.downloaded = downloaded; }

    public void setDownloadId(long downloadId) { this.downloadId = downloadId; }
}
