package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.SectionDataAdapter;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.SectionedDataFragment;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.NotificationInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.model.NotificationAction;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.views.NewItemsIndicator;

/**
 * The activity center: the signed-in person's notifications, newest first, loaded page by page
 * from the list the subclass provides. A tap opens the notification's link and marks it seen. The
 * new-items button, which subclasses show when a count refresh says more came in, reloads.
 */
public abstract class AbstractActivityCenterFragment<L extends AbstractSectionDataList<?>> extends BaseFragment
        implements SectionedDataFragment.SectionDataProvider<L> {

    private static final String LIST_FRAGMENT_TAG = "activity_center_list_fragment";

    protected SectionedDataFragment mActivityCenterFragment;
    protected NewItemsIndicator mNewItemsButton;

    /**
     * A row per notification: its message, and a tap that opens its link.
     */
    static class NotificationAdapter extends SectionDataAdapter<NotificationInfoResponse.Notification> {

        NotificationAdapter(Context context) {
            super(context);
        }

        @Override
        protected View getObjectView(final NotificationInfoResponse.Notification notification, View convertView, ViewGroup parent) {
            TextView row = (TextView) (convertView != null ? convertView : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
            row.setText(notification.message);
            row.setOnClickListener(view -> openNotification(mContext, notification));
            return row;
        }
    }


    /**
     * A URL notification opens its link through DeepLinkingActivity, which also marks it seen;
     * any other kind has nothing to open.
     */
    static void openNotification(Context context, NotificationInfoResponse.Notification notification) {
        NotificationAction action = notification.action;
        if (action == null || action.getActionType() != NotificationAction.ActionType.URL || action.urlContent == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.urlContent.urlString), context, DeepLinkingActivity.class);
        intent.putExtra(DeepLinkingActivity.NOTIFICATION_ID, notification.notificationId);
        context.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_center, container, false);
        mNewItemsButton = view.findViewById(R.id.new_items_button);
        mNewItemsButton.setOnClickListener(v -> reload());
        return view;
    }

    /**
     * The list fragment is set up before its own onActivityCreated runs, which follows this one.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivityCenterFragment = (SectionedDataFragment) getChildFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG);
        if (mActivityCenterFragment == null) {
            mActivityCenterFragment = new SectionedDataFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.activity_center_list_container, mActivityCenterFragment, LIST_FRAGMENT_TAG)
                    .commit();
        }
        mActivityCenterFragment.setDataListProvider(this);
        mActivityCenterFragment.setAdapter(new NotificationAdapter(getActivity()));
    }

    /**
     * Loads the first page again. Before the fragment is shown there is no list yet, and the list
     * loads when it is.
     */
    public void reload() {
        if (mNewItemsButton != null) {
            mNewItemsButton.hideNewItemsButton();
        }
        if (mActivityCenterFragment != null) {
            mActivityCenterFragment.reload();
        }
    }
}
