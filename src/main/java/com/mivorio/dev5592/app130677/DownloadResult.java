/*
 * Plain holder filled by Downloader.parse; the one shared empty instance marks a failed fetch, and
 * Downloader tells it apart by identity.
 */
package com.mivorio.dev5592.app130677;

/**
 * A station's status as its server's status page gives it: whether the stream is up
 * (status 1) and its listener counts, bitrate and current song. empty() stands for no
 * answer.
 */
public class DownloadResult {
    /**
     * Shared by every empty() caller, so no caller may write to its fields.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private, so only code in this package sets it; "" by default and never null here.
     */
    String songTitle = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
