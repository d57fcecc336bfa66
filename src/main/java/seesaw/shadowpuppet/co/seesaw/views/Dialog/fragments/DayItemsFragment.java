/*
 * Shows one calendar day's entries in a grid: feed items for parent sessions or the FEED_CALENDAR
 * menu, and prompts otherwise. newInstance puts the ItemDayCount into the arguments, and onCreate
 * reads it back together with any saved responses. onStart either reuses a saved response or
 * builds a callback typed for the current mode and calls reload. reload derives class, student,
 * tag and a noon timestamp from the Session's feed filters and sends the matching request. Each
 * success path ends in didFinishLoading, which picks the adapter by the same mode rule. Tapping an
 * entry opens its details for a result. Returned pin changes are merged into the loaded data, and
 * any object missing from this day triggers the callback set through
 * setUnpinnedObjectOnOtherDateCallback.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Calendar;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.CalendarItemAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.CalendarItemsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptsFeedResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemDayCount;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * Fragment for showing items on the calendar for a particular day.
 */
public class DayItemsFragment extends BaseFragment {
    private static final String DAY_COUNT_KEY = "dayCount";
    private static final String FEED_RESPONSE_KEY = "mFeedItemsResponse";
    private static final String PROMPT_RESPONSE_KEY = "mPromptItemsResponse";
    /**
     * Upper bound on the prompts requested for one day; a day count of 120 asks for 90.
     */
    private final int MAX_PROMPT_COUNT = 90;

    private GridView mGridView;
    private View mLoadingView;
    private ItemDayCount mDayCount;
    private CalendarItemsResponse mFeedItemsResponse;
    private PromptsFeedResponse mPromptsItemsResponse;
    /**
     * Callback of the one pending request; its response type matches the mode chosen in onStart.
     * reload passes it to whichever request it sends, and onStart and onStop cancel it.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private CalendarItemAdapter mItemsAdapter;
    /**
     * Called once for each returned pinned object that is not in this day's loaded data.
     */
    private FunctionUtils.SimpleCallback mUnpinnedObjectOnOtherDateCallback;

    /**
     * Shows the GridView and hides the Progress Bar that indicates data loading.
     */
    private void didFinishLoading() {
        // Only the response for the current mode is read, so that response must already be set: by
        // a success callback, by saved state, or by the empty prompt response in reload.
        mLoadingView.setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);

        Session session = Session.getInstance();
        Session.MenuType menuType = session.getMenuType();

        if (session.isParentSession() || menuType == Session.MenuType.FEED_CALENDAR) {
            mItemsAdapter = new CalendarItemAdapter.CalendarFeedItemsItemAdapter(getActivity(),
                    mFeedItemsResponse.objects.objects);
        } else {
            mItemsAdapter = new CalendarItemAdapter.CalendarPromptsItemAdapter(getActivity(),
                    mPromptsItemsResponse.promptsList.objects);
        }

