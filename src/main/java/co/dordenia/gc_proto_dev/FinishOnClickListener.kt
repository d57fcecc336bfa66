/*
 * Closes MainActivity when any button of the dialog it is attached to is clicked.
 */
package co.dordenia.gc_proto_dev

import android.content.DialogInterface

class FinishOnClickListener(val context: MainActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, index: Int) {
        context.finish()
    }
}
