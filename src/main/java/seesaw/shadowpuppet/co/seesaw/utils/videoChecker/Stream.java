package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import com.google.gson.annotations.SerializedName;

/**
 * One stream of a media file as ffprobe describes it (its "streams" list in JSON output).
 */
public class Stream {
    @SerializedName("codec_name")
    public String codecName;

    /**
     * "video" or "audio".
     */
    @SerializedName("codec_type")
    public String codecType;

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;
}
