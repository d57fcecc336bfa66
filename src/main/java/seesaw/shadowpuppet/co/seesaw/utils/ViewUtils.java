package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.google.common.base.Preconditions;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class ViewUtils {

    /**
     * Elevation is applied only above LOLLIPOP (API 22 and up). On 21 and below, a fully
     * transparent background drawable is set instead.
     */
    public static void addElevationToPopupWindowAPI22Plus(Context context, PopupWindow popupWindow, int elevation) {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The elevation argument is in dp and is converted to pixels here.
            popupWindow.setElevation(DimensionUtils.dpToPixels(context, elevation));
        } else {
            popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
    }

    /**
     * Null-tolerant and repeatable. After the first call the view has no parent, so later calls do
     * nothing.
     */
    public static void dismissIndeterminateProgressBar(View progressBar) {
        if (progressBar == null) {
            //Do nothing.
            return;
        }
        ViewGroup parent = (ViewGroup) progressBar.getParent();
        if (parent != null) {
            parent.removeView(progressBar);
        }
    }

    /**
     * Hides whatever keyboard is tied to the window the view is attached to, with no flags.
     */
    public static void dismissSoftKeyboard(View view) {
        InputMethodManager imm = ((InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm != null){
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static View displayIndeterminateProgressBar(Activity activity) {
        return displayIndeterminateProgressBar(activity, R.layout.view_indeterminate_progress);
    }

    /**
     * Inflated with no root, so layout params from the XML are ignored. The view is added over the
     * activity content with MATCH_PARENT in both directions. Keep the returned view to pass to
     * dismissIndeterminateProgressBar.
     */
    public static View displayIndeterminateProgressBar(Activity activity, int layoutId) {
        View progressBar = LayoutInflater.from(activity).inflate(layoutId, null, true);
        activity.addContentView(progressBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return progressBar;
    }

    /**
     * Inflated against the parent without attaching, so the XML layout params match the parent's
     * type. It is then added as the last child, which draws above its siblings.
     */
    public static View displayIndeterminateProgressBar(ViewGroup parentView) {
        View progressBar = LayoutInflater.from(parentView.getContext()).inflate(R.layout.view_indeterminate_progress, parentView, false);
        parentView.addView(progressBar);
        return progressBar;
    }

    /**
     * Width and height are in pixels of the default display.
     */
    public static Size getDisplayDimensions(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        Size size = new Size(width, height);
        Log.d("ViewUtils", "getDisplayDimensions: " + width + ", " + height);
        return size;
    }

    /*
    Highlights the provided view with a temporary colored background drawable, and returns the view to its original state.
     */
    public static void highlightView(View view) {
        // Everything below assumes a non-null view.
        Preconditions.checkNotNull(view);
        final Drawable oldBackground = view.getBackground();

        // Layer 0 is fully transparent and layer 1 is the highlight color. The original background
        // is not drawn while the highlight runs.
        ColorDrawable[] color = {new ColorDrawable(0x00000000), new ColorDrawable(view.getContext().getResources().getColor(R.color.view_highlight_color))};
        final TransitionDrawable trans = new TransitionDrawable(color);
        view.setBackground(trans);

        // Timeline with 500: fade in over 0 to 500 ms, hold, fade out from 1000 ms, original
        // background restored at 1600 ms.
        int duration = 500;
        // The no-argument Handler constructors below bind to the calling thread's Looper. Call
        // this on a thread that has one, normally the main thread.
        trans.startTransition(duration);

        // Fade the view back to the background after the duration sequence.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                trans.reverseTransition(duration);

                // Reverse the view back to it's original state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // oldBackground may be null, in which case the view ends up with no
                        // background.
                        view.setBackground(oldBackground);
                    }
                }, duration + 100);
            }
        }, duration * 2);
    }

    public static void scrollToTopOfListview(ListView listView, boolean animated) {
        if (animated) {
            listView.smoothScrollToPositionFromTop(0, 0);
        } else {
            listView.scrollTo(0, 0);
        }

        // Setting the selection to a fresh top is needed when adding items
        // to the top of ListView (and triggering this method).
        // It is done after a delay so the scroll has time to finish first.
        listView.postDelayed(() -> listView.setSelection(0), 300L);
    }

    public static void setActivityDimOverlayVisible(Activity activity, boolean visible) {
        View activityRootView = activity.getWindow().getDecorView().getRootView();
        ViewOverlay overlay = activityRootView.getOverlay();
        if (visible) {
            // Don't use opaque black here. it overwhelms the screen. Using 20% should be good enough.
            final float DARK_SCREEN_OPACITY = 20 / 100f;
            int darkOverlayColor = 0xFF000000; // opaque. alpha will be modified.
            Drawable overlayDrawable = new ColorDrawable(darkOverlayColor);
            // Bounds come from the root's current size. Before layout that size is 0x0 and nothing
            // is drawn.
            overlayDrawable.setBounds(0, 0, activityRootView.getWidth(), activityRootView.getHeight());
            // 255 * 0.2 = 51, out of 255.
            overlayDrawable.setAlpha((int)(255 * DARK_SCREEN_OPACITY));
            // Each visible call adds another drawable, so two calls stack into a darker overlay.
            overlay.add(overlayDrawable);
        } else {
            // Removes every drawable in the root overlay, not only the dim added here.
            overlay.clear();
        }
    }

    /*
    Tell a soft keyboard on the device to show itself given a view.
    View must be either a UI element or subview of an element of a window currently presented to
    the user.  Do not call unless you have been dispatched via
    onWindowFocusChanged(boolean) (passing in focus == true).
    @param view If there is no current focus view, this view is used to resolve window to
    which the keyboard is tied.
     */
    public static void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggling while the keyboard is already accepting text would hide it, so the toggle runs
        // only when it isn't. SHOW_FORCED keeps it up until it is explicitly hidden.
        if (imm != null && !imm.isAcceptingText()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    // Sets an on-click listener on a view that will make it
    // Un-clickable for a specified duration before a second on-click is possible.
    public static void setThrottledOnClickListener(View view, View.OnClickListener listener) {
        // Default throttle window is 500 ms.
        setThrottledOnClickListener(view, listener, 500);
    }

    public static void setThrottledOnClickListener(View view, View.OnClickListener listener, int durationMs) {
        view.setOnClickListener(v -> {
            // Clickability doubles as the throttle flag. It is cleared before the listener runs,
            // so repeat clicks during the window are dropped. It is set back to true after
            // durationMs even if the listener changed it.
            if (v.isClickable()) {
                v.setClickable(false);
                v.postDelayed(() -> v.setClickable(true), durationMs);
                listener.onClick(v);
            }
        });
    }

    // ======================================================================================
    //                    SearchView Utilies
    // ======================================================================================

    public static class SearchViewUtils {
        /**
         * Walks the SearchView's internal children by index (0, then 2, then 1, then 0). Any other
         * child layout makes these casts or lookups fail with an exception.
         */
        public static void setQueryTextSize(SearchView view, float textSize) {

            // heavy hack for now.
            // root is? LinearLayout
            LinearLayout root             = (LinearLayout) view.getChildAt(0);
            // root[2] is? LinearLayout
            LinearLayout searchViewHolder = (LinearLayout) root.getChildAt(2);
            // root[2][1] is? LinearLayout - sr_search_frame
            LinearLayout searchResourceFrame = (LinearLayout) searchViewHolder.getChildAt(1);
            // root[2][1][0] is? AutoCompleteTextView
            AutoCompleteTextView queryTextView = (AutoCompleteTextView) searchResourceFrame.getChildAt(0);

            queryTextView.setTextSize(textSize);
        }
    }
}
