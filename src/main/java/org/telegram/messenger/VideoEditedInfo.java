package org.telegram.messenger;

/**
 * The edits asked for a video before it is sent: a time range and muting. Times are in
 * microseconds; -1 leaves that end of the video as it is.
 */
public class VideoEditedInfo {
    public String originalPath;
    public long startTime = -1;
    public long endTime = -1;
    public boolean muted;

    /** Whether the file has to be rewritten to carry the edits. */
    public boolean needConvert() {
        return startTime > 0 || endTime > 0 || muted;
    }
}
