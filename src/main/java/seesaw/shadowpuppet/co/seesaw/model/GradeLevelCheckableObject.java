package seesaw.shadowpuppet.co.seesaw.model;

/**
 * A grade level in a checkbox list; checked grades are sent as their codes.
 */
public class GradeLevelCheckableObject extends CheckableRowObject {

    private final GradeLevelEnum.GradeLevelType mGradeLevel;

    public GradeLevelCheckableObject(GradeLevelEnum.GradeLevelType gradeLevel, boolean selected) {
        super(selected);
        mGradeLevel = gradeLevel;
    }

    public String getCode() {
        return mGradeLevel.getCode();
    }

    @Override
    public String getDisplayString() {
        return mGradeLevel.getDisplayName();
    }
}
