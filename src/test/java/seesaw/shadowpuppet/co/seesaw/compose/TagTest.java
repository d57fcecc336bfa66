/*
 * Runs TagStudentActivity under Robolectric against the test backend. Each test builds an item or
 * a draft and puts it in the launch intent, taps student rows to switch tags on or off, and
 * presses done. It then checks the backend's items, the result intent or the dialog the screen
 * shows. tagging has to run before tap, because the student list fills after the screen starts.
 * Tags added to the item before the intent is built go into the intent with it.
 */
package seesaw.shadowpuppet.co.seesaw.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.TagStudentAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

/** The people tagged on a posted item, changed from the feed; and a draft's tags. */
public class TagTest extends ComposeTest {

    /**
     * Builds the screen through create, start and resume, then waits until the list has an adapter
     * with at least one row; tap reads those rows and would find none before then.
     */
    private TagStudentActivity tagging(Intent intent) throws Exception {
        TagStudentActivity tag = Robolectric.buildActivity(TagStudentActivity.class, intent).setup().get();
        ListView list = tag.findViewById(R.id.class_filter_list_view);
        idleUntil(() -> list.getAdapter() != null && list.getCount() > 0);
        return tag;
    }

    /** Taps the student's row. */
    private static void tap(TagStudentActivity tag, Person student) {
        ListView list = tag.findViewById(R.id.class_filter_list_view);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is a TagStudentAdapterRowData wrapping a Person, and rows are matched with
            // equals. Every matching row is clicked, so a student listed twice would be toggled
            // twice, and a student not in the list is not tapped at all.
            if (student.equals(((TagStudentAdapterRowData) list.getItemAtPosition(i)).person)) {
                // getView with a null convertView builds a new row view, and clicking it runs
                // whatever click handler the adapter set on that row.
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
    }

    @Test
    public void thePeopleTaggedOnAPostAreChanged() throws Exception {
        Item item = backend.addItem(room, sam, "My volcano");
        item.peopleTags.addObject(sam);
        TagStudentActivity tag = tagging(new Intent(RuntimeEnvironment.getApplication(), TagStudentActivity.class).putExtra("item", item));
        // Sam starts tagged, so this tap untags him and the next one tags Ana, which leaves
        // exactly {Ana}.
        tap(tag, sam);
        tap(tag, ana);
        done(tag);
        idleUntil(tag::isFinishing);

        // Both the stored item and the item returned under UPDATED_ITEM_KEY must hold only Ana.
        assertEquals(Collections.singleton(ana.personId), ids(backend.items(room).get(0).peopleTags.objects));
        Item result = (Item) shadowOf(tag).getResultIntent().getSerializableExtra(Constants.UPDATED_ITEM_KEY);
        assertEquals(Collections.singleton(ana.personId), ids(result.peopleTags.objects));
    }

    /** Nothing changed: the screen closes without asking the backend; nobody tagged: it refuses. */
    @Test
    public void tagsAreSentOnlyWhenChangedAndNeverEmpty() throws Exception {
        Item item = backend.addItem(room, sam, "My volcano");
        item.peopleTags.addObject(sam);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagStudentActivity.class).putExtra("item", item);
        TagStudentActivity unchanged = tagging(intent);
        // Done with the tags unchanged finishes the screen straight away and sets no result
        // intent.
        done(unchanged);
        assertTrue(unchanged.isFinishing());
        assertEquals(null, shadowOf(unchanged).getResultIntent());

        // The same intent opens a new screen. Untapping the only tagged student leaves nobody, so
        // done shows the select-a-student dialog and the screen stays open.
        TagStudentActivity untagged = tagging(intent);
        tap(untagged, sam);
        done(untagged);
        assertNotNull(inDialog(untagged.getString(R.string.activity_view_class_create_item_select_a_student_title)));
        assertFalse(untagged.isFinishing());
    }

    /** A draft saved to finish later needs a student to belong to. */
    @Test
    public void aDraftSavedWithNobodyTaggedIsRefused() throws Exception {
        // A collection draft for the class with no people tags, set into the intent by
        // ComposeItemUtils so the screen opens in draft mode.
        DraftItem draft = new DraftItem();
        draft.draftItemType = DraftItem.DraftItemType.Collection;
        draft.setClassId(room.classId);
        draft.isDraft = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagStudentActivity.class);
        ComposeItemUtils.configIntent(intent, draft);
        TagStudentActivity tag = tagging(intent);
        done(tag);

        assertNotNull(inDialog(tag.getString(R.string.activity_view_class_create_item_select_a_student_title)));
        // The refused draft never reached the class's items.
        assertTrue(backend.items(room).isEmpty());
    }
}
