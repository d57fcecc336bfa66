package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The area behind the live waveform of the audio recorder dialog.
 */
public class AmplitudesView extends View {

    public AmplitudesView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
