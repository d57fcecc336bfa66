package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.PrivateNote;

/**
 * One row of an item's private notes: a note, a preview of the item, or the banner saying who
 * sees the notes.
 */
public class PrivateNoteListRowData {

    public enum Type {
        PRIVATE_NOTE,
        ITEM,
        BANNER
    }

    public final Type type;
    public PrivateNote privateNote;
    public Item item;

    public PrivateNoteListRowData(Type type) {
        this.type = type;
    }
}
