/*
 * Wraps the share data for a prompt, read from "share_body" into the nested PromptShareInfo, which
 * holds an embed snippet, a link, a student link and text.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PromptSharePayload extends APIObject {
    /*
    * Link, embed and text used to share the prompt
    * */
    @SerializedName("share_body")
    public PromptShareInfo mShareBody;

    @Override
    public String id() {
        return null;
    }

    /**
     * Because this class is static nested, Gson can build it without an outer PromptSharePayload
     * instance.
     */
    public static class PromptShareInfo extends APIObject {
        @SerializedName("embed")
        public String embedIFrame;

        @SerializedName("link")
        public String link;

        @SerializedName("student_link")
        public String studentLink;

        @SerializedName("text")
        public String text;

        @Override
        public String id() {
            return null;
        }
    }
}
