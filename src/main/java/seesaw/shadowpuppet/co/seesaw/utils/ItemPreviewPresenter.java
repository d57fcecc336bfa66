/*
 * Fills either a ViewPager or an ImageView for one post and hides the other. A collection with
 * more than one page gets a new pager adapter that makes one image view per page and passes taps
 * on with the page's index. Any other post shows the first page's image, or else its main image at
 * original size. The constructor's page listener stays attached across present calls.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Item;

/**
 * Shows the picture of a post in a feed row: the pages of a multi-page post in a pager that can
 * be swiped, where a tap names the page, and any other post's main image in an image view, where
 * a tap is the row's.
 */
public class ItemPreviewPresenter {

    /** Hears which page a pager moved to. */
    public interface ViewPagerListener {
        void onPageSelected(int position);
    }

    /** Hears a tap on the page at this index. */
    public interface OnPageTapListener {
        void onPageTapped(int index);
    }

    private final ImageView mImageView;
    private final ViewPager mPager;

    public ItemPreviewPresenter(ImageView imageView, ViewPager pager, final ViewPagerListener listener) {
        mImageView = imageView;
        mPager = pager;
        // Added once here, so it keeps working as present swaps adapters; a null listener is
        // skipped.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }
        });
    }

    public void present(Item item, final OnPageTapListener onTap) {
        final List<CollectionItemPage> pages = item.collectionPages == null ? null : item.collectionPages.objects;
        // A one-page collection falls through to the single image view below.
        if (item.getItemType() == Item.ItemType.Collection && pages != null && pages.size() > 1) {
            mImageView.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);
            mPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return pages.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // Each page's object is its own ImageView, as instantiateItem returns.
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, final int position) {
                    ImageView page = new ImageView(container.getContext());
                    page.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageUtils.loadImageFromUri(container.getContext(), pages.get(position).compositeImageUrl, page);
                    // The position is captured per page, so a tap on the third page reports 2.
                    page.setOnClickListener(v -> onTap.onPageTapped(position));
                    container.addView(page);
                    return page;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            return;
        }
        mPager.setVisibility(View.GONE);
        // The adapter is dropped so the last post's pages are not kept.
        mPager.setAdapter(null);
        // First page's image when there are pages, else the main image; with neither the view is
        // hidden.
        String url = pages != null && !pages.isEmpty() ? pages.get(0).compositeImageUrl : item.getMainImageUrlWithSize(Item.ItemImageSize.Original);
        if (url == null) {
            mImageView.setVisibility(View.GONE);
            return;
        }
        mImageView.setVisibility(View.VISIBLE);
        ImageUtils.loadImageFromUri(mImageView.getContext(), url, mImageView);
    }
}
