/*
 * Holds the paged list of prompts for one filter type and drives its loading. reload replaces the
 * list, and loadMore appends the next page using the token saved from the previous response. A
 * failure is recorded so that canLoadMore stops further paging until the next successful load.
 * After a reload, a prompt the session marks as recently added is placed into the list by publish
 * date if it is missing. Other screens can update or remove entries by id.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptsFeedResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptsFeedPresenter extends BasePromptPresenter {

    /**
     * Null until the first successful load and again after resetData. nextToken holds the
     * pagination key for the next page.
     */
    private APIObjectList<Prompt> mPrompts;

    private NetworkAdaptor.APICallback<PromptsFeedResponse> mPromptsFeedCallback;
    private PromptsUtils.FilterType mFilterType;

    private boolean mIsLoadingMore;
    private PromptsFeedCallback mCallback;

    /**
     * Set on a failed load and cleared at the start of each load and in resetData. While it is
     * set, canLoadMore returns false.
     */
    private NetworkAdaptor.ErrorSummary mLoadingError;

    public PromptsFeedPresenter(PromptsUtils.FilterType filterType, PromptsFeedCallback callback) {
        mFilterType = filterType;
        mCallback = callback;
    }

    public interface PromptsFeedCallback extends BasePromptPresenterCallback {
        void willLoadMore();
        void didFailToLoadMore(NetworkAdaptor.Error error);
        void didLoadMore();
    }

    /**
     * Must run after mPrompts is assigned. The session's recently added prompt is cleared whether
     * or not it gets inserted.
     */
    private void insertRecentlyAddedPromptIfNeeded() {
        Session session = Session.getInstance();
        Prompt prompt = session.getRecentlyAddedPrompt();

        if (prompt == null) {
            return;
        }

        boolean shouldInsert = true;

        for (Prompt currentPrompt : mPrompts.objects) {
            if (prompt.promptId.equals(currentPrompt.promptId)) {
                shouldInsert = false;
                break;
            }
        }

        if (!shouldInsert) {
            session.setRecentlyAddedPrompt(null);
            return;
        }

        double currentDateMillis = new Date().getTime();
        Double newPromptPublishDate = prompt.publishDate == null ? currentDateMillis : prompt.publishDate;
        // Goes before the first prompt that has a publish date and is older. Entries without a
        // date are skipped. For dates [300, 200, null, 100], a new date of 250 goes at index 1. If
        // none is older, the index stays 0 and the prompt goes first.
        int indexToInsert = 0;

        for (int i = 0; i < mPrompts.size(); i++) {
            Prompt currentPrompt = mPrompts.get(i);

            if (currentPrompt.publishDate == null) {
                continue;
            }

            if (newPromptPublishDate > currentPrompt.publishDate) {
                indexToInsert = i;
                break;
            }

        }

        mPrompts.addObject(indexToInsert, prompt);
        session.setRecentlyAddedPrompt(null);
    }

    private void loadPrompts(boolean reload) {
        mLoadingError = null;

        // Drops any earlier feed request before a new one starts.
        cancelRequest(mPromptsFeedCallback);

        final Session session = Session.getInstance();
        String classId = session.getClassObject().classId;
        String filterId = session.getFeedFilters().getPromptFeedTagId();

        final Person personToUse = session.getPerson();
        // On a classroom shared device, no person id is sent.
        String personToUseId = session.isClassroomSharedDeviceSession() ? null : personToUse.ap_getId();


        if (reload) {
            mCallback.willReload();
        } else {
            mCallback.willLoadMore();
        }

        mPromptsFeedCallback = new NetworkAdaptor.APICallback<PromptsFeedResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mLoadingError = error.toSummary();

            if (reload) {
                mCallback.didFailToReloadWithError(error);
            } else {
                    mIsLoadingMore = false;
                    mCallback.didFailToLoadMore(error);
            }

                // The recently added prompt is dropped on failure, so it is not inserted by a
                // later reload.
                session.setRecentlyAddedPrompt(null);
            }

            @Override
            public void success(PromptsFeedResponse response) {
                List<Prompt> prompts = response.promptsList.objects;

                if (reload) {
                    Integer newAwaitingResponsePrompts = response.assignedPromptCount;

                    // Only non-teacher sessions receive this count with the feed, and only on a
                    // full reload.
                    if (!session.isTeacherSession() && newAwaitingResponsePrompts != null) {
                        // Students get their awaiting-response count with the feed; update the
                        // notification count.
                        ClassNotificationCountManager manager = ClassNotificationCountManager.getInstance();
                        manager.updateAwaitingResponsePromptNotificationCount(Session.getInstance().getClassObject().classId, newAwaitingResponsePrompts);
                    }

                    mPrompts = response.promptsList;
                    mIsLoadingMore = false;
                    insertRecentlyAddedPromptIfNeeded();
                    mCallback.didReload();
                } else {
                    if (mPrompts == null) {
                        mPrompts = new APIObjectList<>();
                    }

                    for (int i = 0; i < prompts.size(); i++) {
                        // Appends the page in order. A list is created first if loadMore ran
                        // before any reload.
                        mPrompts.addObject(prompts.get(i));
                    }

                    mIsLoadingMore = false;
                    mCallback.didLoadMore();
                }


                // A null lastKey ends paging, because canLoadMore then returns false.
                mPrompts.nextToken = response.lastKey;
            }
        };

        String paginationToken = null;

        // A token is sent only when appending and a next page exists. Only then is mIsLoadingMore
        // set.
        if (!reload && mPrompts != null && mPrompts.nextToken != null) {
            paginationToken = mPrompts.nextToken;
            mIsLoadingMore = true;
        }

        setNetworkAdapterCallback(mPromptsFeedCallback);

        NetworkAdaptor.getPromptFeed(classId, personToUseId, getPromptsApiStrings(),
                paginationToken, filterId, mPromptsFeedCallback, mFilterType);
    }

    private List<String> getPromptsApiStrings() {
        Prompt.State[] states = getPromptsStates();
        List<String> apiStrings = new ArrayList<>();
        for (Prompt.State state : states) {
            apiStrings.add(state.getApiString());
        }

        return apiStrings;
    }

    private Prompt.State[] getPromptsStates() {
        // Maps the filter to the prompt states the API should return. CALENDAR also includes
        // scheduled prompts for teachers.
        switch (mFilterType) {
            case ALL:
            case NEEDS_RESPONSE:
            case SHARED_TO_CLASS:
            case TO_DO:
            case IN_PROGRESS:
                return new Prompt.State[]{Prompt.State.PUBLISHED};
            case DONE:
                return new Prompt.State[]{Prompt.State.PUBLISHED, Prompt.State.ARCHIVED};
            case SCHEDULED_FOR_LATER:
                return new Prompt.State[]{Prompt.State.SCHEDULED};
            case ARCHIVED:
                return new Prompt.State[]{Prompt.State.ARCHIVED};
            case CALENDAR:
                if (Session.getInstance().isTeacherSession()) {
                    return new Prompt.State[]{Prompt.State.ARCHIVED, Prompt.State.PUBLISHED, Prompt.State.SCHEDULED};
                } else {
                    return new Prompt.State[]{Prompt.State.ARCHIVED, Prompt.State.PUBLISHED};
                }
            default:
                throw new AssertionError("Invalid prompt filter type");
        }
    }

    /**
     * When no list is loaded, getPromptsData returns a new empty list, so nothing is removed.
     * Otherwise it removes from the live list.
     */
    private void removePromptWithId(String promptId) {
        List<Prompt> prompts = getPromptsData();
        Prompt promptToRemove = null;
        for (Prompt prompt : prompts) {
            if (prompt.promptId.equals(promptId)) {
                promptToRemove = prompt;
                break;
            }
        }

        if (promptToRemove != null) {
            prompts.remove(promptToRemove);
        }
    }

    public boolean canLoadMore() {
        if (mPrompts == null) {
            return false;
        }
        return !mIsLoadingMore && mPrompts.nextToken != null && mLoadingError == null;
    }

    public PromptsUtils.FilterType getFilterType() {
        return mFilterType;
    }

    public int getIndexForPrompt(Prompt prompt) {
        // Matches on id(), not on object identity. Expects a list to have been loaded.
        for (int i = 0; i < mPrompts.size(); i++) {
            Prompt promptToCompare = mPrompts.get(i);
            if (promptToCompare.id().equals(prompt.id())) {
                return i;
            }
        }

        return -1;
    }

    public Prompt getPrompt(Prompt prompt) {
        // Returns the stored instance with the same id, which may differ from the argument, or
        // null.
        return getIndexForPrompt(prompt) > -1 ? getPromptAtIndex(getIndexForPrompt(prompt)) : null;
    }

    public Prompt getPromptAtIndex(int index) {
        if (index >= mPrompts.size()) {
            return null;
        }

        return mPrompts.get(index);
    }

    /**
     * Returns the live backing list when non-empty, so callers' changes alter presenter state. An
     * empty or missing list gives a detached new list.
     */
    public List<Prompt> getPromptsData() {
        if(mPrompts == null || mPrompts.isEmpty()) {
            return new ArrayList<>();
        }
        return mPrompts.objects;
    }

    @Override
    protected void handleArchiveOrDeletePrompt(String promptId) {
        removePromptWithId(promptId);
    }

    public void loadMore() {
        loadPrompts(false);
    }

    void notifyPromptItemChanged(Prompt promptDidUpdate, boolean remove) {
        String idOfUpdatedPrompt = promptDidUpdate.id();

        if (remove) {
            removePromptWithId(idOfUpdatedPrompt);
        } else {
            List<Prompt> prompts = getPromptsData();
            int index = -1;
            for (int i = 0; i < prompts.size(); i++) {
                Prompt currentPrompt = prompts.get(i);

                if (currentPrompt.id().equals(idOfUpdatedPrompt)) {
                    index = i;
                    break;
                }
            }

            if (index > -1) {
                // Replaces the entry in place. Nothing happens if the id is not in the list.
                prompts.set(index, promptDidUpdate);
            }

        }
    }

    void notifyPromptItemChanged(Prompt promptDidUpdate) {
        notifyPromptItemChanged(promptDidUpdate, false);
    }

    @Override
    public void reload() {
        loadPrompts(true);
    }

    /**
     * Clears all list and paging state, so canLoadMore is false until the next reload.
     */
    public void resetData() {
        cancelAllRequests();
        mPrompts = null;
        mIsLoadingMore = false;
        mLoadingError = null;
    }

    public void setPromptFilterType(PromptsUtils.FilterType filterType) {
        this.mFilterType = filterType;
    }

    public void sortPrompts() {
        // Requires a loaded list. Stores the sorted list returned by PromptsUtils in place of the
        // old one.
        mPrompts.objects = PromptsUtils.sortPromptsByPinAndPublishDate(mPrompts.objects);
    }

    @Override
    protected BasePromptPresenterCallback getCallback() {
        return mCallback;
    }
}
