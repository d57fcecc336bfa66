/*
 * Gson-mapped page of a collection item, holding its caption, raw canvas JSON, composite image,
 * audio caption and clickmap data, with itemPageId as its identity. The clickmap action type list
 * drives two presence checks. A transient translation, attached outside deserialization, can
 * replace the caption when the page is shown in a portfolio.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class CollectionItemPage extends TranslatableApiObject {

    @SerializedName("item_page_id")
    public String itemPageId;

    @SerializedName("obj_type")
    public String objectType;

    @SerializedName("caption")
    public String caption;

    @SerializedName("canvas_json")
    public Map canvasJson;

    @SerializedName("video_url")
    public String videoUrl;

    @SerializedName("link_ref_id")
    public String linkRefId;

    @SerializedName("composite_image_id")
    public String compositeImageId;

    @SerializedName("composite_image_url")
    public String compositeImageUrl;

    @SerializedName("composite_image_size")
    public Size compositeImageSize;

    @SerializedName("composite_image_map")
    public HashMap<String, Object> compositeImageMap;

    @SerializedName("composite_image_resizable_url")
    public String compositeImageResizableUrl;

    @SerializedName("audio_caption_id")
    public String audioCaptionId;

    @SerializedName("audio_caption_url")
    public String audioCaptionUrl;

    @SerializedName("audio_caption_duration")
    public double audioCaptionDuration;

    @SerializedName("clickmap_action_types")
    public List<String> clickmapActionTypes;

    @Override
    protected String id() {
        return itemPageId;
    }

    public boolean hasLinkObjects() {
        // A missing list means the server reported no clickmap actions; otherwise an exact "link"
        // entry is required.
        if (clickmapActionTypes == null)
            return false;
        return clickmapActionTypes.contains("link");
    }

    public boolean hasAudioObjects() {
        // Same rule as hasLinkObjects, matching an exact "audio" entry.
        if (clickmapActionTypes == null) {
            return false;
        }
        return clickmapActionTypes.contains("audio");
    }

    /**
     * Transient, so Gson never reads or writes it; it stays null until other code assigns it.
     */
    public transient Translation itemTranslation;

    public String obtainItemPageCaptionText(boolean isPortfolio) {
        // The whole && condition is the test, e.g. portfolio with a translation gives the
        // translated text, while a portfolio page without one, or any non-portfolio page, gives
        // the raw caption.
        return isPortfolio && (itemTranslation != null) ? itemTranslation.text : caption;
    }
}
