package com.dalretro.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks the email and password fields of the login, signup and email dialogs.
 */
public class EmailValidator {

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValid(String email) {
        return isValidEmail(email);
    }

    /**
     * A password is valid when it is present.
     */
    public static boolean isValidPassword(String password) {
        return !TextUtils.isEmpty(password);
    }

    public static boolean arePasswordsValid(String password, String confirmPassword) {
        return isValidPassword(password) && password.equals(confirmPassword);
    }
}
