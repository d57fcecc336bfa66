/*
 * Shows a class-filter list and, under it, a "Connected Blogs" button whose visibility and label
 * follow the session's class object. The button is first drawn from the cached count when the view
 * is created. Event-bus events for blog-related class settings changes or session refreshes
 * trigger a network fetch; the result is stored on the class object, the session is synchronized,
 * and the button is redrawn without another fetch. An activity result with request code 130 and
 * RESULT_OK turns parent access on, saves it to the server, then opens the parent invite screen on
 * success or rolls the flag back on failure.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ClassFilterListFragment;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.InviteParentsActivity;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ConnectedBlogsCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FeedFilterFragment extends Fragment {
    private ClassFilterListFragment mClassFilterListFragment;
    /**
     * Kept so onActivityCreated can hand it to the child list, because setBottomContentInset may
     * run before that child exists.
     */
    private int mBottomContentInset;

    /**
     * Set in onCreateView; refreshConnectedBlogButton dereferences both this and the button, so it
     * needs them assigned.
     */
    private View mConnectedBlogWrapperView = null;
    private Button mConnectedBlogButton = null;

    private void performParentAccessPromotionChange() {
        final MCClass classObject = Session.getInstance().getClassObject();
        // The flag is changed and synchronized before the request, so the session already shows
        // parent access while the call is in flight; failure resets it to false and synchronizes
        // again.
        classObject.enableParentAccess = true;
        Session.getInstance().synchronize();
        final seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog loadingDialog = DialogUtils.showLoadingDialog(getActivity(), "Processing...", null);
        // The flag was just set to true, so this call sends "1".
        NetworkAdaptor.updateClassSettings(classObject.classId, "parent_access", classObject.enableParentAccess ? "1" : "0", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
                loadingDialog.dismiss();
                // The invite screen opens only after the server accepts the change.
                Intent intent = new Intent(getActivity(), InviteParentsActivity.class);
                intent.putExtra(BaseActivity.ANIMATION_TYPE, BaseActivity.ANIMATION_TYPE_DEFAULT);
                startActivity(intent);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                // Rolls back the early local change so the session matches the server again.
                classObject.enableParentAccess = false;
                DialogUtils.showApiError(getActivity(), error);
                Session.getInstance().synchronize();
            }
        });
    }

    /**
     * With refreshCount true it draws from the cached count and then fetches; the fetch callback
     * calls back with false, so the redraw does not start another request.
     */
    private void refreshConnectedBlogButton(boolean refreshCount) {
        final Session session = Session.getInstance();
        final MCClass classObject = session.getClassObject();
        boolean isGoogleBlogEnabled = classObject.getClassBlogStatus() == MCClass.ClassBlogStatus.ENABLED;
        boolean isBlogMenu = (session.getMenuType() == Session.MenuType.BLOG_ITEMS);

        // Any one of these hides the button with no fetch: blog feature not visible, class blog
        // status not ENABLED, or menu type not BLOG_ITEMS.
        if (!session.isBlogFeatureVisible() || !isGoogleBlogEnabled || !isBlogMenu) {
            mConnectedBlogWrapperView.setVisibility(View.GONE);
            return;
        } else {
            int connectedBlogsCount = classObject.connectedBlogCount;
            // A count of 3 shows "Connected Blogs (3)"; a count of 0 hides the wrapper, though the
            // fetch below may still return a positive count and reveal it.
            if (connectedBlogsCount > 0) {
                mConnectedBlogButton.setText(String.format("Connected Blogs (%d)", connectedBlogsCount));
                mConnectedBlogWrapperView.setVisibility(View.VISIBLE);
            } else {
                mConnectedBlogWrapperView.setVisibility(View.GONE);
            }

            if (refreshCount) {
                refreshConnectedBlogCount(classObject);
            }
        }
    }

    private void refreshConnectedBlogCount(final MCClass classObject) {
        NetworkAdaptor.getConnectedBlogsCount(classObject.classId, new NetworkAdaptor.APICallback<ConnectedBlogsCountResponse>() {
            @Override
            public void success(ConnectedBlogsCountResponse response) {
                // Writes to the same class object that was read, then synchronizes so the new
                // count is saved in the session.
                classObject.connectedBlogCount = response.count;
                Session.getInstance().synchronize();
                refreshConnectedBlogButton(false);

            }

            @Override
            public void failure(NetworkAdaptor.Error error) {

            }
        });
    }

    @Subscribe
    public void handleEvent(ClassSettingsActivity.ClassSettingsDidChangeEvent event) {
        // Only blog-related settings changes cause a refetch; other settings changes are ignored.
        if (event.connectedBlogsHaveChanged || event.blogSettingsChanged) {
            refreshConnectedBlogButton(true);
        }
    }

    @Subscribe
    public void handleEvent(Session.SessionDidRefreshEvent event) {
        refreshConnectedBlogButton(true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies an inset that may have been stored before the child list was created.
        mClassFilterListFragment.setBottomContentInset(mBottomContentInset);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 130 together with RESULT_OK starts the parent-access change; every
        // other result, including 130 with a cancel, goes to the superclass.
        if (requestCode == 130 && resultCode == Activity.RESULT_OK) {
            performParentAccessPromotionChange();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so events reach this fragment for its whole
        // lifetime, even without a view.
        AppConfig.getInstance().getEventBus().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_filter, container, false);
        mConnectedBlogWrapperView = view.findViewById(R.id.connected_blog_wrapper_view);
        mConnectedBlogButton = view.findViewById(R.id.connected_blog_button);
        mConnectedBlogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlogController.showConnectedBlogDialog(Session.getInstance().getClassObject(), getActivity());
            }
        });
        // The list is added through this fragment's own manager, not a child manager; a list left
        // in filter_container by an earlier instance is removed first so two lists don't stack.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment previousChild = fm.findFragmentById(R.id.filter_container);
        if (previousChild instanceof ClassFilterListFragment) {
            ft.remove(previousChild);
        }
        mClassFilterListFragment = new ClassFilterListFragment();
        ft.add(R.id.filter_container, mClassFilterListFragment);
        ft.commitAllowingStateLoss();

        // False draws the button from the cached count without a network call.
        refreshConnectedBlogButton(false);
        return view;
    }

    @Override
    public void onDestroy() {
        AppConfig.getInstance().getEventBus().unregister(this);
        Activity activity = getActivity();
        // Because the list is not a child fragment, it has to be removed explicitly; this is
        // skipped once the activity is destroyed.
        if (mClassFilterListFragment != null && !activity.isDestroyed()) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(mClassFilterListFragment);
            ft.commitAllowingStateLoss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Works before or after the child list exists; onActivityCreated picks up the stored value in
     * the first case.
     */
    public void setBottomContentInset(int inset) {
        this.mBottomContentInset = inset;
        if (mClassFilterListFragment != null)
            mClassFilterListFragment.setBottomContentInset(inset);
    }
}
