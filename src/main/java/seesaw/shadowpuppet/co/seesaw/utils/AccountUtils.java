package seesaw.shadowpuppet.co.seesaw.utils;

import android.util.Patterns;

public class AccountUtils {
    /**
     * A null or empty address is not valid.
     */
    public static boolean isEmailAddressValid(String emailAddress) {
        return StringUtils.isNotEmpty(emailAddress) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
    }
}
