/*
 * Lists the available prompt filter types as a RecyclerView, one row each, with a label, an icon
 * and an optional badge. The adapter holds the selected type in mFilterType. Tapping a different
 * row updates it, rebinds the old and new rows, and posts an event on the app event bus. CALENDAR
 * posts a calendar mode-switch event; any other type posts the type itself, plus a switch back to
 * feed when the calendar menu is showing. Each row's folder button reports taps through
 * FilterCallback and is shown only on the selected row when a feature flag is on.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.FeedItemsAndCalendarModeSwitcher;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class PromptsFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the host to react to folder actions started from this list.
     */
    public interface FilterCallback {
        void didTapCreateFolder();
        void didTapToOpenFolderDialog();
    }

    public PromptsFilterAdapter(Context context, FilterCallback callback, PromptsUtils.FilterType currentFilterType) {
        mFilterCallback = callback;
        mFilterType = currentFilterType;
        // The list of types is fixed at construction, and positions map directly to its indices.
        mFilterTypes = PromptsUtils.getFilterTypes(context);
    }

    private static class ClassPromptsFilterViewHolder extends RecyclerView.ViewHolder {

        private ImageButton mFolderFilterButton;
        private PromptsUtils.FilterType mFilterType;
        private ImageView mImageView;
        private TextView mSubjectTextView;
        private TextView mBadgeView;
        private View mItemView;

        private ClassPromptsFilterViewHolder(View itemView) {
            super(itemView);

            mItemView = itemView;

            mImageView = (ImageView) itemView.findViewById(R.id.filter_image_view);
            mSubjectTextView = (TextView) itemView.findViewById(R.id.subject_text);
            mBadgeView = (TextView) itemView.findViewById(R.id.badge_text_view);

            // A placeholder listener that only marks the row selected; onBindViewHolder replaces
            // it, since a view holds a single click listener.
            mItemView.setOnClickListener(view -> setSelected(true));

            // Its visibility and tint are set in setSelected.
            mFolderFilterButton = itemView.findViewById(R.id.filter_by_folder);
        }

        private void setBadgeCount(int count) {
            // A zero count hides the badge; any other count is shown as a number formatted for the
            // default locale, with the app theme applied.
            if (count == 0) {
                setBadgeViewHidden(true);
            } else {
                mBadgeView.setText(String.format(Locale.getDefault(), "%d", count));
                setBadgeViewHidden(false);
                AppTheme.setThemeToViews(mBadgeView);
            }
        }

        private void setBadgeViewHidden(boolean hidden) {
            // INVISIBLE rather than GONE keeps the badge's space, so the label does not move when
            // the badge toggles.
            mBadgeView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }

        private void setFilterType(PromptsUtils.FilterType filterType) {
            mFilterType = filterType;

            Context context = mItemView.getContext();
            // Each case sets the label and icon. Only NEEDS_RESPONSE shows a count; every other
            // case hides the badge.
            switch (mFilterType) {
                case ALL:
                    mSubjectTextView.setText(R.string.prompt_feed_filter_all);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lightbulb));
                    setBadgeViewHidden(true);
                    break;
                case NEEDS_RESPONSE:
                    mSubjectTextView.setText(R.string.prompt_feed_filter_waiting_for_response);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_time));

                    // Requires the session to have a current class object, because its classId
                    // picks which count to show.
                    String classId = Session.getInstance().getClassObject().classId;
                    int count = ClassNotificationCountManager.getInstance().badgeCountForAwaitingResponsePrompt(classId);
                    setBadgeCount(count);
                    break;
                case SHARED_TO_CLASS:
                    mSubjectTextView.setText(R.string.prompt_feed_filter_shared);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lightbulb));
                    setBadgeViewHidden(true);
                    break;
                case SCHEDULED_FOR_LATER:
                    mSubjectTextView.setText(R.string.prompt_feed_filter_scheduled);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_time));
                    setBadgeViewHidden(true);
                    break;
                case ARCHIVED:
                    mSubjectTextView.setText(R.string.prompts_archived);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_archived));
                    setBadgeViewHidden(true);
                    break;
                case TO_DO:
                    mSubjectTextView.setText(R.string.prompt_feed_filter_to_do);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.feed_add_item_button));
                    setBadgeViewHidden(true);
                    break;
                case IN_PROGRESS:
                    mSubjectTextView.setText(R.string.prompts_in_progress);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.drafts_orange));
                    setBadgeViewHidden(true);
                    break;
                case DONE:
                    mSubjectTextView.setText(R.string.done);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.green_check_toolbar));
                    setBadgeViewHidden(true);
                    break;
                case CALENDAR:
                    mSubjectTextView.setText(R.string.prompts_calendar);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_calendar));
                    setBadgeViewHidden(true);
                    break;
            }
        }

        private void setOnClickListener(View.OnClickListener clickListener) {
            mItemView.setOnClickListener(clickListener);
        }

        /**
         * The selected row gets white text and the others get text_gray.
         */
        private void setSelected(boolean selected) {
            mItemView.setSelected(selected);

            if (selected) {
                mSubjectTextView.setTextColor(Color.WHITE);
            } else {
                mSubjectTextView.setTextColor(mItemView.getResources().getColor(R.color.text_gray));
            }

            // The folder button shows only when the flag is on and the row is selected. It is
            // tinted with the session's chosen prompt-feed tag colour, or text_gray when no tag is
            // chosen.
            if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("filter-activity-feed-in-folders")) {
                if (selected) {
                    Tag selectedTag = Session.getInstance().getFeedFilters().getPromptFeedTag();
                    if (selectedTag == null) {
                        mFolderFilterButton.setColorFilter(ContextCompat.getColor(mItemView.getContext(), R.color.text_gray));
                    } else {
                        mFolderFilterButton.setColorFilter(selectedTag.getColor());
                    }
                    mFolderFilterButton.setVisibility(View.VISIBLE);
                } else {
                    mFolderFilterButton.setVisibility(View.GONE);
                }
            } else {
                mFolderFilterButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, since each position holds exactly one filter type.
        return position;
    }

    @Override
    public int getItemCount() {
        return mFilterTypes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClassPromptsFilterViewHolder classViewHolder = (ClassPromptsFilterViewHolder) holder;
        PromptsUtils.FilterType filterType = getFilterTypeAtPosition(position);
        classViewHolder.setFilterType(filterType);

        // The listener is replaced on every bind so that it captures this position's filter type.
        classViewHolder.setOnClickListener(view -> {
            // Tapping the row that is already selected does nothing.
            if (filterType != mFilterType) {
                PromptsUtils.FilterType previousFilterType = mFilterType;
                mFilterType = filterType;
                // Both positions are rebound so their selected state is recomputed. For example,
                // with types [ALL, NEEDS_RESPONSE, DONE], ALL selected and a tap on DONE, rows 0
                // and 2 are rebound.
                notifyItemChanged(getPositionForFilterType(previousFilterType));
                notifyItemChanged(getPositionForFilterType(mFilterType));

                // CALENDAR switches the view mode instead of posting a filter, so listeners of
                // FilterType events never receive it.
                if (mFilterType == PromptsUtils.FilterType.CALENDAR) {
                    AppConfig
                            .getInstance()
                            .getEventBus()
                            .post(new FeedItemsAndCalendarModeSwitcher.FeedItemsCalendarModeSwitcherEvent(FeedItemsAndCalendarModeSwitcher.SwitcherType.CALENDAR));
                } else {
                    // The FilterType enum value itself is posted as the event.
                    AppConfig.getInstance().getEventBus().post(mFilterType);

                    // in case the user is using the calendar view, when s/he taps a
                    // filter we automatically switch to feed view mode for filtered content
                    if (Session.getInstance().getMenuType() == Session.MenuType.PROMPTS_CALENDAR) {
                        AppConfig
                                .getInstance()
                                .getEventBus()
                                .post(new FeedItemsAndCalendarModeSwitcher.FeedItemsCalendarModeSwitcherEvent(FeedItemsAndCalendarModeSwitcher.SwitcherType.FEED));
                    }
                }
            }
        });

        // Selection comes from adapter state on every bind, so a recycled holder never keeps the
        // selection of its previous position.
        boolean selected = mFilterType == filterType;
        classViewHolder.setSelected(selected);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but not attaching gives the row the parent's layout params,
        // which RecyclerView then attaches itself.
        View classRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_prompts_filter_row_layout, parent, false);
        ClassPromptsFilterViewHolder viewHolder = new ClassPromptsFilterViewHolder(classRow);

        ImageButton createFormFolderImageButton = classRow.findViewById(R.id.filter_by_folder);
        // Set once per holder; it does not depend on position, so rebinding leaves it unchanged.
        createFormFolderImageButton.setOnClickListener(v-> {
            mFilterCallback.didTapToOpenFolderDialog();
        });

        return viewHolder;
    }

    public void setSelectedFilterType(PromptsUtils.FilterType filterType) {
        // Rebinds every row only when the type actually changes; unlike a tap, it posts no event.
        if (mFilterType != filterType) {
            mFilterType = filterType;
            notifyDataSetChanged();
        }
    }

    private PromptsUtils.FilterType getFilterTypeAtPosition(int position) {
        return mFilterTypes.get(position);
    }

    /**
     * indexOf returns the first matching position, or -1 if the type is not in the list.
     */
    private int getPositionForFilterType(PromptsUtils.FilterType filterType) { return mFilterTypes.indexOf(filterType); }

    private FilterCallback mFilterCallback;
    /**
     * The selected filter type, starting from the constructor argument and changed by taps or
     * setSelectedFilterType.
     */
    private PromptsUtils.FilterType mFilterType;
    private List<PromptsUtils.FilterType> mFilterTypes;
}
