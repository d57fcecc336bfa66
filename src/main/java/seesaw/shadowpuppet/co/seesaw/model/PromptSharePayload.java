package seesaw.shadowpuppet.co.seesaw.model;

import d.c.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * mShareBody is not initialised here and may be null. Check it before reading any share field.
 */
public class PromptSharePayload extends APIObject {
    /*
    * Link, embed and text used to share the prompt
    * */
    @c_2("share_body")
    public PromptShareInfo mShareBody;

    @Override
    public String id() {
        return null;
    }

    /**
     * link and studentLink are kept apart, so callers must pick the one for their audience. Any
     * field may be null.
     */
    public static class PromptShareInfo extends APIObject {
        @c_2("embed")
        public String embedIFrame;

        @c_2("link")
        public String link;

        @c_2("student_link")
        public String studentLink;

        @c_2("text")
        public String text;

        @Override
        public String id() {
            return null;
        }
    }
}
