/*
 * Shows a scrolling feed of items and comments for the session's current FeedFilters. A
 * FeedObjectsController loads the data and calls back through willReload, didReload, didLoadMore
 * and didModifyRows, and the fragment then rebuilds or refreshes a FeedItemsAdapter from the
 * controller's row data. Filter and badge changes arrive as event bus events between registration
 * in onCreateView and unregistration in onDestroy. Cell taps open other screens with request
 * codes, and onActivityResult merges returned items back before refreshing rows. A dynamic filter
 * header slides by top margin, following list scrolls and the pull-to-refresh position.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.hb.views.PinnedSectionListView;

import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ClassFilterActivity;
import seesaw.shadowpuppet.co.seesaw.activity.CommentsAndPrivateNotesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryActivity;
import seesaw.shadowpuppet.co.seesaw.activity.SkillUtils;
import seesaw.shadowpuppet.co.seesaw.activity.TaggedStudentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.VideoPlayerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.FeedItemsAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.AssignSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.BlogAppearanceActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogIntroActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.family.feed.view.FamilyFolderSelectorActivity;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.EmptyStateView;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PinItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPersonSummary;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ApprovalController;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EventBusUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.ItemDownloadManager;
import seesaw.shadowpuppet.co.seesaw.utils.ItemPreviewPresenter;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseMaterialDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.QuickEditFolderItemDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.SelectFolderDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.StudentPickerDialog;
import seesaw.shadowpuppet.co.seesaw.views.FeedApprovalFooterLayout;
import seesaw.shadowpuppet.co.seesaw.views.NewItemsIndicator;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

public class FeedItemsFragment extends BaseFragment implements AbsListView.OnScrollListener,
    FeedObjectsController.ItemsControllerCallback, AdapterView.OnItemClickListener, FeedItemsAdapter.FeedItemsAdaptorListener,
    QuickEditFolderItemDialog.EditFolderItemDialogCallback, EmptyStateView,
    FilterHeaderLayout.FilterHeaderCallback, SelectFolderDialog.SelectFolderDialogCallbacks {

  private static final String ITEMS_CONTROLLER_TAG = "itemsControllerTag";

  private View mProgressView;
  private PinnedSectionListView mItemsListView;
  private FeedObjectsController mFeedObjectsController;
  private FeedItemsAdapter mItemsAdaptor;

  private PtrFrameLayout mPtrFrameLayout;
  private FeedApprovalFooterLayout mFeedApprovalFooterLayout;

  private FeedFilterHeaderLayout mFilterHeaderLayout;
  /**
   * Estimated scroll offset from the previous onScroll call. It is the first visible position
   * times the top child's height minus that child's top, and the next call compares against it to
   * judge scroll direction.
   */
  private int mPreviousYOffset;
  /**
   * First visible position seen by the previous onScroll call. A change in this index overrides
   * the pixel-offset comparison when setting mIsScrollingUp.
   */
  private int mPreviousTopCellIndex;
  /**
   * Pixels of the filter header currently showing, from 0 (slid fully out) up to
   * getMaxHeaderHeightPixels. Only setHeaderDisplayHeightPixels writes it, and the pull-to-refresh
   * handler reads it to decide whether the header should stay fully shown.
   */
  private int mHeaderDisplayHeight;

  private View mView;
  private NewItemsIndicator mNewItemsButton;
  private TextView mEmptyMessageLabel;
  private Button mEmptyButton;
  private View mEmptyContentView;
  /**
   * Item the user last opened or acted on. onSaveInstanceState keeps it under "ITEM" across
   * recreation. Result code 100 in onActivityResult rejects or deletes it, and the download
   * permission callback downloads it, so both act on whatever was stored most recently.
   */
  private Item mItem;

  /**
   * Chooses what the empty-state button does when clicked. It is set only in the two places that
   * make the button visible: the UNAPPROVED case of showClassroomEmptyView and the MISSING case of
   * showBlogEnableView.
   */
  private EmptyButtonType mEmptyButtonType;
  private EmptyStatePresenter mEmptyStatePresenter;
  /**
   * Holds the quick-edit folder dialog so that onDestroy can dismiss it if it is still showing.
   */
  private Dialog mDismissibleDialog;

  /**
   * Set just before a pull-to-refresh or a new-items button fetch. didReload reads it to decide
   * whether to reset family unseen counts, and both didReload and didFailToReload clear it.
   */
  private boolean mIsManualFeedRefresh;
  /**
   * Lets unregisterAsSubscriber skip the event bus call when the fragment is not registered, so
   * calling it twice is harmless.
   */
  private boolean mIsRegisteredAsSubscriber;

  private ClassNotificationCountManager mClassNotificationCountManager;
  private FamilyNotificationCountManager mFamilyNotificationCountManager;

  /**
   * Pull-to-refresh Y position from the previous onUIPositionChange call, compared with the next
   * position to set mIsScrollingUp.
   */
  private int mPreviousScrollOffset;
  /**
   * True while the pull-to-refresh frame is pulled down, meaning the last position was above zero.
   * While it is true, onScroll skips its header-hiding logic so the two handlers do not fight over
   * the header.
   */
  private boolean mIsTopScroll;
  /**
   * Direction flag shared by onScroll, the pull-to-refresh position handler and
   * onScrollStateChanged. onScrollStateChanged uses it to fully reveal the header on a fling.
   */
  private boolean mIsScrollingUp;

  private MaterialDialog mLoadingDialog;

  private SelectFolderDialog mSelectFolderDialog;

  /**
   * One-shot flag set after result code 100 starts a reject or delete. The next onResume clears it
   * and skips both the new-items check and the refresh button.
   */
  private boolean mDisableNewItemsCheck;

  /**
   * Action performed by the single empty-state button, chosen by whichever empty view was shown
   * last.
   */
  private enum EmptyButtonType {
    SWITCH_TO_CLASS_JOURNAL,
    VIEW_ALL_UNAPPROVED_ITEMS,
    ENABLE_BLOG
  }

  public FeedItemsFragment() {
  }

  public static FeedItemsFragment newInstance() {
    return new FeedItemsFragment();
  }

  /**
   * The presenter and both notification count managers are created here, before onCreateView,
   * because onResume and several event handlers read the managers directly. The managers come from
   * getInstance, so their counts are shared with any other code that calls it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mEmptyStatePresenter = new EmptyStatePresenterImpl();
    mFamilyNotificationCountManager = FamilyNotificationCountManager.getInstance();
    mClassNotificationCountManager = ClassNotificationCountManager.getInstance();
  }

  /**
   * Views are looked up first. The filter header is configured and refreshed before the scroll
   * listener is attached, and the controller exists before any fetch is started. On a fresh start
   * the feed is fetched with the loading spinner shown. On recreation only mItem is restored.
   * processItems then runs only if the controller already reports an objects list.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.fragment_feed, container, false);

    mProgressView = mView.findViewById(R.id.items_progress);
    mItemsListView = (PinnedSectionListView) mView.findViewById(R.id.items_list_view);
    mItemsListView.setOnItemClickListener(this);
    mNewItemsButton = (NewItemsIndicator) mView.findViewById(R.id.new_items_button);
    mEmptyContentView = mView.findViewById(R.id.empty_content_view);
    mEmptyMessageLabel = (TextView) mView.findViewById(R.id.empty_message_label);
    mEmptyButton = (Button) mView.findViewById(R.id.empty_message_button);
    mPtrFrameLayout = (PtrFrameLayout) mView.findViewById(R.id.material_style_ptr_frame);
    mFeedApprovalFooterLayout = (FeedApprovalFooterLayout)mView.findViewById(R.id.approval_footer_layout);

    // Main list is set up with all default feed filters
    final FeedFilters feedFilters = Session.getInstance().getFeedFilters();

    mFilterHeaderLayout = (FeedFilterHeaderLayout) mView.findViewById(R.id.feed_filter_header);
    mFilterHeaderLayout.configWithParams(this, FeedItemsAndCalendarModeSwitcher.SwitcherType.FEED);
    refreshFilterHeader();
    // setting the listener calls onScroll at once, which reads the filter header
    mItemsListView.setOnScrollListener(this);

    mFeedObjectsController = new FeedObjectsController(this);

    // The pull-to-refresh callback reuses the FeedFilters object read above instead of reading
    // Session again. It passes false so the list stays on screen instead of being swapped for the
    // progress view.
    Function<PtrFrameLayout, Void> function = new Function<PtrFrameLayout, Void>() {
      @Override
      public Void apply(PtrFrameLayout input) {
        mIsManualFeedRefresh = true;
        fetchItems(feedFilters, false);
        return null;
      }
    };

    PullToRefreshFragmentUtils.setup(getActivity(), mItemsListView, mPtrFrameLayout, function);

    // The header-sliding handler is added only when the header is a dynamic bar at creation time.
    // The handler also returns early on each move if isDynamicBar is false at that moment.
    if (mFilterHeaderLayout.isDynamicBar()) {
      addPtrFilterHeaderUIHandler();
    }

    // A recreated fragment starts no fetch here; it only brings back the last opened item.
    if (savedInstanceState != null) {
      mItem = (Item) savedInstanceState.getSerializable("ITEM");
    } else {
      // Classroom add-only mode shows the empty view instead of fetching. A null filter object
      // skips the fetch because fetchItems rejects null through checkNotNull.
      if (!Session.getInstance().isClassroomAddOnlyMode()) {
        if (feedFilters != null) {
          fetchItems(feedFilters, true);
        }
      } else {
        showClassroomEmptyView();
      }
    }

    if (mFeedObjectsController.getObjectsList() != null) {
      processItems();
    }

    // The new-items button counts as a manual refresh, so didReload may reset unseen counts.
    // Unlike pull-to-refresh, it shows the spinner.
    mNewItemsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mIsManualFeedRefresh = true;
        fetchItems(feedFilters, true);
      }
    });
    // The first two cases only change the captured FeedFilters object and start no fetch here.
    // ENABLE_BLOG opens the blog intro for request 134. On RESULT_OK, onActivityResult posts a
    // ClassSettingsDidChangeEvent with blogHasCreated set.
    mEmptyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (mEmptyButtonType) {
          case SWITCH_TO_CLASS_JOURNAL:
            feedFilters.setApprovalStatus(FeedObjectsController.FeedApprovalStatus.APPROVED);
            break;
          case VIEW_ALL_UNAPPROVED_ITEMS:
            feedFilters.setStudentFilter(null);
            break;
          case ENABLE_BLOG:
            Intent intent = new Intent(getActivity(), CreateBlogIntroActivity.class);
            startActivityForResult(intent, 134);
            break;
          default:
            break;
        }
      }
    });

    // With left padding, the scrollbar is drawn outside the padded content and overscroll is
    // disabled. Without it, the scrollbar overlays the content and overscroll is allowed. The
    // check runs only here, even though updateListViewBottomPadding later resets the horizontal
    // padding.
    if (mItemsListView.getPaddingLeft() > 0) {
      mItemsListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
      mItemsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    } else {
      mItemsListView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
      mItemsListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    // Registration happens at the end of view creation, and onDestroy undoes it through
    // unregisterAsSubscriber.
    registerAsSubscriber();

    return mView;
  }

  /**
   * Of the handler callbacks, only onUIPositionChange does anything: it makes the filter header
   * follow the pull distance.
   */
  private void addPtrFilterHeaderUIHandler() {
    mPtrFrameLayout.addPtrUIHandler(new PtrUIHandler() {

      @Override
      public void onUIRefreshBegin(PtrFrameLayout frame) {

      }

      @Override
      public void onUIRefreshComplete(PtrFrameLayout frame) {

      }

      @Override
      public void onUIReset(PtrFrameLayout frame) {

      }

      @Override
      public void onUIRefreshPrepare(PtrFrameLayout frame) {

      }

      @Override
      public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status,
          in.srain.cube.views.ptr.indicator.PtrIndicator ptrIndicator) {

        if (!mFilterHeaderLayout.isDynamicBar()) {
          return;
        }
        // Example with maxHeight 120 and the header showing 40. If the position moves 60 to 80, it
        // is rising and below max, so the header shows 80. At 150 it shows 120, and once at 120 it
        // stays there while rising. When the position falls, say 80 to 50, the header tracks 50
        // only if it is below max; otherwise it stays at 120.
        final int currentPosition = ptrIndicator.getCurrentPosY();
        setFilterSwitcherHeaderHidden(false);
        mIsScrollingUp = currentPosition > mPreviousScrollOffset;
        final int maxHeight = getMaxHeaderHeightPixels();
        int positionToShow;
        if (mIsScrollingUp) {
          positionToShow = ((currentPosition > maxHeight) || (mHeaderDisplayHeight == maxHeight))
              ? maxHeight
              : currentPosition;
        } else {
          positionToShow = (mHeaderDisplayHeight < maxHeight) ? currentPosition : maxHeight;
        }
        mPreviousScrollOffset = currentPosition;
        // A positive pull position marks a top scroll, which onScroll uses to leave the header
        // alone.
        mIsTopScroll = mPreviousScrollOffset > 0;
        setHeaderDisplayHeightPixels(positionToShow);
      }
    });
  }

  @Override
  public void onDestroy() {
    // Cleanup order: the open dialog is dismissed, the controller is destroyed, adapter requests
    // are cancelled, and the event bus registration is dropped before super.onDestroy.
    if (mDismissibleDialog != null && mDismissibleDialog.isShowing()) {
      mDismissibleDialog.dismiss();
    }
    if (mFeedObjectsController != null) {
      mFeedObjectsController.destroy();
    }
    if (mItemsAdaptor != null) {
      mItemsAdaptor.cancelNetworkRequests();
    }
    unregisterAsSubscriber();
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Detaching cancels in-flight requests of both the controller and the adapter. The controller
    // itself is destroyed only in onDestroy.
    if (mFeedObjectsController != null) {
      mFeedObjectsController.cancelNetworkRequests();
    }
    if (mItemsAdaptor != null) {
      mItemsAdaptor.cancelNetworkRequests();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The new-items check is skipped once after a reject or delete. If neither count manager
    // already wants the indicator, the controller is asked to check for new items. Otherwise the
    // refresh button is shown directly. The footer is rebuilt on every resume.
    if (mDisableNewItemsCheck) {
      mDisableNewItemsCheck = false;
    } else if (!mFamilyNotificationCountManager.isShouldShowNewFeedItemsIndicator()
        && !mClassNotificationCountManager.isShouldShowNewFeedItemsIndicator()) {
      checkNewItems();
    } else {
      showShouldRefreshButton(getString(R.string.feed_new_button_text));
    }
    refreshNotificationsFooter();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mItemsAdaptor != null) {
      // Any audio the adapter is playing stops when the fragment leaves the foreground.
      mItemsAdaptor.pauseAudio();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Result code 100 is handled for any request code and returns before the RESULT_OK check. It
    // acts on mItem, the last item opened, and makes the next onResume skip the new-items check.
    if (resultCode == 100) {
      String classId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
      FunctionUtils.SimpleCallback onFailureFunction = new FunctionUtils.SimpleCallback() {
        @Override
        public void apply() {
          handleUnapprovedItemsVersionError();
        }
      };
      ApprovalController.rejectOrDeleteObject(getActivity(), classId, new FeedObject(mItem), onFailureFunction);
      mDisableNewItemsCheck = true;
      return;
    }

    // Request 135 comes from the blog appearance screen, and the feed is refetched whatever the
    // result code.
    if (requestCode == 135) {
      refreshDefaultFeed();
      return;
    }

    // Result codes 1 and 3 from the promo screen both send the row back. They are checked before
    // the RESULT_OK test because neither equals RESULT_OK (-1). The row travels in the extras
    // under "mRowData", which the promo hands back after a trial, a purchase or an introduction.
    if (requestCode == 161 && (resultCode == 1 || resultCode == 3) && data != null) {
      FeedObjectsAdaptorRowData mRowData = (FeedObjectsAdaptorRowData) data
          .getSerializableExtra("mRowData");
      if (mRowData != null) {
        sendBackObject(mRowData);
      }
    }

    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    // Request 151 comes from the prompt details screen. The feed is refetched only when that
    // screen reports an approval status change.
    if (requestCode == 151) {
      boolean didChangeApprovalStatus =
          data.getBooleanExtra("PROMPT_DID_CHANGE_APPROVAL_STATUS_RESULT_KEY",
              false);
      if (didChangeApprovalStatus) {
        refreshDefaultFeed();
      }
    }

    // Request 103 comes from the item screens. A single updated item with no unpinned list is
    // merged in place. Otherwise each returned item's pin state is merged, and the list is
    // re-sorted and refreshed. If any returned item is still pinned the list jumps to the top; if
    // not, it re-settles on the current first visible row. When neither extra is present, nothing
    // happens.
    if (requestCode == 103) {
      Item updatedItem = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
      boolean isItemUnpinned = data.hasExtra("ITEM_UNPINNED_ITEMS");
      if (updatedItem != null && !isItemUnpinned) {
        mergeAndRefreshItem(updatedItem);
      } else {
        ArrayList<Item> unpinnedItems = (ArrayList<Item>) data.getSerializableExtra("ITEM_UNPINNED_ITEMS");
        if (unpinnedItems != null) {
          boolean shouldScrollToTop = false;
          for (Item unpinnedItem : unpinnedItems) {
            if (unpinnedItem.isPinned) {
              shouldScrollToTop = true;
            }
            Item mergedItem = mFeedObjectsController.getItemById(unpinnedItem.id());
            if (mergedItem != null) {
              ItemController.mergeItemUIElements(mergedItem, unpinnedItem, ItemController.UIMergeType.PIN);
            }
          }
          mFeedObjectsController.sortItems();
          mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
          mItemsAdaptor.notifyDataSetChanged();
          if (shouldScrollToTop) {
            ViewUtils.scrollToTopOfListview(mItemsListView, false);
          } else {
            mItemsListView.smoothScrollToPosition(mItemsListView.getFirstVisiblePosition());
          }
        }
      }
    }

    // Comments (102), edit people (119) and assign skill (140) return the changed item under
    // Constants.UPDATED_ITEM_KEY, as does 132. It is merged into the existing object.
    if (requestCode == 102 ||
        requestCode == 119 ||
        requestCode == 140 ||
        requestCode == 132) {
      Item updatedItem = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
      if (updatedItem != null) {
        mergeAndRefreshItem(updatedItem);
      }
    }

    // A blog was just created through the intro screen. The event lets
    // handleClassSettingsDidChangeEvent switch the filters to the class blog feed.
    if (requestCode == 134) {
      ClassSettingsActivity.ClassSettingsDidChangeEvent event = new ClassSettingsActivity.ClassSettingsDidChangeEvent();
      event.blogHasCreated = true;
      AppConfig.getInstance().getEventBus().post(event);
    }

    // After a blog header upload, this callback stores the returned blog on the dashboard info and
    // redraws the rows that show it.
    Function<Blog, Void> blogCallback = new Function<Blog, Void>() {
      @Override
      public Void apply(Blog input) {
        mFeedObjectsController.getBlogDashboardInfo().blog = input;
        mItemsAdaptor.notifyDataSetChanged();
        return null;
      }
    };

    // Every RESULT_OK result reaches the blog header handler, but only when the controller has
    // blog dashboard info.
    BlogDashboardInfo blogDashboardInfo = mFeedObjectsController.getBlogDashboardInfo();
    if (blogDashboardInfo != null) {
      BlogController.handleBlogHeaderImageUploadResult(requestCode, resultCode, data, getActivity(),
          blogDashboardInfo.blog, blogCallback);
    }

  }

  private void registerAsSubscriber() {
    AppConfig.getInstance().getEventBus().register(this);
    mIsRegisteredAsSubscriber = true;
  }

  public void unregisterAsSubscriber() {
    if (mIsRegisteredAsSubscriber) {
      AppConfig.getInstance().getEventBus().unregister(this);
      mIsRegisteredAsSubscriber = false;
    }
  }

  /**
   * Parent sessions read unseen counts from the family manager, and all other sessions read them
   * from the class manager.
   */
  private int getTotalUnseenItemsForInstance(){
    if (Session.getInstance().isParentSession()) {
      return mFamilyNotificationCountManager.getTotalUnseenItemsCount();
    }else {
      return mClassNotificationCountManager.getTotalUnseenItemsCount();
    }
  }

  //Handle ApprovalController Events

  @Subscribe
  public void handleApprovalControllerEvent(ApprovalController.WillDeleteOrRejectOneObjectEvent event) {
    // The event is passed to the controller first, so its own lists change before the row data is
    // read back.
    if (mFeedObjectsController != null) {
        mFeedObjectsController.handleApprovalControllerEvent(event);
        List<FeedObjectsAdaptorRowData> rows = mFeedObjectsController.getRowData();
        if (rows.contains(event.objectId)) {
          rows.remove(event.objectId);
        }
    }
  }


  @Subscribe
  public void handleApprovalControllerEvent(ApprovalController.WillApproveOrSendBackFeedObjectsEvent event) {
      // Approve and send-back events are only passed on to the controller; no rows are refreshed
      // here.
      if (mFeedObjectsController != null) {
          mFeedObjectsController.handleApprovalControllerEvent(event);
      }
  }

  //Table view list Methods

  private boolean isAttached() {
    // Fragment.isDetached is true only after an explicit detach, so a fragment that has not been
    // detached yet still counts as attached here.
    return !isDetached();
  }

  @Override
  public void willReload() {
    // The filter header is hidden during a reload. processItems shows it again when rows come
    // back.
    if (isAttached()) {
      setFilterSwitcherHeaderHidden(true);
    }
  }

  @Override
  public void didFailToReload(NetworkAdaptor.Error error) {
    // API error code 1031 starts a session dashboard refresh instead of redrawing. Before the
    // merge, the student filter is set to the session's own person. This path does not call
    // refreshComplete or processItems here. Any other error rebuilds the adapter from the
    // controller's current rows and ends the pull animation.
    if (error.apiError != null && error.apiError.errorCode == 1031) {
      final Session session = Session.getInstance();
      session.refreshDashboardInfo(new Session.SessionRefreshCallback() {
        @Override
        public void sessionWillMergeDashboardInfo() {
          session.getFeedFilters().setStudentFilter(session.getPerson(), true);
        }

        @Override
        public void sessionDidMergeDashboardInfo() {
        }

        @Override
        public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
          DialogUtils.showApiError(getActivity(), error);
        }
      });
    } else if (isAttached()) {
      mIsManualFeedRefresh = false;
      processItems();
      mPtrFrameLayout.refreshComplete();
      refreshNotificationsFooter();
    }
  }

  @Override
  public void didReload() {
    if (isDetached()) {
      return;
    }

    // Rows are rebuilt and the pull animation is stopped before the unseen counts are touched.
    processItems();
    mPtrFrameLayout.refreshComplete();
    refreshNotificationsFooter();

    Session session = Session.getInstance();
    if (session.isParentSession()) {
      // In a parent session, a manual refresh with unseen items resets counts: only the selected
      // child's count when the header is parent-filterable, otherwise the family total. Any other
      // reload clears only the unseen count of the controller's current child, if there is one.
      if (mIsManualFeedRefresh && mFamilyNotificationCountManager.getTotalUnseenItemsCount() > 0) {
        //Refreshed main feed and an item has new unseen items - refresh consistent counts
        if (mFilterHeaderLayout.isParentFilterable()) {
          Person child = session.getFeedFilters().getChild();
          mFamilyNotificationCountManager.resetFamilyUnseenItemsCountForChild(child.personId);
        } else {
          mFamilyNotificationCountManager.resetFamilyTotalUnseenItemsCount();
        }
      } else {
        Person child = mFeedObjectsController.getChild();
        if (child != null) {
          mFamilyNotificationCountManager.clearUnseenChildItemCount(child.personId);
        }
      }
    }
    // The manual flag is cleared only after the count logic above has read it.
    mIsManualFeedRefresh = false;
  }

  @Override
  public void didLoadMore() {
    // Load-more success and failure both push the controller's current rows into the existing
    // adapter. A failed page therefore still shows whatever rows the controller now reports.
    if (isAttached()) {
      if (mItemsAdaptor != null) {
        mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
        mItemsAdaptor.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void didFailToLoadMore(NetworkAdaptor.Error error) {
    if (isAttached()) {
      if (mItemsAdaptor != null) {
        mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
        mItemsAdaptor.notifyDataSetChanged();
      }
    }
  }

  //adds and moves rows in the list
  @Override
  public void didModifyRows() {
    // Row changes made by the controller redraw the list and footer. If no items remain, the empty
    // view is shown.
    if (isAttached()) {
      refreshRowsAndNotificationsFooter();
    }
  }

  public void refreshRowForObject(Item item) {
    // Only visible rows are scanned, and a row matches by object identity (==), not by id. The
    // matching child view is passed to getView as the convert view so the adapter rebinds it in
    // place. Example: visible positions 10 to 14 with a match at 12 rebind child index 2.
    // Off-screen rows are rebound when they scroll in.
    int firstVisibleItem = mItemsListView.getFirstVisiblePosition();
    int lastVisibleItem = mItemsListView.getLastVisiblePosition();
    for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
      FeedObjectsAdaptorRowData objectRow =
          (FeedObjectsAdaptorRowData) mItemsListView.getItemAtPosition(i);
      if (objectRow.type == FeedObjectsAdaptorRowData.Type.ITEM &&
          objectRow.item == item) {
        View view = mItemsListView.getChildAt(i - firstVisibleItem);
        mItemsListView.getAdapter().getView(i, view, mItemsListView);
        break;
      }
    }
  }

  public void refreshRowForObject(FeedObject object) {
    // Same scan as the Item overload, but an ITEM row matches on the object's item and a COMMENT
    // row matches on its comment.
    int firstVisibleItem = mItemsListView.getFirstVisiblePosition();
    int lastVisibleItem = mItemsListView.getLastVisiblePosition();
    for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
      FeedObjectsAdaptorRowData objectRow =
          (FeedObjectsAdaptorRowData) mItemsListView.getItemAtPosition(i);
      if (objectRow.type == FeedObjectsAdaptorRowData.Type.ITEM &&
          objectRow.item == object.item) {
        View view = mItemsListView.getChildAt(i - firstVisibleItem);
        mItemsListView.getAdapter().getView(i, view, mItemsListView);
        break;
      } else if (objectRow.type == FeedObjectsAdaptorRowData.Type.COMMENT &&
          objectRow.comment == object.comment) {
        View view = mItemsListView.getChildAt(i - firstVisibleItem);
        mItemsListView.getAdapter().getView(i, view, mItemsListView);
        break;
      }
    }
  }

  public void mergeAndRefreshItem(Item item) {
    // The stored object is found by itemId. Nothing happens if the list is empty or the id is
    // absent. If approval state did not change, the new fields are merged. If the unapproved feed
    // gets a now-approved item, nothing is merged and only the rows redraw. Any other approval
    // change merges as well.
    if (!mFeedObjectsController.hasItems()) {
      return;
    }

    FeedObject object =
        (FeedObject) mFeedObjectsController.getObjectsList().findObjectById(item.itemId);

    if(object == null){
      return;
    }

    FeedFilters filter = Session.getInstance().getFeedFilters();
    if(object.item.isApproved() == item.isApproved()) {
      ItemController.mergeItemUIElements(object.item, item);
      refreshRowsAndNotificationsFooter();
    } else if(filter.isUnapprovedFeed() && item.isApproved()) {
      refreshRowsAndNotificationsFooter();
    } else {
      ItemController.mergeItemUIElements(object.item, item);
      refreshRowsAndNotificationsFooter();
    }
  }

  @Override
  public void didTapLikeButtonOnCell(final View heartView, final Item item) {

    // Like or unlike is decided against the chosen person, not the cell's state. With no session
    // person, a student picker supplies one first.
    final Function<Person, Void> function = new Function<Person,Void>() {
      @Override
      public Void apply(Person input) {
        if (item.isLikedBy(input)) {
          performUnlikeItem(input, item, heartView);
        } else {
          performLikeItem(input, item, heartView);
        }
        return null;
      }
    };

    if (Session.getInstance().getPerson() == null) {
      new StudentPickerDialog(getActivity(),
          new StudentPickerDialog.StudentPickerDialogCallback() {
            @Override public void onStudentPickerDialogDidPickStudent(Person person) {
              function.apply(person);
            }
          }).show();
    } else {
      function.apply(Session.getInstance().getPerson());
    }
  }

  @Override
  public void didTapOnCollectionItem(Item item, int collectionItemClickedIndex) {
    // The open time goes in the intent with the item id, class id and tapped collection page. The
    // result returns as request 103.
    final long openTimeMS = System.currentTimeMillis();
    mItem = item;
    Intent intent = new Intent(getActivity(), ItemActivity.class);
    intent.putExtra("ITEM_ID_KEY", mItem.itemId);
    intent.putExtra("CLASS_ID_KEY", mItem.classId);
    intent.putExtra("ITEM_PAGE_KEY", collectionItemClickedIndex);
    intent.putExtra("LOG_START_TIME_KEY", openTimeMS);
    intent.putExtra("IN_BLOG_MODE", mFeedObjectsController.getFeedFilters().isBlogFeed());
    startActivityForResult(intent, 103);
  }

  @Override
  public void didTapMoreButtonOnCell(View view, Item item) {

    // mItem is taken from the view's tag rather than the item argument. The menu receives both,
    // with the hide-draft action offered only to teachers on draft items and null otherwise.
    mItem = (Item) view.getTag();

    final boolean isTeacherSession = Session.getInstance().isTeacherSession();
    // Item more menu
    ItemController.showItemActionPopupMenu(item, view, getActivity(), FeedItemsFragment.this,
        item1 -> deleteItem(item1),
        item1 -> pinItem(item1),
        item1 -> unpinItem(item1),
        item1 -> editPeople(item1),
        item1 -> editFolder(item1),
        item1 -> editItem(item1),
        item1 -> duplicateItem(item1),
        item1 -> editDate(item1),
        item1 -> didTapBlogButtonOnCell(item1),
        isTeacherSession && item.isDraft() ? item1 -> hideDraft(item1) : null);
  }

  private Void duplicateItem(Item itemToDuplicate){
    // With no session person, the student picker chooses who the duplicate is made for.
    Person session = Session.getInstance().getPerson();

    if(session != null){
      ItemController.duplicateItem(itemToDuplicate, Session.getInstance().getPerson(), getActivity(), this);
    } else {
      StudentPickerDialog dialog =
          new StudentPickerDialog(getActivity(),
              person -> ItemController.duplicateItem(itemToDuplicate, person, getActivity(), FeedItemsFragment.this));
      dialog.show();
    }
    return null;
  }

  private Void pinItem(Item item){
    // User-started pins check for a promo. The retry after a server warning passes false instead.
    return pinItem(item, true);
  }

  private Void pinItem(final Item item, boolean shouldCheckForPromo){
    showLoadingDialog();
    // On a warning error, the alert's confirm retries with shouldCheckForPromo false so the same
    // check is not raised again. On success, the newly pinned item and every item it unpinned get
    // their pin fields merged. The list is then re-sorted and the view scrolls to the top. The
    // class id comes from Session's class object, not the feed filters.
    NetworkAdaptor.APICallback<PinItemResponse> callback = new NetworkAdaptor.APICallback<PinItemResponse>() {
      @Override
      public void failure(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        if (error.isWarning()) {
          DialogUtils.showServerWarningAlert(getActivity(), error, () -> {
            pinItem(item,false);
          });
        } else {
          Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }
      }
      @Override
      public void success(PinItemResponse response) {
        Item pinnedItem = response.pinnedItem;
        if (pinnedItem != null) {
          ItemController.mergeItemUIElements(mFeedObjectsController.getItemById(pinnedItem.id()), pinnedItem, ItemController.UIMergeType.PIN);
        }
        APIObjectList unpinnedItemList = response.unpinnedItems;
        if (unpinnedItemList!= null) {
          List<Item> unpinnedItems = unpinnedItemList.objects;
          for(Item unpinnedItem : unpinnedItems){
            Item mergedItem = mFeedObjectsController.getItemById(unpinnedItem.id());
            if(mergedItem != null) {
              ItemController.mergeItemUIElements(mergedItem, unpinnedItem, ItemController.UIMergeType.PIN);
            }
          }
        }
        mFeedObjectsController.sortItems();
        mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
        mItemsAdaptor.notifyDataSetChanged();
        dismissLoadingDialog();
        ViewUtils.scrollToTopOfListview(mItemsListView, true);
      }
    };
    String classId = Session.getInstance().getClassObject().id();
    NetworkAdaptor.pinItem(item.id(), classId, shouldCheckForPromo, callback);
    return null;
  }

  private Void unpinItem (Item item){
    showLoadingDialog();
    // On success, the returned item's pin fields are merged, the list is re-sorted and the view
    // settles on the current first visible row.
    NetworkAdaptor.APICallback<ItemResponse> callback = new NetworkAdaptor.APICallback<ItemResponse>() {
      @Override
      public void failure(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
      }
      @Override
      public void success(ItemResponse response) {
        Item item = response.item;
        if (item != null) {
          ItemController.mergeItemUIElements(mFeedObjectsController.getItemById(item.id()), item, ItemController.UIMergeType.PIN);
          mFeedObjectsController.sortItems();
          mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
          mItemsAdaptor.notifyDataSetChanged();
          mItemsListView.smoothScrollToPosition(mItemsListView.getFirstVisiblePosition());
          dismissLoadingDialog();
          mItemsListView.smoothScrollToPosition(mItemsListView.getFirstVisiblePosition());
        }
      }
    };
    String classId = Session.getInstance().getClassObject().id();
    NetworkAdaptor.unPinItem(item.id(), classId, callback);
    return null;
  }


  //Empty List States

  @Override
  public void displayEmptyStateView(EmptyState.Type emptyStateType) {
    // The plain empty message is hidden so that only the presenter's empty state shows inside the
    // pull-to-refresh frame.
    mEmptyContentView.setVisibility(View.GONE);
    mEmptyStatePresenter.displayEmptyState(emptyStateType, mPtrFrameLayout);
  }

  @Override
  public void detachEmptyStateView() {
    mEmptyStatePresenter.removeEmptyState();
  }

  private void showClassroomEmptyView() {
    // The message depends on approval status, then folder tag, student filter, skill filter and
    // session type. APPROVED and ALL build the same texts. Example: APPROVED with a folder, no
    // student and a teacher session gives the teacher folder message. A teacher with no filters
    // gets the presenter's journals empty state instead of a label.
    showProgress(false);
    mEmptyContentView.setVisibility(View.VISIBLE);
    mEmptyMessageLabel.setVisibility(View.VISIBLE);
    mEmptyButton.setVisibility(View.GONE);

    Session session = Session.getInstance();
    final FeedFilters filters = session.getFeedFilters();
    final Activity activity = getActivity();
    final Tag journalTag;
    final AbstractPersonSummary student;
    switch (filters.getApprovalStatus()) {
      case APPROVED:
        journalTag = filters.getJournalFeedTag();
        student = filters.getStudentFilter();
        if (journalTag != null) {
          if (student != null) {
              if (session.isTeacherSession()) {
                  mEmptyMessageLabel.setText(activity
                      .getString(R.string.fragment_feed_items_student_no_items, student.ap_getName()));
              } else {
                  mEmptyMessageLabel.setText(
                      activity.getString(R.string.fragment_feed_items_no_items_student,
                          student.ap_getName(), journalTag.tagName));
              }
          } else {
              if (session.isTeacherSession()) {
                  mEmptyMessageLabel.setText(activity
                      .getString(R.string.fragment_feed_items_no_items_teacher_folder,
                          journalTag.tagName));
              } else {
                  mEmptyMessageLabel.setText(activity
                      .getString(R.string.fragment_feed_items_no_items_student_folder,
                          journalTag.tagName));
              }
          }
        } else if (student != null) {
            if (session.isTeacherSession()) {
                mEmptyMessageLabel.setText(activity
                    .getString(R.string.fragment_feed_items_student_no_items, student.ap_getName()));
            } else {
                mEmptyMessageLabel.setText(activity
                    .getString(R.string.fragment_feed_items_class_student_no_items,
                        student.ap_getName()));
            }
        } else if(filters.getSkillFilter() != null) {
          mEmptyMessageLabel.setText(R.string.empty_state_no_items_tagged_with_skills);
        } else {
            if (session.isTeacherSession()) {
                displayEmptyStateView(EmptyState.Type.TEACHER_JOURNALS_FEED);
                // The prompt library is started from the activity, so its result (157) goes to the
                // activity's onActivityResult, not this fragment's.
                mView.findViewById(R.id.empty_state_btn).setOnClickListener(view -> activity.startActivityForResult(
                    new Intent(activity, PromptLibraryActivity.class),
                    157));

            } else if (session.isClassroomAddOnlyMode()) {
                mEmptyMessageLabel.setText(R.string.fragment_feed_items_no_items_students_work_visibility_hidden);
            } else {
                mEmptyMessageLabel.setText(R.string.fragment_feed_items_no_items_add_item);
            }
        }
        break;
      case ALL:
        journalTag = filters.getJournalFeedTag();
        student = filters.getStudentFilter();
        if (journalTag != null) {
          if (student != null) {
              if (session.isTeacherSession()) {
                  mEmptyMessageLabel.setText(
                      activity.getString(R.string.fragment_feed_items_student_no_items,
                          student.ap_getName()));
              } else {
                  mEmptyMessageLabel.setText(
                      activity.getString(R.string.fragment_feed_items_no_items_student,
                          student.ap_getName(), journalTag.tagName));
              }
          } else {
              if (session.isTeacherSession()) {
                  mEmptyMessageLabel.setText(
                      activity.getString(R.string.fragment_feed_items_no_items_teacher_folder,
                          journalTag.tagName));
              } else {
                  mEmptyMessageLabel.setText(
                      activity.getString(R.string.fragment_feed_items_no_items_student_folder,
                          journalTag.tagName));
              }
          }
        } else if (student != null) {
            if (session.isTeacherSession()) {
                mEmptyMessageLabel.setText(
                    activity.getString(R.string.fragment_feed_items_student_no_items, student.ap_getName()));
            } else {
                mEmptyMessageLabel.setText(
                    activity.getString(R.string.fragment_feed_items_class_student_no_items,
                        student.ap_getName()));
            }
        }else if(filters.getSkillFilter() != null) {
          mEmptyMessageLabel.setText(R.string.empty_state_no_items_tagged_with_skills);
        } else {
            if (session.isTeacherSession()) {
                displayEmptyStateView(EmptyState.Type.TEACHER_JOURNALS_FEED);
                mView.findViewById(R.id.empty_state_btn).setOnClickListener(view -> activity.startActivityForResult(
                    new Intent(activity, PromptLibraryActivity.class),
                    157));

            } else if (session.isClassroomAddOnlyMode()) {
                mEmptyMessageLabel.setText(R.string.fragment_feed_items_no_items_students_work_visibility_hidden);
            } else {
                mEmptyMessageLabel.setText(R.string.fragment_feed_items_no_items_add_item);
            }
        }
        break;
      // The unapproved feed is the only case that shows the button. With no student filter it
      // switches to the approved journal. With a student filter it drops that filter to show all
      // unapproved items.
      case UNAPPROVED:
        student = filters.getStudentFilter();
        if (student == null) {
          mEmptyMessageLabel.setText(R.string.fragment_feed_items_all_approved);
          mEmptyButton.setText(R.string.fragment_feed_items_all_approved_journal_switcher);
          mEmptyButton.setVisibility(View.VISIBLE);
          mEmptyButtonType = EmptyButtonType.SWITCH_TO_CLASS_JOURNAL;
        } else {
          mEmptyMessageLabel.setText(activity.getString(R.string.fragment_feed_items_all_approved_student, student.ap_getName()));
          mEmptyButton.setText(R.string.fragment_feed_items_view_approved_items);
          mEmptyButton.setVisibility(View.VISIBLE);
          mEmptyButtonType = EmptyButtonType.VIEW_ALL_UNAPPROVED_ITEMS;
        }
        break;
      default:
        break;
    }
    mEmptyMessageLabel.setTypeface(null, Typeface.BOLD);
    mEmptyMessageLabel.setGravity(Gravity.CENTER_HORIZONTAL);
    // The pull-to-refresh frame stays visible only in the FEED menu, so other menu types do not
    // show the feed behind this view.
    if (session.getMenuType() == Session.MenuType.FEED) {
      mPtrFrameLayout.setVisibility(View.VISIBLE);
    } else {
      mPtrFrameLayout.setVisibility(View.GONE);
    }
  }

  //FilterHeaderLayout.FilterHeaderCallback

  @Override
  public void onFilterButtonClicked() {

    // Parent-filterable headers open the family folder picker. Sessions that cannot filter to any
    // student pick a folder in a dialog, and the rest open the class filter screen.
    if (mFilterHeaderLayout.isParentFilterable()) {
      startFamilyFolderPickerActivity(getActivity());
    } else if (!Session.getInstance().canFilterToAnyStudent()) {
      showStudentFolderPickerDialog();
    } else {
      startClassFilterActivity();
    }
  }

  @Override
  public void onClearFiltersButtonClicked() {
    // In a parent feed without a folder tag there is nothing to clear, so the student picker opens
    // instead. In a class feed with no filters set, the button acts as the filter button.
    FeedFilters filters = Session.getInstance().getFeedFilters();
    if (mFilterHeaderLayout.isParentFilterable()) {
      //MAIN PARENT FEED HAS NO JOURNAL TAG FILTER - SHOW STUDENT SELECTOR
      if(filters.getJournalFeedTag() == null) {
        startFamilyFolderPickerActivity(getActivity());
      } else {
        clearFeedFilters();
      }
      return;
    }
    if (filters.hasClassFeedFilters()) {
      clearFeedFilters();
    } else {
      //CHECK FOR NO EDIT / STATIC FEEDS
      if (!Session.getInstance().canFilterToAnyStudent()) {
        showStudentFolderPickerDialog();
      } else {
        startClassFilterActivity();
      }
    }
  }

  private void clearFeedFilters() {
    Session instance = Session.getInstance();
    FeedFilters filters = instance.getFeedFilters();

    // Non-parent sessions reset the student filter: to none when any student may be chosen,
    // otherwise back to the session's own person. The folder tag is then cleared before the header
    // is redrawn and the feed fetched.
    if (!instance.isParentSession()) {
      if (instance.canFilterToAnyStudent()) {
        filters.setStudentFilter(null, true);
      } else {
        filters.setStudentFilter(instance.getPerson(), true);
      }
    }
    mFeedObjectsController.clearFolderTag();
    refreshFilterHeader();
    fetchItems(mFeedObjectsController.getFeedFilters(), true);
  }

  private void refreshFilterHeader() {
    mFilterHeaderLayout.refreshLayout();
  }

  //CLICKED CALLBACKS

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    FeedObjectsAdaptorRowData objectRow =
        (FeedObjectsAdaptorRowData) parent.getItemAtPosition(position);
    // Taps on header or other non-row positions may return null and are ignored.
    if (objectRow == null) {
      return;
    }
    switch (objectRow.type) {
      case ITEM:
        // A draft that hides its contents in the feed does not open.
        if(objectRow.item.isDraft() && !objectRow.item.shouldShowDraftContentsInFeed()){
          break;
        }
        startDetailActivity(objectRow.item);
        break;
      case COMMENT:
        startCommentsActivity(objectRow.comment.item, false, 0);
        break;
      // Tapping an error row retries: it loads the next page when items exist, otherwise it
      // fetches the whole feed again with the spinner.
      case ERROR:
        if (mFeedObjectsController.hasItems()) {
          mFeedObjectsController.loadMore();
          if (mItemsAdaptor != null) {
            mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
            mItemsAdaptor.notifyDataSetChanged();
          }
        } else {
          fetchItems(Session.getInstance().getFeedFilters(), true);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void didTapVideoPlayButtonOnCell(Item item) {
    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
    intent.putExtra(VideoPlayerActivity.VIDEO_URL_KEY, item.videoFileUrl);
    startActivity(intent);
  }

  @Override
  public void didTapItemPreviewOnUnapprovedComment(Comment comment) {
    // Only the item id is sent, with no class id or page. The result comes back as request 103.
    mItem = comment.item;
    Intent intent = new Intent(getActivity(), ItemActivity.class);
    intent.putExtra("ITEM_ID_KEY", mItem.itemId);
    startActivityForResult(intent, 103);
  }

  @Override
  public Void didTapBlogButtonOnCell(Item item) {
      // The item is added to the blog. The callback redraws its row, which is matched by identity
      // with the returned item.
      ItemController.toggleBlog(true, item, getActivity(), new Function<Item, Void>() {
        @Override
        public Void apply(Item input) {
          refreshRowForObject(input);
          return null;
        }
      });
    return null;
  }

  @Override
  public void didTapBlogGearButtonOnCell(BlogDashboardInfo info) {
    startActivityForResult(new Intent(getActivity(), BlogAppearanceActivity.class), 135);
  }

  @Override
  public void didTapBlogTitleButtonOnCell(final BlogDashboardInfo dashboardInfo) {
    // Everyone can dismiss the dialog, but only teachers get the browser button, and the URL
    // button opens the link only for teachers.
    final BaseMaterialDialog dialog = new BaseMaterialDialog(getActivity());
    dialog.setTitle(dashboardInfo.blog.name);
    dialog.setContentView(R.layout.dialog_blog_info);
    dialog.setNegativeButton("Dismiss", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    if (Session.getInstance().isTeacherSession()) {
      dialog.setPositiveButton("Open in Web Browser", new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Utils.openURL(getActivity(), dashboardInfo.blog.url);
        }
      });
    }
    dialog.show();
    Button urlButton = (Button) dialog.findViewById(R.id.url_button);
    TextView descriptionLabel = (TextView) dialog.findViewById(R.id.description_label);
    urlButton.setText(dashboardInfo.blog.url);
    urlButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (Session.getInstance().isTeacherSession()) {
          Utils.openURL(getActivity(), dashboardInfo.blog.url);
        }
      }
    });
    descriptionLabel.setText(dashboardInfo.blog.description);
  }

  private Void hideDraft(Item item){
    // Only the local flag changes and the row redraws. onItemClick then stops opening this draft.
    item.setShouldShowDraftContentsInFeed(false);
    refreshRowForObject(item);
    return null;
  }

  @Override
  public void didTapCommentButtonOnCell(Item item) {
    startCommentsActivity(item, true, 0);
  }

  @Override
  public void didTapViewMoreCommentsOnCell(Item item) {
    startCommentsActivity(item, false, 0);
  }

  @Override
  public void didTapSendBackButtonOnCell(FeedObjectsAdaptorRowData rowData) {
    // When a promo applies, the row is sent to it under "mRowData" for request 161.
    // onActivityResult finishes the send-back when the promo returns 1 or 3. Without a promo, the
    // row is sent back at once.
    Intent intentIfPromoAvailable = PlusPromoActivity.getIntentIfPromoAvailable(getActivity(), PlusPromoActivity.DisplayContentType.SEND_BACK,
        Session.getInstance().getPlusInfo());
    if (intentIfPromoAvailable != null) {
      Bundle bundle = new Bundle();
      bundle.putSerializable("mRowData", rowData);
      intentIfPromoAvailable.putExtras(bundle);
      startActivityForResult(intentIfPromoAvailable, 161);
    } else {
      sendBackObject(rowData);
    }
  }

  @Override
  public void didTapDraftToEdit(Item item){
    ItemController.editItem(item.itemId, DraftItem.DraftItemMode.EDIT, getActivity(), this);
  }

  private Void editPeople(Item item) {
    // The result returns as request 119, and onActivityResult merges the updated item.
    Intent intent = new Intent(getActivity(), TagStudentActivity.class);
    intent.putExtra("item",item);
    startActivityForResult(intent, 119);
    return null;
  }

  private Void editItem(Item item) {
    ItemController.editItem(item.itemId,DraftItem.DraftItemMode.EDIT, getActivity(), this);
    return null;
  }

  private Void editDate(Item item) {
    // The date editor's updated item is merged like any other returned item.
    ItemController.editItemDate(getActivity(), item, updatedItem -> {
      mergeAndRefreshItem(updatedItem);
      return null;
    });
    return null;
  }

  @Override
  public void didTapAssignSkillButtonOnCell(Item item) {
    Intent intent = AssignSkillDialogActivity.getIntent(getActivity(), item);
    startActivityForResult(intent, 140);
  }

  //QuickEditFolderItemDialog.EditFolderItemDialogCallback
  @Override
  public void onEditFolderDialogDidUpdateItem(Item item) {
    // A null item from the dialog leaves the list unchanged.
    if (item != null) {
      mergeAndRefreshItem(item);
    }
  }

  @Override
  public void onEditFolderDialogFailedToUpdateItem(NetworkAdaptor.Error error) {
    DialogUtils.showApiError(getActivity(), error);
  }

  private void openQuickEditFolderItemDialog(Item item) {
    BaseDialog dialog = new QuickEditFolderItemDialog(getActivity(), item, this);
    // The dialog is kept so that onDestroy can dismiss it.
    mDismissibleDialog = dialog;
    dialog.show();
  }

  private Void editFolder(Item item) {
    openQuickEditFolderItemDialog(item);
    return null;
  }

  @Override
  public void didTapAssignFolderButtonOnCell(Item item) {
    openQuickEditFolderItemDialog(item);
  }

  private Void deleteItem(Item item) {
    // The bare item is wrapped as a row so that deleteObject's ITEM branch builds the
    // confirmation.
    FeedObjectsAdaptorRowData rowData = new FeedObjectsAdaptorRowData(item);
    deleteObject(rowData);
    return null;
  }

  private void deleteObject(FeedObjectsAdaptorRowData item) {
    final BaseMaterialDialog dialog = new BaseMaterialDialog(getActivity());
    // Only item and comment rows get a confirmation; any other row type returns without showing a
    // dialog. On Delete, the object is rejected or deleted through ApprovalController. A failure
    // refetches when the unapproved feed is showing.
    switch (item.type) {
      case ITEM:
        dialog.setTitle("Delete Item?");
        dialog.setMessage("Are you sure you want to delete this item?");
        break;
      case COMMENT:
        dialog.setTitle("Delete Comment?");
        dialog.setMessage("Are you sure you want to delete this Comment?");
        break;
      default:
        return;
    }

    dialog.setPositiveButton("Delete", Color.RED, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
        String classId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
        FunctionUtils.SimpleCallback onFailureFunction = new FunctionUtils.SimpleCallback() {
          @Override
          public void apply() {
            handleUnapprovedItemsVersionError();
          }
        };
        ApprovalController.rejectOrDeleteObject(getActivity(), classId, item.toFeedObject(), onFailureFunction);
      }
    });
    dialog.setNegativeButton("Cancel", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  private void sendBackObject(FeedObjectsAdaptorRowData item) {
    // The footer is refreshed right after the send-back call returns, using whatever unapproved
    // count the controller reports at that moment.
    String classId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
    FunctionUtils.SimpleCallback onFailureFunction = () -> handleUnapprovedItemsVersionError();
    ApprovalController.sendBackItemAsDraft(getActivity(), classId, item.toFeedObject(), onFailureFunction);
    refreshNotificationsFooter();
  }

  private void showBlogEnableView(MCClass.ClassBlogStatus status) {
    // A disabled blog shows only a message. A missing blog also shows a button set to ENABLE_BLOG,
    // which opens the blog intro.
    mEmptyContentView.setVisibility(View.VISIBLE);
    mEmptyMessageLabel.setVisibility(View.VISIBLE);

    switch (status) {
      case DISABLED:
        mEmptyButton.setVisibility(View.GONE);
        mEmptyMessageLabel.setText(
            "Your class blog is currently disabled. You can turn it on from the Manage Class menu.");
        break;
      case MISSING:
        mEmptyButton.setVisibility(View.VISIBLE);
        mEmptyMessageLabel.setText("Your class doesn't have a blog yet.");
        mEmptyButton.setText("Set up a class blog now");
        mEmptyButtonType = EmptyButtonType.ENABLE_BLOG;
        break;
      default:
        break;
    }
  }

  @Override
  public void didTapProfileLayoutsOnCell(Item item) {

    // Parent sessions ignore taps on tagged profiles. Tagged items open a list screen with the
    // item serialized to JSON by Gson. Untagged items open the tagging screen for teachers outside
    // the blog feed.
    if (Session.getInstance().isParentSession()) {
      return;
    }

    if (!item.peopleTags.isEmpty()) {
      Intent intent = new Intent(getActivity(), TaggedStudentsActivity.class);
      intent.putExtra("ITEM_JSON_KEY", new Gson().toJson(item));
      startActivity(intent);
    } else {
      if (Session.getInstance().isTeacherSession()) {
        if (!mFeedObjectsController.getFeedFilters().isBlogFeed()) {
          editPeople(item);
        }
      }
    }
  }

  @Override
  public void didTapPrivateNotesButtonOnCell(View view, Item item) {
    startCommentsActivity(item, true, 1);
  }

  @Override
  public void didTapInResponseToPromptLayoutOnCell(Item promptItem) {
    PromptViewLayout.ViewMode viewMode;
    // Non-parents get the editable, respondable mode with skills hidden, while parents get
    // view-only. The result returns as request 151.
    boolean hideSkills = !Session.getInstance().isParentSession();
    if (hideSkills) {
       viewMode = PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND;
    } else {
      viewMode = PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY;
    }
    Intent intent = PromptViewUtils.getPromptDetailsIntentForActivity(getActivity(),
        promptItem.inResponsePrompt,
        viewMode, hideSkills);
    startActivityForResult(intent, 151);
  }

  @Override
  public void didTapApproveButtonOnCell(FeedObjectsAdaptorRowData rowData) {
    approveObject(rowData);
  }

  @Override
  public void didTapRejectButtonOnCell(View anchorView, FeedObjectsAdaptorRowData rowData) {

    // For items the reject popup may take over. When it reports it was shown, its own callbacks
    // reject or remove the item from the blog. Otherwise, and for comments, the delete
    // confirmation is shown.
    if(rowData.type == FeedObjectsAdaptorRowData.Type.ITEM){
      Function<Void,Void> function = new Function<Void, Void>() {
        @Override
        public Void apply(Void input) {
          String classId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
          FunctionUtils.SimpleCallback onFailureFunction = new FunctionUtils.SimpleCallback() {
            @Override
            public void apply() {
              handleUnapprovedItemsVersionError();
            }
          };
          ApprovalController.rejectOrDeleteObject(getActivity(), classId, rowData.toFeedObject(), onFailureFunction);
          return null;
        }
      };

      Function<Void,Void> toggleBlogFunction = new Function<Void, Void>() {
        @Override
        public Void apply(Void input) {
          ItemController.toggleBlog(false, rowData.item, getActivity(), new Function<Item, Void>() {
            @Override
            public Void apply(Item input) {
              refreshRowForObject(input);
              return null;
            }
          });
          return null;
        }
      };

      if(ItemController.showRejectItemPopup(rowData.item, anchorView, getActivity(), function, toggleBlogFunction)) {
        return;
      }
    }

    deleteObject(rowData);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Once the download permission is granted, mItem, the last item acted on, is downloaded.
    if (requestCode == AppPermissionsUtils.REQUEST_CODE_DOWNLOAD_ITEM_PERMISSION) {
      AppPermissionsUtils.handleItemDownloadPermissionResult(getActivity(), grantResults,
          () -> ItemDownloadManager.getInstance().downloadItem(mItem, getActivity()), null);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mItem != null) {
      outState.putSerializable("ITEM", mItem);
    }
  }

  //Scroll Event Handling
  @Override
  public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    // A fling while scrolling up brings the header back at full height. Hiding happens only in
    // onScroll.
    if (scrollState == SCROLL_STATE_FLING
        && mIsScrollingUp) {
      setFilterSwitcherHeaderHidden(false);
      setHeaderDisplayHeightPixels(getMaxHeaderHeightPixels());
    }
  }

  private int getMaxHeaderHeightPixels() {
    // The dimension resource is converted to pixels and truncated to an int.
    return (int) getResources().getDimension(R.dimen.feed_filter_header_height);
  }

  private void setFilterSwitcherHeaderHidden(boolean hidden) {
    mFilterHeaderLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
  }

  // The header is slid out of view with a negative top margin
  private void setHeaderDisplayHeightPixels(int displayHeight) {
    // Example with a full height of 120: showing 40 gives topMargin -80, 0 gives -120 (fully out
    // of view) and 120 gives 0.
    mHeaderDisplayHeight = displayHeight;
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFilterHeaderLayout.getLayoutParams();
    params.topMargin = displayHeight - getMaxHeaderHeightPixels();
    mFilterHeaderLayout.setLayoutParams(params);
  }

  private void resetHeaderViewDisplay() {
    // Static bars are simply shown. Dynamic bars are shown at full height when class filters are
    // active and slid out to 0 otherwise. NO_FILTER hides the header.
    switch (mFilterHeaderLayout.getFilterLayoutConfiguration()) {
      case CLASS_STATIC_BAR:
      case CLASS_STATIC_BAR_NO_SWITCHER:
      case PARENT_JOURNAL_STATIC_BAR:
        setFilterSwitcherHeaderHidden(false);
        break;
      case CLASS_DYNAMIC_BAR_SWITCHER:
      case CLASS_DYNAMIC_BAR_NO_SWITCHER:
        setFilterSwitcherHeaderHidden(false);
        FeedFilters filters = Session.getInstance().getFeedFilters();
        if (filters != null && filters.hasClassFeedFilters()) {
          setHeaderDisplayHeightPixels(getMaxHeaderHeightPixels());
        } else {
          setHeaderDisplayHeightPixels(0);
        }
        break;
      case NO_FILTER:
        setFilterSwitcherHeaderHidden(true);
        break;
      default:
        break;
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,
      int visibleItemCount, int totalItemCount) {

    // More is loaded when the last visible row reaches the end. Example: first 20, visible 5,
    // total 25 gives lastItem 25, so loadMore runs if canLoadMore. An empty list (total 0) never
    // triggers it.
    final int lastItem = firstVisibleItem + visibleItemCount;
    if (lastItem == totalItemCount) {
      if (totalItemCount != 0) {
        if (mFeedObjectsController != null) {
          boolean canLoadMore = mFeedObjectsController.canLoadMore();
          if (canLoadMore) {
            mFeedObjectsController.loadMore();
          }
        }
      }
    }

    // Hide the dynamic filter header once the list is scrolled down past a threshold. The list
    // reports a first scroll as soon as this listener is set, before the header is looked up.
    View topChild = view.getChildAt(0);
    if (mFilterHeaderLayout != null && mFilterHeaderLayout.isDynamicBar()) {
      // Skipped while the pull-to-refresh frame is pulled down, so the pull handler alone drives
      // the header then.
      if (!mIsTopScroll) {
        if (topChild != null) {
          final int currentTopCellIndex = firstVisibleItem;
          // The offset assumes every row has the top child's height. Example: position 3, height
          // 200, top -50 gives 650.
          final int currentYOffset =
              (mItemsListView.getFirstVisiblePosition() * topChild.getHeight()) - topChild.getTop();
          if (currentYOffset < mPreviousYOffset) {
            mIsScrollingUp = true;
          } else if (currentYOffset > mPreviousYOffset) {
            mIsScrollingUp = false;
          }

          // A change in the first visible index decides the direction over the pixel comparison
          // above.
          if (mPreviousTopCellIndex < currentTopCellIndex) {
            mIsScrollingUp = false;
          } else if (mPreviousTopCellIndex > currentTopCellIndex) {
            mIsScrollingUp = true;
          }

          // Example: 50 dp is 150 px on a 3x screen. The header hides only when scrolling down
          // past it while visible, and it is both collapsed to 0 and set to gone.
          int hideHeaderHeight = DimensionUtils.dpToPixels(getActivity(), 50);
          if (!mIsScrollingUp && (currentYOffset > hideHeaderHeight)) {
            if (mFilterHeaderLayout.getVisibility() == View.VISIBLE) {
              setFilterSwitcherHeaderHidden(true);
              setHeaderDisplayHeightPixels(0);
            }
          }

          mPreviousTopCellIndex = currentTopCellIndex;
          mPreviousYOffset = currentYOffset;
        }
      }
    }
  }

  //Data Processing
  private void processItems() {

    // Null filters return before the progress view is hidden. Every other path ends with
    // showProgress(false).
    final FeedFilters filters = mFeedObjectsController.getFeedFilters();

    if (filters == null) {
      return;
    }

    // Pull-to-refresh is enabled here and disabled again below if no rows come back.
    mPtrFrameLayout.setEnabled(true);

    FunctionUtils.SimpleCallback trampoline = new FunctionUtils.SimpleCallback() {

      public void apply() {
        List<FeedObjectsAdaptorRowData> rowData = mFeedObjectsController.getRowData();

        // When rows exist, parents without parent filters get the header hidden, but
        // resetHeaderViewDisplay then runs and its configuration decides the final visibility.
        // With no rows, parents see NO_POSTS_YET, others see the classroom empty view, and
        // pull-to-refresh is turned off.
        if (rowData.size() > 0) {
          final Session session = Session.getInstance();
          if(session.isParentSession() && !session.getFeedFilters().hasParentFilters()) {
            setFilterSwitcherHeaderHidden(true);
          } else {
            setFilterSwitcherHeaderHidden(false);
          }

          resetHeaderViewDisplay();

          detachEmptyStateView();
        } else {
          setFilterSwitcherHeaderHidden(true);
          if (Session.getInstance().isParentSession()) {
            displayEmptyStateView(EmptyState.Type.NO_POSTS_YET);
          } else {
            showClassroomEmptyView();
          }
          mPtrFrameLayout.setEnabled(false);
        }

        Activity activity = getActivity();
        if (activity != null) {
          boolean isBlogMode = mFeedObjectsController.getFeedFilters().isBlogFeed();
          // Pull-to-refresh is enabled only while the preview pager in a cell is on position 0.
          ItemPreviewPresenter.ViewPagerListener viewPagerListener =
              position -> {
                    mPtrFrameLayout.setEnabled(position == 0);
              };
          // A new adapter is built over the controller's rows on each call and replaces the list's
          // previous one.
          mItemsAdaptor = new FeedItemsAdapter(activity, rowData, FeedItemsFragment.this, isBlogMode, viewPagerListener);
          mItemsListView.setAdapter(mItemsAdaptor);
          mPtrFrameLayout.setVisibility(View.VISIBLE);
        }
      }
    };

    // A blog feed whose class blog is missing or disabled shows the enable view, and no adapter is
    // built. Every other case, including a null class object, builds the list.
    if (filters.getClassObject() != null) {
      MCClass.ClassBlogStatus blogStatus = filters.getClassObject().getClassBlogStatus();

      if (filters.isBlogFeed()) {
        if (blogStatus == MCClass.ClassBlogStatus.MISSING ||
            blogStatus == MCClass.ClassBlogStatus.DISABLED) {
          showBlogEnableView(blogStatus);
        } else {
          trampoline.apply();
        }
      } else {
        trampoline.apply();
      }
    } else {
      trampoline.apply();
    }

    showProgress(false);
  }

  private void checkNewItems() {
    mFeedObjectsController.checkNewItems();
  }

  private void showProgress(boolean shouldShowProgress) {
    mProgressView.setVisibility((shouldShowProgress) ? View.VISIBLE : View.GONE);
  }

  private void refreshRowsAndNotificationsFooter() {
    // The adapter must already exist. Once the rows are pushed, an empty controller shows
    // NO_RECENT_POSTS for parents and the classroom empty view for others.
    mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
    mItemsAdaptor.notifyDataSetChanged();
    refreshNotificationsFooter();

    if (!mFeedObjectsController.hasItems()){
      if (Session.getInstance().isParentSession()) {
        displayEmptyStateView(EmptyState.Type.NO_RECENT_POSTS);
      } else {
        showClassroomEmptyView();
      }
    }
  }

  private void refreshNotificationsFooter() {
    //hide footer views until they are configured below
    mFeedApprovalFooterLayout.setPostsViewHidden(true);
    mFeedApprovalFooterLayout.setFamiliesViewHidden(true);

    final Session instance = Session.getInstance();
    if (!instance.isTeacherSession()) {
      return;
    }

    MCClass mcClass = instance.getClassObject();
    if (mcClass == null) {
      return;
    }

    FeedFilters filter = instance.getFeedFilters();
    if (filter.isBlogFeed()) {
      return;
    }

    final int unapprovedCount = mFeedObjectsController.getUnapprovedItemSize();

    FeedObjectsController.FeedApprovalStatus status = filter.getApprovalStatus();
    mFeedApprovalFooterLayout.configureUnapprovedPostsLayout(unapprovedCount, status);

    final int newFamiliesCount = mcClass.pendingParentsSignupCount;
    mFeedApprovalFooterLayout
        .configureUnapprovedFamiliesLayout(newFamiliesCount, status);

    updateListViewBottomPadding();
  }

  private void updateListViewBottomPadding() {
    // Example: base spacing 16 with a per-view space of 60 and both footer views shown gives 136
    // px of bottom padding. Top padding is set to 0.
    int bottomOffset = (int) getResources().getDimension(R.dimen.feed_approval_vertical_spacing);
    if (!mFeedApprovalFooterLayout.isPostsViewHidden()) {
      bottomOffset += mFeedApprovalFooterLayout.getSingleApprovalViewVerticalSpace();
    }
    if (!mFeedApprovalFooterLayout.isFamiliesViewHidden()) {
      bottomOffset += mFeedApprovalFooterLayout.getSingleApprovalViewVerticalSpace();
    }

    int horizontalPadding =
        (int) getResources().getDimension(R.dimen.item_feed_horizontal_padding);
    mItemsListView
        .setPadding(horizontalPadding, 0, horizontalPadding, bottomOffset);
  }

  //CLICK LISTENERS

  private void startDetailActivity(Item item) {
    // The Item object itself is put under ITEM_JSON_KEY, with the blog flag. The result returns as
    // request 103.
    mItem = item;
    boolean isBlogItem = mFeedObjectsController.getFeedFilters().isBlogFeed();
    Intent intent = new Intent(getActivity(), ItemActivity.class);
    intent.putExtra("ITEM_JSON_KEY", mItem);
    intent.putExtra("IN_BLOG_MODE", isBlogItem);
    startActivityForResult(intent, 103);
  }

  private void startCommentsActivity(Item item, boolean showCommentKeyboard,
      int selectedTab) {
    // The tab index picks comments (0) or private notes (1), and the compose flag opens the
    // keyboard. The result returns as request 102.
    boolean isBlogItem = mFeedObjectsController.getFeedFilters().isBlogFeed();
    Intent intent = new Intent(getActivity(), CommentsAndPrivateNotesActivity.class);
    intent.putExtra("ITEM_ID_KEY", item.itemId);
    intent.putExtra("SHOULD_COMPOSE_KEY", showCommentKeyboard);
    intent.putExtra("IN_BLOG_MODE", isBlogItem);
    intent.putExtra("SELECTED_TAB_NUM", selectedTab);
    startActivityForResult(intent, 102);
  }

  private void performLikeItem(final Person person, final Item item, final View view) {
    ItemController itemController = new ItemController(item);
    itemController.likeItem(person, getActivity(), view, new Function<Boolean, Void>() {
      @Override
      public Void apply(Boolean input) {
        // The row redraws only for Boolean.TRUE; false or null leaves it as it was.
        if (input == Boolean.TRUE) {
            refreshRowForObject(item);
        }
        return null;
      }
    });
  }

  private void performUnlikeItem(final Person person, final Item item, final View view) {
    ItemController itemController = new ItemController(item);
    itemController.unlikeItem(person, getActivity(), view, new Function<Boolean, Void>() {
      @Override
      public Void apply(Boolean input) {
          if (input == Boolean.TRUE) {
            refreshRowForObject(item);
          }
        return null;
      }
    });
  }

  private void approveObject(FeedObjectsAdaptorRowData objectToApprove) {
    // The footer is refreshed right after the approve call returns, and a failure refetches the
    // unapproved feed.
    String classId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
    FunctionUtils.SimpleCallback onFailureFunction = new FunctionUtils.SimpleCallback() {
      @Override
      public void apply() {
        handleUnapprovedItemsVersionError();
      }
    };
    ApprovalController.approveObject(getActivity(), classId, objectToApprove.toFeedObject(), onFailureFunction);
    refreshNotificationsFooter();
  }

  public void approveAllItems() {
    // Nothing is shown when there are no unapproved items. The title is singular or plural by
    // count, for example "Approve 3 items?". On success the classroom empty view is shown.
    final int itemsSize = mFeedObjectsController.getUnapprovedItemSize();
    if (itemsSize == 0) {
      return;
    }

    String title = StringUtils.getString(itemsSize, "Approve %d item?", "Approve %d items?");
    final BaseMaterialDialog dialog = new BaseMaterialDialog(getActivity());
    dialog.setTitle(title);
    dialog.setPositiveButton("Approve", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
        String classId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
        List<FeedObjectApprovalInfo> itemsToApprove = mFeedObjectsController.getApprovalInfos();
        FunctionUtils.SimpleCallback onSuccessFunction = new FunctionUtils.SimpleCallback() {
          @Override
          public void apply() {
            showClassroomEmptyView();
          }
        };
        FunctionUtils.SimpleCallback onFailureFunction = new FunctionUtils.SimpleCallback() {
          @Override
          public void apply() {
            handleUnapprovedItemsVersionError();
          }
        };
        ApprovalController.approveObjects(getActivity(), itemsToApprove, classId, onSuccessFunction, onFailureFunction);

      }
    });
    dialog.setNegativeButton("Cancel", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  //Dialog and Activity Launchers

  private void showLoadingDialog() {
    mLoadingDialog = DialogUtils.showLoadingDialog(getActivity());
  }

  private void dismissLoadingDialog() {
    // Safe to call twice: the reference is cleared after dismissal.
    if (mLoadingDialog != null) {
      mLoadingDialog.dismiss();
      mLoadingDialog = null;
    }
  }

  @Override
  public void showShouldRefreshButton(String text) {
    // Static bars never show the new-items button.
    if (isAttached()) {
      if (!mFilterHeaderLayout.isStaticBar()) {
        mNewItemsButton.setText(text);
        mNewItemsButton.showNewItemsButton();
      }
    }
  }

  private void showStudentFolderPickerDialog() {
    mSelectFolderDialog = new SelectFolderDialog(getActivity(), this);
    mSelectFolderDialog.show();
  }

  private void startClassFilterActivity() {
    Intent intent = new Intent(getActivity(), ClassFilterActivity.class);
    startActivity(intent);
  }

  private void startFamilyFolderPickerActivity(Context context) {
    // The family picker is started from the given context with no request code, so no result comes
    // back here.
    Intent intent = new Intent(context, FamilyFolderSelectorActivity.class);
    context.startActivity(intent);
  }

  //Network Call Back

  private void handleUnapprovedItemsVersionError() {
    // A failed approval action refetches only when the unapproved feed is showing.
    FeedFilters filters = Session.getInstance().getFeedFilters();
    if (filters.isUnapprovedFeed()) {
      fetchItems(filters, true);
    }
  }

  @Override
  public void onSelectFolderDialogDidTapFolder(Tag folderTapped) {
    Session instance = Session.getInstance();
    // Only the folder tag on the shared filters changes here; the dialog is then closed.
    instance.getFeedFilters().setJournalFeedTag(folderTapped);
    mSelectFolderDialog.dismiss();
  }

  @Override
  public void onSelectFolderDialogDidTapCreateFolder() {
  }

  private void refreshDefaultFeed() {
    Session instance = Session.getInstance();
    fetchItems(instance.getFeedFilters(), true);
  }

  public void fetchItems(FeedFilters filters, boolean shouldShowLoading) {
    // Null filters throw at once. In add-only mode outside the blog feed, the empty view replaces
    // the list and header. Otherwise the optional spinner replaces the list, both empty views are
    // cleared, and the controller reloads. Its results come back through the reload callbacks.
    Preconditions.checkNotNull(filters);

    Session session = Session.getInstance();

    mNewItemsButton.hideNewItemsButton();

    if (!filters.isBlogFeed() && session.isClassroomAddOnlyMode()) {
      showClassroomEmptyView();
      mPtrFrameLayout.setVisibility(View.GONE);
      setFilterSwitcherHeaderHidden(true);
    } else {
      if (shouldShowLoading) {
        showProgress(true);
        mPtrFrameLayout.setVisibility(View.GONE);
      }
      mEmptyContentView.setVisibility(View.GONE);
      detachEmptyStateView();
      mFeedObjectsController.reload(filters);
    }
  }

  @Subscribe
  public void handleDataRefreshRequest(EventBusUtils.DataRefreshRequest request) {
    // Only reason 1 in a parent session reloads the family main feed.
    if (request.getRequestReason() == 1
        && Session.getInstance().isParentSession()) {
      mFeedObjectsController.reloadFamilyMainFeed();
    }
  }

  @Subscribe
  public void handleAccountSettingsDidChangeEvent(AccountSettingsActivity.AccountSettingsDidChangeEvent event) {
    // Account setting changes reload the class feed only in the classroom app.
    if (AppConfig.getInstance().isClassroomApp()) {
      mFeedObjectsController.reloadClassFeed();
    }
  }

  @Subscribe
  public void handleClassSettingsDidChangeEvent(ClassSettingsActivity.ClassSettingsDidChangeEvent event) {
    // Flags are checked separately, so one event can trigger several actions. A new blog switches
    // the filters to the class blog feed, and changed blog settings refetch. A sign-in mode change
    // with no items shows an empty view, and a student merge refetches.
    if (event.blogHasCreated) {
      mFeedObjectsController.getFeedFilters().setClassBlogFeed();
    } else if (event.blogSettingsChanged) {
      fetchItems(Session.getInstance().getFeedFilters(), true);
    }

    if (event.signInModeChanged) {
      //If no items show the empty view
      if (!mFeedObjectsController.hasItems()){
        if (Session.getInstance().isParentSession()) {
          displayEmptyStateView(EmptyState.Type.ARCHIVED_CLASS);
        } else {
          showClassroomEmptyView();
        }
      }
    }

    if (event.studentMerged) {
      fetchItems(Session.getInstance().getFeedFilters(), true);
    }
  }

  @Subscribe
  public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersDidChangeEvent event) {
    // Filter changes are ignored in the FEED_CALENDAR menu. Otherwise the header redraws and the
    // event's filters are fetched with the spinner.
    if(Session.getInstance().getMenuType() != Session.MenuType.FEED_CALENDAR) {
      refreshFilterHeader();
      fetchItems(event.getFilters(), true);
    }
  }

  @Subscribe
  public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersClassDidChangeEvent event) {
    // Class, approval status and blog id changes only redraw the approval footer.
    refreshNotificationsFooter();
  }

  @Subscribe
  public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersApprovalStatusDidChangeEvent event) {
    refreshNotificationsFooter();
  }

  @Subscribe
  public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersBlogIdDidChangeEvent event) {
    refreshNotificationsFooter();
  }

  @Subscribe
  public void handleFamilyBadgeEvent(FamilyNotificationCountManager.ParentNotificationCountDidRefreshEvent event) {
    // The refresh button shows only when the current child's unseen count is among those that
    // changed.
    Person child = mFeedObjectsController.getChild();
    if (child != null && event.childUnseenItemCountChanged.contains(child.personId)) {
      showShouldRefreshButton(getString(R.string.feed_new_button_text));
    }
  }

  @Subscribe
  public void handleTeacherBadgeEvent(ClassNotificationCountManager.TeacherNotificationCountDidRefreshEvent event) {
    // The footer always redraws. The new-items button shows only when the current class's
    // unapproved count changed and the feed is the plain unapproved feed, with no student, skill
    // or folder filter.
    refreshNotificationsFooter();
    FeedFilters filter = mFeedObjectsController.getFeedFilters();
    if (filter != null) {
      if (event.changedUnapprovedItemCountClassId.contains(filter.getClassObject().classId)) {
        if (filter.getStudentFilter() == null && filter.getSkillFilter() == null) {
          if (filter.getJournalFeedTag() == null && filter.isUnapprovedFeed()) {
            mNewItemsButton.showNewItemsButton();
          }
        }
      }
    }
  }

  @Subscribe
  public void handleUnseenItemEvent(AbstractNotificationCountManager.NewUnseenItemEvent event) {
    // The refresh button shows when there are unseen items and neither a family feed load nor a
    // load-more is running. Otherwise the button is hidden by setting its visibility directly.
    boolean refresh = getTotalUnseenItemsForInstance() > 0 && (!mFeedObjectsController.isLoadingFamilyFeed() && !mFeedObjectsController.isLoadingMore());
    if (refresh) {
      showShouldRefreshButton(getString(R.string.feed_new_button_text));
    } else {
      mNewItemsButton.setVisibility(View.GONE);
    }
  }

  @Subscribe
  public void handleSkillRatingDidChange(SkillUtils.SkillRatingForClassDidChangeEvent event) {
    final Session instance = Session.getInstance();
    final FeedFilters filters = instance.getFeedFilters();
    // A skill rating change refetches only when the unapproved feed is showing.
    if (filters.getApprovalStatus() == FeedObjectsController.FeedApprovalStatus.UNAPPROVED) {
      fetchItems(filters, true);
    }
  }
}
