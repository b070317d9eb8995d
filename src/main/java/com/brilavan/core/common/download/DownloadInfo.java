package com.brilavan.core.common.download;

/**
 * A download's status as Downloader.Listener hears it: state 0 started, 1 progress (0..100),
 * 2 done (file at getFilePath), 3 failed.
 */
public class DownloadInfo {
    public static final int STATE_START = 0;
    public static final int STATE_PROGRESS = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_FAILED = 3;

    private final int state;
    private final int progress;
    private final String filePath;

    /**
     * Package-private, so only Downloader creates statuses.
     */
    DownloadInfo(int state, int progress, String filePath) {
        this.state = state;
        this.progress = progress;
        this.filePath = filePath;
    }

    public int getState() {
        return state;
    }

    /**
     * Only meaningful for progress, and 100 for done; 0 for start and failed.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Null in every state but done.
     */
    public String getFilePath() {
        return filePath;
    }
}
