/*
 * Pairs one subject with a selected flag for CheckableRowObject and uses the subject's name as the
 * row text.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import seesaw.shadowpuppet.co.seesaw.model.API.Subject;

/**
 * A subject in a checkbox list.
 */
public class SubjectCheckableObject extends CheckableRowObject {

    private final Subject mSubject;

    public SubjectCheckableObject(Subject subject, boolean selected) {
        super(selected);
        mSubject = subject;
    }

    public Subject getSubject() {
        return mSubject;
    }

    @Override
    public String getDisplayString() {
        // Read on every call, so the subject must be set by draw time.
        return mSubject.name;
    }
}
