/*
 * Dialog click listener whose handler ignores both the dialog and the clicked button index.
 */
package co.dordenia.gc_proto_dev;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int ignored) {
    }
}
