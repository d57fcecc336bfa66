/*
 * mStackIndex records the level shown, and every change of level goes through showList (levels 1
 * and 2) or showJournal (level 3). Those two methods swap visibility between the RecyclerView and
 * the journal container. mChild is the child whose classes were last shown; back and refresh reuse
 * it to rebuild level 2. Back walks from 3 to 2 to 1, refresh rebuilds the current level from the
 * session, and a session refresh event redraws the list only at level 1. showJournal writes the
 * child and class to the shared session FeedFilters before creating the feed fragment.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.FeedItemsFragment;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClass;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * The family home's Journals tab, a stack of three levels: the parent's children (1), the classes
 * of the chosen child (2), and that child's journal in the chosen class (3), a FeedItemsFragment
 * filtered to the child and class.
 */
public class FamilyJournalsFragment extends BaseFragment {

    /**
     * Lets back and refresh find the journal fragment in the child fragment manager.
     */
    private static final String JOURNAL_FRAGMENT_TAG = "family_journal_feed";

    private RecyclerView mList;
    private View mJournalContainer;
    private int mStackIndex;
    /**
     * Set by showClasses; read when going back from, or refreshing, level 2 or 3.
     */
    private Person mChild;

    /**
     * 0 until the tab's view exists, then the level shown (1 to 3).
     */
    public int getCurrentStackIndex() {
        return mStackIndex;
    }

    /**
     * Goes down one level.
     */
    public void onBackPressed() {
        // The journal fragment is removed at once with commitNow, then the same child's classes
        // are listed again.
        if (mStackIndex == 3) {
            Fragment journal = getChildFragmentManager().findFragmentByTag(JOURNAL_FRAGMENT_TAG);
            if (journal != null) {
                getChildFragmentManager().beginTransaction().remove(journal).commitNow();
            }
            showClasses(mChild);
        } else if (mStackIndex == 2) {
            // At level 1, or before the view exists, back does nothing here.
            showChildren();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription spans onCreate to onDestroy, longer than any one view.
        safeEventBusRegister();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_family_journals, container, false);
        mList = view.findViewById(R.id.family_journals_list);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mJournalContainer = view.findViewById(R.id.family_journals_journal_container);
        // Each new view starts at the children level, whatever level was shown before.
        showChildren();
        return view;
    }

    @Override
    public void onDestroy() {
        safeEventBusUnregister();
        super.onDestroy();
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        // The journal refreshes its own feed; the cast expects the tagged fragment to be a
        // BaseFragment.
        if (mStackIndex == 3) {
            ((BaseFragment) getChildFragmentManager().findFragmentByTag(JOURNAL_FRAGMENT_TAG)).refreshContent();
        } else if (mStackIndex == 2) {
            // Rebuilt from the same Person object, so the class list is re-read from it.
            showClasses(mChild);
        } else if (mStackIndex == 1) {
            showChildren();
        }
    }

    /**
     * A child added or removed shows in the list once the session has the new dashboard.
     */
    @Subscribe
    public void handleSessionDidRefresh(Session.SessionDidRefreshEvent event) {
        if (mStackIndex == 1) {
            showChildren();
        }
    }

    private void showChildren() {
        // Read from the session on every call, so a refreshed session's children show up.
        final List<Person> children = Session.getInstance().getPerson().getFamilyChildrenList().objects;
        List<String> names = new ArrayList<>();
        for (Person child : children) {
            names.add(child.getDisplayName());
        }
        // A tapped position indexes the same list captured here, so rows and children stay in
        // step.
        showList(1, names, position -> showClasses(children.get(position)));
    }

    private void showClasses(final Person child) {
        mChild = child;
        final List<MCClass> classes = child.getSortedAttendClassList();
        List<String> names = new ArrayList<>();
        for (MCClass mcClass : classes) {
            names.add(mcClass.name);
        }
        // The rows follow the sorted order, and taps index the same sorted list.
        showList(2, names, position -> showJournal(classes.get(position)));
    }

    private void showJournal(MCClass mcClass) {
        ChildClass childClass = new ChildClass();
        childClass.classId = mcClass.classId;
        childClass.className = mcClass.name;
        childClass.iconId = mcClass.iconId;
        childClass.iconImageUrl = mcClass.iconUrl;
        childClass.gradeLevel = mcClass.gradeLevel;
        // The journal's feed reads these filters when it is created.
        FeedFilters filters = Session.getInstance().getFeedFilters();
        // The filters are reset to the child before the class is set, so no earlier filter
        // survives.
        filters.reset(mChild, false);
        filters.setChildClass(childClass, true, false);

        // Set before the transaction, so refreshContent sees level 3 as soon as the feed exists.
        mStackIndex = 3;
        mList.setVisibility(View.GONE);
        mJournalContainer.setVisibility(View.VISIBLE);
        // replace keeps at most one journal in the container; commitNow makes it findable by tag
        // right away.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.family_journals_journal_container, FeedItemsFragment.newInstance(), JOURNAL_FRAGMENT_TAG)
                .commitNow();
    }

    /**
     * Every call builds a new adapter that captures its names and tap handler, so old rows can't
     * call an old handler.
     */
    private void showList(int stackIndex, final List<String> names, final IntConsumer onRowTapped) {
        mStackIndex = stackIndex;
        mJournalContainer.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
        mList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(names.get(position));
                // The position is read at tap time, not at bind time, because rows can move after
                // binding.
                holder.itemView.setOnClickListener(v -> onRowTapped.accept(holder.getAdapterPosition()));
            }

            @Override
            public int getItemCount() {
                // An empty list shows no rows; there is no empty state at these levels.
                return names.size();
            }
        });
    }
}
