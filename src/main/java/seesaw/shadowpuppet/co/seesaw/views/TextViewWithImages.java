/*
 * Text view that, once given a detector type, rewrites text passed to setText by replacing
 * placeholder tokens with drawable ImageSpans. The type selects both the regex and the static
 * table that maps keys to drawable names. addImages resolves each name it finds to a resource id.
 * With no type set, text is shown as plain NORMAL text. Setting the type does not reprocess text
 * already shown, so setEmbeddedImageDetectorType has to come before setText.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithImages extends AppCompatTextView {
	public enum EmbeddedImageDetectorType {
		FEED_COMMENTS, EMOJI
	}

	/**
	 * Maps emoji keys to drawable names and is shared by all instances; several keys share one
	 * drawable, such as mic, record and rec.
	 */
	private static final HashMap<String, String> mEmojiCodes = new HashMap<>();
	private static final HashMap<String, String> mFeedCommentsCodes;
	private static final Spannable.Factory spannableFactory;

	static {
		mEmojiCodes.put("seesaw", "ic_seesaw_shortcut");
		mEmojiCodes.put("add", "ic_add_button_shortcut");
		mEmojiCodes.put("photo", "ic_photo_shortcut");
		mEmojiCodes.put("video", "ic_video_shortcut");
		mEmojiCodes.put("drawing", "ic_drawing_shortcut");
		mEmojiCodes.put("file", "ic_upload_shortcut");
		mEmojiCodes.put("upload", "ic_upload_shortcut");
		mEmojiCodes.put("note", "ic_note_shortcut");
		mEmojiCodes.put("link", "ic_link_shortcut");
		mEmojiCodes.put("cameraroll", "ic_camera_roll_shortcut");
		mEmojiCodes.put("like", "ic_like_shortcut");
		mEmojiCodes.put("label", "ic_label_shortcut");
		mEmojiCodes.put("mic", "ic_mic_shortcut");
		mEmojiCodes.put("record", "ic_mic_shortcut");
		mEmojiCodes.put("3dots", "ic_more_shortcut");
		mEmojiCodes.put("background", "ic_background_shortcut");
		mEmojiCodes.put("shapes", "ic_shapes_shortcut");
		mEmojiCodes.put("caption", "ic_caption_shortcut");
		mEmojiCodes.put("undo", "ic_undo_shortcut");
		mEmojiCodes.put("redo", "ic_redo_shortcut");
		mEmojiCodes.put("check", "ic_checkmark_shortcut");
		mEmojiCodes.put("comment", "ic_comment_shortcut");
		mEmojiCodes.put("move", "ic_move_shortcut");
		mEmojiCodes.put("pen", "ic_pen_shortcut");
		mEmojiCodes.put("pencil", "ic_pencil_shortcut");
		mEmojiCodes.put("highlighter", "ic_highlighter_shortcut");
		mEmojiCodes.put("glowpen", "ic_glowpen_shortcut");
		mEmojiCodes.put("eraser", "ic_eraser_shortcut");
		mEmojiCodes.put("arrow", "ic_arrow_shortcut");
		mEmojiCodes.put("pause", "ic_pause_shortcut");
		mEmojiCodes.put("plus", "ic_plus_shortcut");

		mEmojiCodes.put("blog", "ic_blog_shortcut");
		mEmojiCodes.put("pages", "ic_pages_shortcut");
		mEmojiCodes.put("addpage", "ic_add_page_shortcut");
		mEmojiCodes.put("stop", "ic_stop_xs");
		mEmojiCodes.put("rec", "ic_mic_shortcut");
		mEmojiCodes.put("draft", "ic_drafts_shortcut");
		mEmojiCodes.put("hide", "ic_hide_shortcut");
		mEmojiCodes.put("voice", "ic_voice_shortcut");
		mEmojiCodes.put("audio", "ic_voice_shortcut");
		mEmojiCodes.put("show", "ic_show_shortcut");
		mEmojiCodes.put("zoom", "ic_zoom_shortcut");

		mFeedCommentsCodes = new HashMap<>();
		mFeedCommentsCodes.put("feed_comment_play", "feed_comment_play");

		spannableFactory = Spannable.Factory.getInstance();
	}

	private EmbeddedImageDetectorType mEmbeddedImageDetectorType;

	public TextViewWithImages(Context context) {
		super(context);
	}

	public TextViewWithImages(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewWithImages(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/*
	 * Adds ImageSpans to a Spannable to replace the placeholder text with an image.
	 */
	private boolean addImages(Spannable spannable) {
		Matcher refImg = Pattern.compile(getEmbeddedImageDetectorPattern()).matcher(spannable);
		boolean found = false;
		// Group 1 of each match holds the key between the delimiters.
		while (refImg.find()) {
			// let's remove the spans in the current area
			ImageSpan[] spans = spannable.getSpans(refImg.start(), refImg.end(), ImageSpan.class);
			// Spans lying wholly inside the match are removed and replaced; a span that reaches
			// outside the match blocks the new span for this match.
			boolean shouldSetSpan = true;
			for (ImageSpan span : spans) {
				int spanStart = spannable.getSpanStart(span);
				int spanEnd = spannable.getSpanEnd(span);
				if (spanStart >= refImg.start() && spanEnd <= refImg.end()) {
					spannable.removeSpan(span);
				} else {
					shouldSetSpan = false;
					break;
				}
			}

			// The key is trimmed and lowercased, so ':Photo:' resolves to ic_photo_shortcut.
			String refImgName = spannable.subSequence(refImg.start(1), refImg.end(1)).toString().trim().toLowerCase();
			String name = getImageResourceForKey(refImgName);
			// Unknown keys leave the placeholder as plain text, though any spans removed above
			// stay removed.
			if(name == null){
				continue;
			}

			// Looks up the drawable id at runtime by name, within the app's own package.
			int id = this.getContext().getResources().getIdentifier(name, "drawable", this.getContext().getPackageName());
			if(shouldSetSpan) {
				ImageSpan span = new ImageSpan(this.getContext(), id);
				spannable.setSpan(span, refImg.start(), refImg.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				found = true;
			}
		}
		return found;
	}

	/**
	 * FEED_COMMENTS matches the literal '[img src=KEY/]', so '[img src=feed_comment_play/]' gives
	 * the key feed_comment_play. EMOJI matches ':KEY:' made of letters and digits, such as
	 * ':3dots:'.
	 */
	private String getEmbeddedImageDetectorPattern() {
		switch (getEmbeddedImageDetectorType()) {
			case FEED_COMMENTS:
				return "\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E";
			case EMOJI:
				return ":([a-zA-Z0-9]*):";
		}
		// Reached only if the enum gains a constant that the switch above doesn't handle.
		throw new AssertionError();
	}

	private String getImageResourceForKey(String key) {
		switch (getEmbeddedImageDetectorType()) {
			case FEED_COMMENTS:
				return mFeedCommentsCodes.get(key);
			case EMOJI:
				return mEmojiCodes.get(key);
		}
		throw new AssertionError();
	}

	private Spannable getTextWithImages(CharSequence text) {
		Spannable spannable = spannableFactory.newSpannable(text);

		addImages(spannable);

		return spannable;
	}

	public EmbeddedImageDetectorType getEmbeddedImageDetectorType() {
		return mEmbeddedImageDetectorType;
	}

	public void setEmbeddedImageDetectorType(EmbeddedImageDetectorType embeddedImageDetectorType) {
		mEmbeddedImageDetectorType = embeddedImageDetectorType;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// The caller's BufferType is ignored, and the type passed on is chosen to match the text.
		if (getEmbeddedImageDetectorType() == null) {
			super.setText(text, BufferType.NORMAL);
		} else {
			super.setText(getTextWithImages(text), BufferType.SPANNABLE);
		}
	}
}
