/*
 * Shows a dimmed dialog whose ViewPager has one per-day item page for each entry in a
 * CalendarCountResponse, opening at a given index. newInstance packs the response and the index
 * into the arguments and onCreate reads them back. onCreateView wires the views; onStart sizes the
 * window, attaches the adapter once and jumps to the saved index. Each onPageScrolled callback
 * updates mIndex and refreshes the date title, the arrow visibility and the empty-state label from
 * the entry under the current item.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.legacy.app.FragmentStatePagerAdapter;

// ICU's formatter, which knows the title pattern's stand-alone day of week (ccc)
import android.icu.text.DateFormat;
import android.icu.text.SimpleDateFormat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.CalendarCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.ItemDayCount;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.fragments.DayItemsFragment;

public class CalendarItemsDialog extends DialogFragment implements ViewPager.OnPageChangeListener {
	private static final String COUNT_RESPONSE_KEY = "countResponse";
	private static final String INITIAL_INDEX_KEY = "initialIndex";

	private ViewPager mViewPager;
	/**
	 * The page that onStart shows; it starts as the argument and then follows scrolling, so a
	 * restart returns to the last page viewed.
	 */
	private int mIndex;
	private TextView mTitleView;
	private TextView mEmptyStateTextView;
	private ImageButton mLeftButton;
	private ImageButton mRightButton;
	private CalendarCountResponse mCalendarCountResponse;
	private DateFormat mDateFormat;

	/**
	 * Hides the label when the current day's count is positive; otherwise fills it with that day's
	 * date, formatted with DATE_FORMAT_MMM_d_YYYY.
	 */
	private void handleEmptyState() {
		if (mCalendarCountResponse.counts.objects.get(mViewPager.getCurrentItem()).count > 0) {
			mEmptyStateTextView.setVisibility(View.GONE);
		} else {
			ItemDayCount itemDayCount = mCalendarCountResponse.counts.objects.get(mViewPager.getCurrentItem());
			DateFormat mdyFormat = new SimpleDateFormat(DateTimeUtils.DATE_FORMAT_MMM_d_YYYY);
			mEmptyStateTextView.setText(getString(R.string.no_calendar_items_for_date, mdyFormat.format(itemDayCount.getDate())));
			mEmptyStateTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The arguments travel in a Bundle so the framework can recreate the fragment, which is why
	 * the response is stored with putSerializable.
	 */
	public static CalendarItemsDialog newInstance(CalendarCountResponse calendarCountResponse, int index) {
		CalendarItemsDialog fragment = new CalendarItemsDialog();
		Bundle args = new Bundle();
		args.putSerializable(COUNT_RESPONSE_KEY, calendarCountResponse);
		args.putInt(INITIAL_INDEX_KEY, index);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The arrows hide at the ends: with 5 days, index 0 hides the left arrow and index 4 hides the
	 * right one. INVISIBLE rather than GONE keeps the space they take in the layout.
	 */
	private void updateButtons() {
		if (mViewPager.getCurrentItem() >= 1) {
			mLeftButton.setVisibility(View.VISIBLE);
		} else {
			mLeftButton.setVisibility(View.INVISIBLE);
		}
		if (mViewPager.getCurrentItem() < mCalendarCountResponse.counts.objects.size() - 1) {
			mRightButton.setVisibility(View.VISIBLE);
		} else {
			mRightButton.setVisibility(View.INVISIBLE);
		}
	}

	private void updateTitle() {
		ItemDayCount itemDayCount = mCalendarCountResponse.counts.objects.get(mViewPager.getCurrentItem());
		mTitleView.setText(mDateFormat.format(itemDayCount.getDate()));
	}

	/**
	 * Sizes the window to a fraction of the screen, read as a float from full_screen_dialog_size;
	 * with 0.9 on a 1080x1920 display the window becomes 972x1728. Returns early when no dialog
	 * exists.
	 */
	public void configureSize() {
		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);

		TypedValue scaleValue = new TypedValue();
		getActivity().getResources().getValue(R.dimen.full_screen_dialog_size, scaleValue, true);
		float scale = scaleValue.getFloat();

		int width = (int) (metrics.widthPixels * scale);
		int height = (int) (metrics.heightPixels * scale);
		dialog.getWindow().setLayout(width, height);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCalendarCountResponse = (CalendarCountResponse) getArguments().getSerializable(COUNT_RESPONSE_KEY);
		mIndex = getArguments().getInt(INITIAL_INDEX_KEY);
		mDateFormat = new SimpleDateFormat(DateTimeUtils.DATE_FORMAT_CCC_MMM_dd_yyyy);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		//Translucent background
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Dimming behind the window at 0.7 gives the translucent backdrop; the no-title feature
		// above has to be requested before any content is added.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// The current attributes are copied first so only dimAmount changes.
		params.copyFrom(dialog.getWindow().getAttributes());
		params.dimAmount = 0.7f;
		dialog.getWindow().setAttributes(params);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_calendar_items, container, false);
		mTitleView = (TextView) view.findViewById(R.id.title_label);
		mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
		mLeftButton = (ImageButton) view.findViewById(R.id.left_button);
		mRightButton = (ImageButton) view.findViewById(R.id.right_button);
		mEmptyStateTextView = (TextView) view.findViewById(R.id.empty_state_text_view);

		mViewPager.setOnPageChangeListener(this);
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
			}
		});
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
			}
		});

		return view;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag, position is the page at the left edge, so the title and arrows follow the
		// scroll before it settles.
		mIndex = position;
		updateTitle();
		updateButtons();
		handleEmptyState();
	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onStart() {
		super.onStart();
		configureSize();
		FragmentManager childFragmentManager = this.getChildFragmentManager();
		// The adapter is attached only once, so a later onStart keeps the existing pages.
		if (mViewPager.getAdapter() == null) {
			mViewPager.setAdapter(new CalendarItemsAdapter(childFragmentManager));
		}
		// Jumps without animation to mIndex, which onPageScrolled keeps up to date.
		mViewPager.setCurrentItem(mIndex, false);
	}

	private class CalendarItemsAdapter extends FragmentStatePagerAdapter {


		public CalendarItemsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mCalendarCountResponse.counts.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each day gets a new retained DayItemsFragment. When that fragment reports an item
			// unpinned on another date, the whole adapter is replaced so every page is rebuilt.
			DayItemsFragment fragment = DayItemsFragment.newInstance(mCalendarCountResponse.counts.objects.get(position));
			fragment.setRetainInstance(true);
			fragment.setUnpinnedObjectOnOtherDateCallback(() -> mViewPager.setAdapter(new CalendarItemsAdapter(getChildFragmentManager())));
			return fragment;
		}
	}
}
