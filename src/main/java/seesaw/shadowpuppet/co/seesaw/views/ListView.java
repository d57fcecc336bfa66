package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's list view, named by the layouts of the screens that list people.
 */
public class ListView extends android.widget.ListView {

    public ListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
