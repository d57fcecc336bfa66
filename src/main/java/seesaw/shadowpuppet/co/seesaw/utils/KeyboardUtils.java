/*
 * Soft-keyboard helpers: they hide or show the input method for an activity, set its window's soft
 * input mode, and provide two editor-action listeners that react to Enter or Done. The methods
 * that take a Context require an Activity and throw AssertionError otherwise. The listeners differ
 * only in what they do on a match: one hides the keyboard, the other runs a caller-supplied
 * callback.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Function;

public class KeyboardUtils {
    /**
     * Acts only on the view that currently has focus. If nothing is focused the keyboard is left
     * as is. A non-Activity context fails loudly instead of being ignored.
     */
    public static void hideKeyboard(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
            }
        } else {
            throw new AssertionError("Passed in context is not an instance of an Activity");
        }
    }

    public static void disableAutoInputPopup(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static void setInputMode(Context context, int inputMode) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.getWindow().setSoftInputMode(inputMode);
        } else {
            throw new AssertionError("Passed in context is not an instance of an Activity");
        }
    }

    /**
     * The window mode is set and the field focused before showSoftInput, because the input method
     * attaches to the focused view. SHOW_IMPLICIT is a request the input method may decline.
     */
    public static void showKeyboard(Activity activity, EditText editText) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard and clears focus when enter or done is pressed
     */
    public static class AutoHideKeyboardEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // event is null for actions sent by the soft keyboard, so the null check guards the
            // hardware-Enter test. Done is detected through actionId. Returning true consumes the
            // action.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                // Uses the view's own context, so this works in any host without needing an
                // Activity.
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                view.clearFocus();
                return true;
            }
            return false;
        }
    }

    public static class KeyboardEnterEditorAction implements TextView.OnEditorActionListener {
        /**
         * A Guava Function used as a no-argument action: it is applied with null and its result is
         * ignored. It must be non-null, or apply throws when Enter or Done is handled.
         */
        private Function<Void, Void> mCallback;

        public KeyboardEnterEditorAction(Function<Void, Void> callback) {
            mCallback = callback;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Same trigger as AutoHideKeyboardEditorAction, but this one only runs the callback
            // and clears focus; it does not hide the keyboard itself.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                mCallback.apply(null);
                v.clearFocus();
                return true;
            }
            return false;
        }
    }
}
