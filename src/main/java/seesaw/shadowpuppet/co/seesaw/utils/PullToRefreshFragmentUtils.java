/*
 * Sets up a PtrFrameLayout with a colored MaterialHeader and fixed timing and pull settings, then
 * forwards each refresh start to the caller's function. The header serves as both the header view
 * and a UI handler, so it animates with the pull.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.view.View;

import com.google.common.base.Function;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import seesaw.shadowpuppet.co.seesaw.R;

public class PullToRefreshFragmentUtils {
    public static void setup(final Context context,
                             final View view,
                             final PtrFrameLayout ptrFrameLayout,
                             final Function<PtrFrameLayout, Void> onRefresh) {

        final MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(context.getResources().getIntArray(R.array.loading_progress_colors));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.setPadding(0, Utils.convertDpToPixel(25, context), 0, Utils.convertDpToPixel(25, context));
        header.setPtrFrameLayout(ptrFrameLayout);
        header.setBackgroundResource(R.color.view_background_color);

        ptrFrameLayout.setLoadingMinTime(1000);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(800);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setResistance(2.5f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.3f);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);

        ptrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The pull check uses the view given to setup rather than the content argument.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, view, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The function's return value is ignored.
                onRefresh.apply(frame);
            }
        });
    }
}
