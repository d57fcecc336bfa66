/*
 * Shows one skill rating as a star bar with a name, an optional clear button and a cap image, and
 * reports score changes to a SkillRatingCallback. init inflates an inline layout on tablets when
 * allowed and sizes the bar from the current class's rating scale. setSkill then binds one item
 * assessment, writing each new score into it before calling the callback. Star colours come from
 * the class's score colour list, indexed by score.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemAssessment;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.RatingBarUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class SkillRatingBar extends LinearLayout {

    public interface SkillRatingCallback {
        void didChangeSkillsRating(Item item, ItemAssessment itemAssessment, RatingBar ratingBar, int oldScore);
    }

    public SkillRatingBar(Context context) {
        super(context);

        init(true, true);
    }

    public SkillRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(true, true);
    }

    public SkillRatingBar(Context context, boolean showBarCap, boolean showInlineOnTablet) {
        super(context);

        init(showBarCap, showInlineOnTablet);
    }

    /**
     * Uses the score directly as an index into the class colour list. A null entry falls back to
     * the list's last colour; for example, a null at index 2 of five colours gives the colour at
     * index 4.
     */
    private String getColorForScore(int score) {
        List<String> colors = Session.getInstance().getClassObject().scoreColors;
        String color = colors.get(score);

        if (color == null) {
            // fall back to the last color
            score = colors.size() - 1;
            color = colors.get(score);
        }

        return color;
    }

    private void init(boolean showBarCap, boolean showInlineOnTablet) {
        Context context = getContext();
        Resources resources = getResources();

        // The constructors that take no flags pass true for both, so they get the cap and, on
        // tablets, the inline layout.
        if (showInlineOnTablet && AppUtils.isTablet(context)) {
            inflate(context, R.layout.item_skills_rating_view_inline, this);
        } else {
            inflate(context, R.layout.item_skills_rating_view, this);
        }

        RatingBar ratingBar = (RatingBar)findViewById(R.id.skill_rating_bar);
        ratingBar.setNumStars(Session.getInstance().getClassObject().skillsRatingScale);
        // A step of 1 keeps ratings to whole stars, matching the integer scores stored in
        // assessments.
        ratingBar.setStepSize(1);

        TextView nameView = (TextView)findViewById(R.id.skill_name);

        // Without the cap the bar is shown in grey: default text colour for the name, a grey hat
        // icon and a light grey progress drawable.
        if (!showBarCap) {
            nameView.setTextColor(resources.getColor(R.color.default_text_color));
            ImageView imageView = (ImageView)findViewById(R.id.skills_bar_cap);
            imageView.setImageResource(R.drawable.ic_hat_fill);
            imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.text_gray), PorterDuff.Mode.SRC_IN);
            ratingBar.getProgressDrawable().setColorFilter(resources.getColor(R.color.light_grey_color), PorterDuff.Mode.SRC_IN);
        }
    }

    public void setSkill(final Item item, final ItemAssessment assessment, final SkillRatingCallback callback) {
        Context context = getContext();
        inflate(context, R.layout.item_skills_rating_view, null);

        final RatingBar ratingBar = (RatingBar)findViewById(R.id.skill_rating_bar);
        // The listener is removed before the bound score is set, so this setRating does not fire a
        // listener left from an earlier bind.
        ratingBar.setOnRatingBarChangeListener(null);
        ratingBar.setRating(assessment.score);
        RatingBarUtils.setRatingColor(ratingBar, getColorForScore(assessment.score));

        // Captured once per bind, so every callback from this bind reports the score the
        // assessment had when setSkill ran, not the score before the latest change.
        final int oldScore = assessment.score;

        TextView nameView = (TextView)findViewById(R.id.skill_name);
        nameView.setText(assessment.name);

        Button clearButton = (Button)findViewById(R.id.skill_clear_button);
        if (AppUtils.isTablet(context)) {
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    float previousRating = ratingBar.getRating();
                    ratingBar.setRating(0);
                    assessment.score = 0;
                    // A non-zero bar has already notified the callback through the rating listener.
                    if (previousRating == 0) {
                        callback.didChangeSkillsRating(item, assessment, ratingBar, oldScore);
                    }
                }
            });
        } else {
            // the clear button is only offered on tablets
            clearButton.setVisibility(GONE);
        }

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Truncates the float rating to an integer score and writes it back to the bar;
                // for example, 3.0 becomes 3 and takes the colour at index 3.
                int score = (int)rating;
                ratingBar.setRating(score);
                RatingBarUtils.setRatingColor(ratingBar, getColorForScore(score));

                assessment.score = score;
                // The assessment is updated before the callback, so the receiver sees the new
                // score alongside oldScore.
                callback.didChangeSkillsRating(item, assessment, ratingBar, oldScore);
            }
        });
    }
}
