package seesaw.shadowpuppet.co.seesaw.navigation.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View.OnClickListener;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity.ToolbarNavigationButtonMode;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor.APICallback;

/**
 * Base class for fragments, with common helpers for the toolbar,
 * the event bus and pending API callbacks.
 */
public abstract class BaseFragment extends Fragment {

	private Activity mActivity = null;
	private boolean mIsRegisteredAsSubscriber = false;
	/**
	 * Weak references keep this list from holding callbacks alive; entries whose callback has been
	 * collected stay here and are skipped in onDestroy.
	 */
	private List<WeakReference<APICallback>> mCallbacks = new LinkedList<WeakReference<APICallback>>();

	/* Cancel any API request */
	protected void cancelRequest(APICallback callback) {
		if (callback != null) {
			// A callback that is already cancelled is left alone and is not removed from the list.
			if (callback.isCancelled() == false) {
				callback.cancel();
				Iterator<WeakReference<APICallback>> iterator = mCallbacks.iterator();
				while (iterator.hasNext()) {
					// Compared by identity, so every entry for this same callback is removed,
					// duplicates included.
					if (iterator.next().get() == callback) {
						iterator.remove();
					}
				}
			}
		}
	}

	/* The activity hosting this fragment, or the parent fragment's activity for child fragments */
	public Activity getParentActivity() {
		return mActivity;
	}

	public boolean isChildFragment() {
		return (this.getParentFragment() != null);
	}

	protected boolean isToolbarBaseActivity() {
		return (mActivity instanceof ToolbarBaseActivity);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If this is a child fragment the parent activity is the activity of the parent fragment
		if (isChildFragment()) {
			// mActivity stays null until onCreate, so toolbar helpers called earlier do nothing.
			mActivity = getParentFragment().getActivity();
		} else {
			mActivity = getActivity();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel any API callbacks that are still pending
		for (WeakReference<APICallback> element : mCallbacks) {
			// Null once the callback has been garbage collected.
			APICallback callback = element.get();
			if (callback != null) {
				if (callback.isCancelled() == false) {
					callback.cancel();
				}
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Only logged when the fragment is shown and its user-visible hint is set, so hidden pages
		// are not logged.
		if (this.isVisible() && this.getUserVisibleHint()) {
			Crashlytics.getInstance().logScreen(this);
		}
	}

	/* Logs the screen when visible; subclasses override to refresh their content. */
	public void refreshContent() {
		if (this.isVisible() && this.getUserVisibleHint()) {
			Crashlytics.getInstance().logScreen(this);
		}
	}
	
	/* Hook for subclasses; does nothing by default */
	public void cleanUp() {
	}

	protected void safeEventBusRegister() {
		// The flag makes repeated calls harmless: no double registration, and no unregistering
		// when never registered.
		if (mIsRegisteredAsSubscriber == false) {
			AppConfig.getInstance().getEventBus().register(this);
			mIsRegisteredAsSubscriber = true;
		}
	}
	
	protected void safeEventBusUnregister() {
		if (mIsRegisteredAsSubscriber == true) {
			AppConfig.getInstance().getEventBus().unregister(this);
			mIsRegisteredAsSubscriber = false;
		}
	}
	
	protected void setCenterTitleClickListener(OnClickListener clickListener) {
		// Does nothing when the host is not a ToolbarBaseActivity or mActivity is still null.
		if (isToolbarBaseActivity() == true) {
			((ToolbarBaseActivity)mActivity).setCenterTitleClickListener(clickListener);
		}
	}
	
	/* Update the center title text */
	protected void setCenterTitleText(String text) {
		if (isToolbarBaseActivity() == true) {
			((ToolbarBaseActivity)mActivity).setCenterTitleText(text);
		}
	}
	
	/* Change the toolbar navigation button mode */
	public void setLeftToolbarButtonMode(ToolbarNavigationButtonMode mode) {
		if (isToolbarBaseActivity() == true) {
			((ToolbarBaseActivity)mActivity).setToolbarNavigationButtonMode(mode);
		}
	}

	/* Update the left button subtitle text */
	protected void setLeftToolbarButtonSubtitle(String text) {
		if (isToolbarBaseActivity() == true) {
			((ToolbarBaseActivity)mActivity).setToolbarNavigationButtonSubtitle(text);
		}
	}

	/* Update the left button title text */
	protected void setLeftToolbarButtonTitle(String text) {
		if (isToolbarBaseActivity() == true) {
			((ToolbarBaseActivity)mActivity).setToolbarNavigationButtonTitle(text);
		}
	}
	
	protected void setNetworkAdapterCallback(APICallback callback) {
		// A null callback is stored as an empty reference and skipped in onDestroy.
		mCallbacks.add(new WeakReference<APICallback>(callback));
	}	
}
