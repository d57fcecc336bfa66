/*
 * Each GradeLevelType pairs the code exchanged with the server with the label shown in lists.
 * GradeLevelCheckableObject reads both through the getters. values() returns the constants in
 * declaration order, from Pre-K up to twelfth grade.
 */
package seesaw.shadowpuppet.co.seesaw.model;

/**
 * Grade levels with the codes the server uses for them.
 */
public class GradeLevelEnum {

    public enum GradeLevelType {
        /**
         * The two earliest levels use word codes ("prek", "k"); the others use their grade number
         * as a string.
         */
        PRE_K("prek", "Pre-K"),
        K("k", "Kindergarten"),
        FIRST("1", "1st Grade"),
        SECOND("2", "2nd Grade"),
        THIRD("3", "3rd Grade"),
        FOURTH("4", "4th Grade"),
        FIFTH("5", "5th Grade"),
        SIXTH("6", "6th Grade"),
        SEVENTH("7", "7th Grade"),
        EIGHTH("8", "8th Grade"),
        NINTH("9", "9th Grade"),
        TENTH("10", "10th Grade"),
        ELEVENTH("11", "11th Grade"),
        TWELFTH("12", "12th Grade");

        /**
         * Both are final and set only by the constructor, so a constant's code and label never
         * change.
         */
        private final String mCode;
        private final String mDisplayName;

        GradeLevelType(String code, String displayName) {
            mCode = code;
            mDisplayName = displayName;
        }

        public String getCode() {
            return mCode;
        }

        public String getDisplayName() {
            return mDisplayName;
        }
    }
}
