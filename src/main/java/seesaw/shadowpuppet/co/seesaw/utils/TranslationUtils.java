package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;

/**
 * Decides when translation UI is offered and shows the translating progress dialog.
 */
public class TranslationUtils {

    /**
     * Enforces rule where translate trays should only be available for parents and teachers
     * @param  translatableApiObjects     an array of translatableApiModels for which eligibility for translation should be checked
     * @return          boolean indicating if any of the translatableApiObjects can be translated
     */
    private static boolean canShowTranslateForAny(List<? extends TranslatableApiObject> translatableApiObjects) {
        // The session is checked first, so a session that is neither parent nor teacher returns
        // false without looking at any object. An empty list also returns false.
        if (TranslationUtils.canShowTranslateForCurrentSession()) {
            for(TranslatableApiObject baseApiObject : translatableApiObjects) {
                boolean isLangDiffFromDevice = isLangDiffFromDevice(baseApiObject);
                boolean isTranslatable = baseApiObject.isTranslatable();
                // Both conditions must hold for the same object. One object in another language
                // and a different object that is translatable is not enough.
                if (isLangDiffFromDevice && isTranslatable) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns a boolean indicating whether or not the user session is eligible for translations
     * @return          boolean indicating if translations are available for this user
     */
    private static boolean canShowTranslateForCurrentSession() {
        final Session session = Session.getInstance();
        // Any other kind of session gets no translation option.
        return session.isParentSession() || session.isTeacherSession();
    }

    /**
     * Enforces a rule where translate option should only be available if the object language is
     * different from the device language and someone other than a child is signed in.
     *
     * @param  baseApiObject    the API model which requires a eligibility check to see if
     *                          translations can be allowed
     * @return          boolean indicating if translation option should be shown
     */
    public static boolean canShowTranslateOption(TranslatableApiObject baseApiObject) {
        // Wraps the single object so both overloads share one rule.
        return TranslationUtils.canShowTranslateForAny(Collections.singletonList(baseApiObject));
    }


    /**
     * Versatile method to confirm eligibility for translation of an arbitrary translatableApiModels
     * @param  baseApiObjects array containing translatable API model objects which require a eligibility check
     */
    public static boolean canShowTranslateOption(List<? extends TranslatableApiObject> baseApiObjects) {
        return TranslationUtils.canShowTranslateForAny(baseApiObjects);
    }

    /**
     * @return device language code eg: "en"
     */
    public static String getDeviceLanguageCode() {
        // This is only the language part of the locale, so devices set to "en-US" or "en-GB" both
        // give "en".
        return Locale.getDefault().getLanguage();
    }

    /**
     *
     * @param  baseApiObject    the API model whose language is compared with the device language
     * @return          boolean indicating if the object has a language code different from the device's
     */
    private static boolean isLangDiffFromDevice(TranslatableApiObject baseApiObject) {
        final String deviceLanguageCode = TranslationUtils.getDeviceLanguageCode();
        final String languageCode = baseApiObject.getLanguageCode();
        // A null language code counts as not different, so no translation is offered. Codes are
        // compared exactly, so an object tagged "en-US" differs from a device "en".
        return languageCode != null && !languageCode.equals(deviceLanguageCode);
    }


    public static MaterialDialog showLoadingDialog(Context context) {
        return DialogUtils.showLoadingDialog(context, context.getString(R.string.dialog_translating), null);
    }
}
