/*
 * Holds the file paths of a video and its thumbnail as a fixed pair; because it is Serializable,
 * it can travel in Intent extras.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.io.Serializable;

/**
 * A video saved on the device with its poster image.
 */
public class VideoInfoObject implements Serializable {

    /**
     * Both paths are kept exactly as given, null included.
     */
    private final String mVideoPath;
    private final String mThumbnailPath;

    public VideoInfoObject(String videoPath, String thumbnailPath) {
        mVideoPath = videoPath;
        mThumbnailPath = thumbnailPath;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }
}
