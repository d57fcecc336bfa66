package seesaw.shadowpuppet.co.seesaw.utils;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;

/**
 * Narrows a feed to the posts of one student tagged with one skill.
 */
public class SkillFilter implements Serializable {
    public SkillsResponse.Skill skill;
    public SkillsResponse.SkillPerson student;
}
