package seesaw.shadowpuppet.co.seesaw.model;

import java.io.Serializable;

/**
 * A row of a checkbox list. The row keeps its own checked state, so a list keeps it across
 * rebinding.
 */
public abstract class CheckableRowObject implements Serializable {

    private boolean mSelected;

    protected CheckableRowObject(boolean selected) {
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public abstract String getDisplayString();
}
