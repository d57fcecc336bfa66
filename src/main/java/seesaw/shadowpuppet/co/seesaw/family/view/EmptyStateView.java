package seesaw.shadowpuppet.co.seesaw.family.view;

import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;

/**
 * A screen that can show an empty state in place of its empty list.
 */
public interface EmptyStateView {

    void displayEmptyStateView(EmptyState.Type type);

    void detachEmptyStateView();
}
