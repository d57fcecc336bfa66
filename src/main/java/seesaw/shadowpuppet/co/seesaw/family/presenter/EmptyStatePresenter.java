package seesaw.shadowpuppet.co.seesaw.family.presenter;

import android.view.View;

import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;

/**
 * Shows one empty state at a time beside a list (the anchor), in the anchor's parent.
 */
public interface EmptyStatePresenter {

    void displayEmptyState(EmptyState.Type type, View anchorView);

    /**
     * Shows emptyStateView, a view the caller made, with its own layout params.
     */
    void displayEmptyState(EmptyState.Type type, View emptyStateView, View anchorView);

    void removeEmptyState();
}
