/*
 * Gson-mapped list of the skills a class assesses, each a plain Serializable id-and-name pair. A
 * separate nested type describes a person by id, name and photo.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * The skills a class assesses; a skill and a student together filter the feed.
 */
public class SkillsResponse extends APIObject {

    /**
     * Only skillId identifies a skill; displayName is the text shown.
     */
    public static class Skill implements Serializable {
        @SerializedName("skill_id")
        public String skillId;

        @SerializedName("display_name")
        public String displayName;
    }

    /**
     * Holds a person's id, display name and profile photo address.
     */
    public static class SkillPerson implements Serializable {
        @SerializedName("person_id")
        public String personId;

        @SerializedName("display_name")
        public String displayName;

        @SerializedName("profile_photo_url")
        public String profilePhotoUrl;
    }

    /**
     * Null when the key is absent.
     */
    @SerializedName("skills")
    public List<Skill> skills;

    @Override
    protected String id() {
        return null;
    }
}
