/*
 * Helpers for feed items: they size an item's preview image, order items with pinned ones first,
 * choose which person an item maps to for the current session, build the row adapter for a
 * person-tagging picker, forward deletes to NetworkAdaptor and open the item detail screen. The
 * class keeps no state of its own. Only getPersonFilterFromItem reads shared state, through the
 * Session singleton. resizeImagePreviewForItem relies on calculateMaxHeightForItemPreview for its
 * height.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ItemUtils {

    private static final int IMAGE_PREVIEW_HEIGHT_DIVISOR = 3;
    /**
     * In portrait the fixed dimension resource is used. In landscape it is a third of the whole
     * display height from Resources.getSystem(), not the window's height; for example, a 1080 px
     * tall display gives 1080 / 3 = 360 px.
     */
    public static int calculateMaxHeightForItemPreview(Context context) {
        int imageHeight = context.getResources().getDimensionPixelSize(R.dimen.feed_rear_image_height);
        if (Utils.isInLandscapeMode(context)) {
            final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
            imageHeight = screenHeight / IMAGE_PREVIEW_HEIGHT_DIVISOR;
        }
        return imageHeight;
    }

    public static void deleteItem(String itemId) {
        // Delegates with no callback, for callers that don't need the outcome of the delete.
        deleteItem(itemId, null);
    }

    public static void deleteItem(String itemId, NetworkAdaptor.APICallback<EmptyResponse> callback) {
        NetworkAdaptor.deleteItem(itemId, callback);
    }

    public static ListAdapter getAdapterForTaggingPersonDialog(Context context, List<Person> people) {
        // Passing R.id.username as the text view id lets ArrayAdapter inflate the row layout and
        // reuse convertView.
        return new ArrayAdapter<Person>(context, R.layout.person_picker_row_layout, R.id.username, people) {
            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                // super.getView first fills the username view with Person.toString(); the next
                // lines overwrite it with the display name and bind the profile picture for this
                // position.
                View row = super.getView(position, convertView, parent);
                TextView username = row.findViewById(R.id.username);
                username.setText(people.get(position).getDisplayName());
                ImageView profilePic = row.findViewById(R.id.profile_pic_image_view);
                ImageUtils.loadImageFromUri(context, people.get(position).profilePhotoUrl, profilePic);
                return row;
            }
        };
    }

    /**
     * Returns the person that matches the session type. A parent session gets null. A teacher
     * session gets the first tagged person, unless the item is tagged with everyone or has no
     * tags. Any other session gets the logged-in student if it is for a specific student;
     * otherwise it looks up a class student by the author id, or by the first tag when there is no
     * author. Null means no person applies.
     */
    public static Person getPersonFilterFromItem(Item item) {
        Session session = Session.getInstance();
        if (session.isParentSession()) {
            return null;
        } else if (session.isTeacherSession()) {
            final boolean showEveryone = item.isTaggedWithEveryone;
            if (!showEveryone && item.hasPeopleTags()) {
                final Person person = item.peopleTags.objects.get(0);
                return person;
            }
            return null;
        } else {
            FeedFilters feedFilters = session.getFeedFilters();
            if (session.isLoggedInAsSpecificStudent()) {
                return session.getPerson();
            } else {
                // A non-null authorId takes precedence; the first people tag is used only when the
                // item has no author.
                if (item.authorId == null && item.hasPeopleTags()) {
                    return feedFilters.getStudentInClassById(item.peopleTags.get(0).id());
                } else if (item.authorId != null) {
                    return feedFilters.getStudentInClassById(item.authorId);
                }
            }
        }
        return null;
    }

    /**
     * widthMeasureSpec is decoded with MeasureSpec.getSize, so it must be a packed measure spec,
     * not a raw pixel width. The image's layout params must be ConstraintLayout.LayoutParams, or
     * the cast throws. When the thumbnail size is not valid, the params and scale type are left
     * unchanged.
     */
    public static void resizeImagePreviewForItem(Context context, Item item, int widthMeasureSpec, ImageView mainImage) {
        final int viewMaxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        final int maxImageHeight = calculateMaxHeightForItemPreview(context);
        if (item.getMainImageSize(Item.ItemImageSize.Thumbnail).isValid()) {
            mainImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mainImage.getLayoutParams();
            // The params object is changed in place without requestLayout, so the new size only
            // takes effect on a later measure pass.
            layoutParams.width = viewMaxWidth;
            layoutParams.height = maxImageHeight;
        }
    }

    //Sort by pin status, then by createDate
    public static List<Item> sortItemsByPinAndCreateDate(List<Item> items) {
        // Pinned items are split from unpinned ones and each group is sorted newest first, pinned
        // by pinDate and unpinned by createDate. The input list is not reordered. Example: pinned
        // A(pinDate 5) and B(9), unpinned C(createDate 3) and D(7), give B, A, D, C.
        // Collections.sort is stable, so ties keep their input order.
        List<Item> pinnedItems = new ArrayList<>();
        List<Item> unPinnedItems = new ArrayList<>();
        for (Item item : items) {
            if (item.isPinned) {
                pinnedItems.add(item);
            } else {
                unPinnedItems.add(item);
            }
        }
        Collections.sort(pinnedItems, (e1, e2) -> Double.compare(e2.pinDate, e1.pinDate));
        Collections.sort(unPinnedItems, (e1, e2) -> Double.compare(e2.createDate, e1.createDate));
        // The pinned list is reused as the result, so every pinned item comes before every
        // unpinned one.
        pinnedItems.addAll(unPinnedItems);
        return pinnedItems;
    }

    public static void startDetailActivity(Context context, Item item) {
        Intent intent = new Intent(context, ItemActivity.class);
        // The item travels under the literal key "ITEM_JSON_KEY"; any reader must use the same
        // string.
        intent.putExtra("ITEM_JSON_KEY", item);
        context.startActivity(intent);
    }
}