        mGridView.setAdapter(mItemsAdapter);
    }

    /**
     * Used to create new fragment for the calendar popup dialog.
     * @param dayCount Contains the date and number of items for the calendar day.
     * @return The calendar fragment.
     */
    static public DayItemsFragment newInstance(ItemDayCount dayCount) {
        DayItemsFragment f = new DayItemsFragment();
        Bundle args = new Bundle();
        args.putSerializable(DAY_COUNT_KEY, dayCount);
        f.setArguments(args);
        return f;
    }

    /**
     * Reloads the calendar popup.
     * @param showLoading Whether to show the loading view while the items load.
     */
    private void reload(boolean showLoading) {
        // With showLoading false, the grid stays visible during the request.
        if (showLoading) {
            mLoadingView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        }
        String classId;
        String studentId = null;
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();

        String tagId = null;
        // Parents filter by the selected child and that child's class; other sessions use the
        // student filter and the filtered class. A null studentId means no student filter.
        if (Session.getInstance().isParentSession()) {
            AbstractPerson child = feedFilters.getChild();
            if (child != null) {
                studentId = child.ap_getId();
            }
            classId = feedFilters.getChildClass().classId;
        } else {
            AbstractPerson studentFilter = feedFilters.getStudentFilter();
            if (studentFilter != null) {
                studentId = studentFilter.ap_getId();
            }
            classId = feedFilters.getClassObject().classId;
        }

        // A journal feed tag wins over a prompt feed tag id; with neither, tagId stays null.
        if (feedFilters.getJournalFeedTag() != null) {
            tagId = feedFilters.getJournalFeedTag().tagId;
        } else if (feedFilters.getPromptFeedTagId() != null) {
            tagId = feedFilters.getPromptFeedTagId();
        }

        // The date is set to 12:00:00.000 local time and sent as Unix seconds, so any time on the
        // day maps to one timestamp. For example, 09:30 becomes 12:00 of that date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(mDayCount.getDate());
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long timestamp = cal.getTimeInMillis() / 1000;
        if (Session.getInstance().isParentSession()) {
            NetworkAdaptor.getParentCalendarItems(classId, timestamp, studentId, tagId, mApiCallback);
        } else {
            switch (Session.getInstance().getMenuType()) {
                case FEED_CALENDAR:
                    NetworkAdaptor.getClassCalendarItems(classId, timestamp, studentId, tagId, mApiCallback);
                    break;
                case PROMPTS_CALENDAR:
                    // A count of 0 sends no request: an empty response is installed and the grid
                    // shown directly. A count of 5 requests 5 prompts.
                    int promptCount = Math.min(mDayCount.count, MAX_PROMPT_COUNT);
                    if (promptCount > 0) {
                        NetworkAdaptor.getPromptFeedForDate(
                                classId, studentId, tagId, timestamp, promptCount, mApiCallback);
                    } else {
                        mPromptsItemsResponse = PromptsFeedResponse.createEmptyResponse();
                        didFinishLoading();
                    }
                    break;
                // Non-parent sessions must be in one of the two calendar menu types here.
                default:
                    throw new IllegalStateException(
                            "Invalid MenuType. Should be one of the calendar types; instead " +
                                    "received: " + Session.getInstance().getMenuType());
            }
        }
    }

    /**
     * Each returned item takes the pin-related UI state of the matching loaded item. An item not
     * found here was pinned on another date.
     */
    private void updateDataAfterPinItemEvent(Intent data) {
        ArrayList<Item> mergingItems = (ArrayList<Item>) data.getSerializableExtra(
                "ITEM_UNPINNED_ITEMS");

        for (Item item : mergingItems) {
            // Lookup is by id in this day's feed response, which must be loaded since items come
            // only from the feed grid.
            Item itemToMerge = mFeedItemsResponse.objects.findObjectById(item.id());

            if (itemToMerge == null) {
                mUnpinnedObjectOnOtherDateCallback.apply();
            } else {
                ItemController.mergeItemUIElements(itemToMerge, item, ItemController.UIMergeType.PIN);
            }
        }

        // The adapter wraps the same object list, so notifying it is enough to redraw.
        mItemsAdapter.notifyDataSetChanged();
    }

    private void updateDataAfterPinPromptEvent(Intent data) {
        ArrayList<Prompt> mergingPrompts = (ArrayList<Prompt>) data.getSerializableExtra(
                "PROMPT_UNPINNED_PROMPTS_KEY");

        for (Prompt prompt : mergingPrompts) {
            Prompt promptToMerge =
                    mPromptsItemsResponse.promptsList.findObjectById(prompt.id());

            if (promptToMerge == null) {
                mUnpinnedObjectOnOtherDateCallback.apply();
            } else {
                PromptsUtils.mergePromptUIElementsAfterPinEvent(promptToMerge, prompt);
            }
        }

        // Pin state changes the order, so the prompt list is re-sorted by pin and publish date
        // before the grid is refreshed.
        mPromptsItemsResponse.promptsList.objects =
                PromptsUtils.sortPromptsByPinAndPublishDate(
                        mPromptsItemsResponse.promptsList.objects);

        mItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The request codes match those used by the grid click listener: 151 for prompt details,
        // 103 for item details.
        if (requestCode == 151) {
            if (data.hasExtra("PROMPT_UNPINNED_PROMPTS_KEY")) {
                updateDataAfterPinPromptEvent(data);
            }
        } else if (requestCode == 103) {
            if (data.hasExtra("ITEM_UNPINNED_ITEMS")) {
                updateDataAfterPinItemEvent(data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by newInstance; the day's date drives the timestamp and its count caps the prompt
        // request.
        mDayCount = (ItemDayCount) getArguments().getSerializable(DAY_COUNT_KEY);

        // Restored responses let onStart show the grid without a new request.
        if (savedInstanceState != null) {
            mFeedItemsResponse = (CalendarItemsResponse) savedInstanceState.getSerializable(
                    FEED_RESPONSE_KEY);
            mPromptsItemsResponse = (PromptsFeedResponse) savedInstanceState.getSerializable(
                    PROMPT_RESPONSE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_day_items, container, false);
        mGridView = v.findViewById(R.id.grid_view);
        mLoadingView = v.findViewById(R.id.loading_progress);
        // Uses the same mode rule as didFinishLoading, so the cast matches the adapter's item
        // type.
        mGridView.setOnItemClickListener((parent, view1, position, id) -> {
            Session session = Session.getInstance();
            if (session.getMenuType() == Session.MenuType.FEED_CALENDAR || session.isParentSession()) {
                Item item = (Item) mItemsAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), ItemActivity.class);
                intent.putExtra("ITEM_ID_KEY", item.itemId);
                startActivityForResult(intent, 103);
            } else {
                Prompt prompt = (Prompt) mItemsAdapter.getItem(position);

                Intent intent = PromptViewUtils.getPromptDetailsIntentForActivity(
                        getActivity(), prompt, PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND, true);

                startActivityForResult(intent, 151);
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Both responses are saved; the one for the unused mode is null.
        outState.putSerializable(FEED_RESPONSE_KEY, mFeedItemsResponse);
        outState.putSerializable(PROMPT_RESPONSE_KEY, mPromptsItemsResponse);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Drops any earlier request before a new callback may replace it.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        // A request is sent only when neither response is held. After a restore, or on returning
        // to the fragment, the held data is redisplayed instead.
        if (mFeedItemsResponse == null && mPromptsItemsResponse == null) {
            Session session = Session.getInstance();
            Session.MenuType menuType = session.getMenuType();
            if (session.isParentSession() || menuType == Session.MenuType.FEED_CALENDAR) {
                mApiCallback = new NetworkAdaptor.APICallback<CalendarItemsResponse>() {
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        DialogUtils.showApiError(getActivity(), error);
                    }

                    @Override
                    public void success(CalendarItemsResponse response) {
                        mFeedItemsResponse = response;
                        didFinishLoading();
                    }
                };
            } else {
                mApiCallback = new NetworkAdaptor.APICallback<PromptsFeedResponse>() {
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        DialogUtils.showApiError(getActivity(), error);
                    }

                    @Override
                    public void success(PromptsFeedResponse response) {
                        mPromptsItemsResponse = response;
                        didFinishLoading();
                    }
                };
            }

            reload(true);
        } else {
            didFinishLoading();
        }
    }

    @Override
    public void onStop() {
        // Cancelling here stops a late response from touching views while the fragment is stopped;
        // onStart sends a new request if nothing was loaded.
        super.onStop();
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    /**
     * Must be set before a pin result can arrive in onActivityResult, because the callback is
     * invoked there directly.
     */
    public void setUnpinnedObjectOnOtherDateCallback(
            FunctionUtils.SimpleCallback unpinnedObjectOnOtherDateCallback) {

        mUnpinnedObjectOnOtherDateCallback = unpinnedObjectOnOtherDateCallback;
    }
}
