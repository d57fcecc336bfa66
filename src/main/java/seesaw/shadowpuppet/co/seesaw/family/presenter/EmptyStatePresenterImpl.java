package seesaw.shadowpuppet.co.seesaw.family.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.utils.LayoutUtils;

public class EmptyStatePresenterImpl implements EmptyStatePresenter {

    private View mEmptyStateView;

    @Override
    public void displayEmptyState(EmptyState.Type type, View anchorView) {
        ViewGroup parent = (ViewGroup) anchorView.getParent();
        View view = LayoutInflater.from(anchorView.getContext()).inflate(R.layout.view_empty_state, parent, false);
        ((TextView) view.findViewById(R.id.view_empty_state_title)).setText(type.getTitle());
        ((TextView) view.findViewById(R.id.view_empty_state_message)).setText(type.getMessage());
        // a teacher's empty journal offers the activity library (the feed sets what the button does)
        view.findViewById(R.id.empty_state_btn).setVisibility(type == EmptyState.Type.TEACHER_JOURNALS_FEED ? View.VISIBLE : View.GONE);
        // In a RelativeLayout the empty state takes the anchor's place, below the same headers.
        if (anchorView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            view.setLayoutParams(LayoutUtils.copy((RelativeLayout.LayoutParams) anchorView.getLayoutParams()));
        }
        displayEmptyState(type, view, anchorView);
    }

    @Override
    public void displayEmptyState(EmptyState.Type type, View emptyStateView, View anchorView) {
        removeEmptyState();
        ViewGroup parent = (ViewGroup) anchorView.getParent();
        // Added right after the anchor, so it draws above the (empty) list.
        parent.addView(emptyStateView, parent.indexOfChild(anchorView) + 1);
        mEmptyStateView = emptyStateView;
    }

    @Override
    public void removeEmptyState() {
        if (mEmptyStateView != null && mEmptyStateView.getParent() != null) {
            ((ViewGroup) mEmptyStateView.getParent()).removeView(mEmptyStateView);
        }
        mEmptyStateView = null;
    }
}
