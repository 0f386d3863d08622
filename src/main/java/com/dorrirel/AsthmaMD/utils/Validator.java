/*
 * Boolean checks on form input that reject null and anything shorter than a minimum length: 4 for
 * passwords and 2 for every other field, with no format check.
 */
package com.dorrirel.AsthmaMD.utils;

import android.support.annotation.Nullable;

public class Validator {
    public static boolean checkEmail(@Nullable String email) {
        return !(email == null || email.length() < 2);
    }

    public static boolean checkPassword(@Nullable String password) {
        return !(password == null || password.length() < 4);
    }

    /**
     * Only the first password's length is checked; equality then forces the second to match, so
     * "abcd" twice passes while "abc" twice fails.
     */
    public static boolean checkPasswordAndRepeat(String password1, String password2) {
        return !(password1 == null || password2 == null || password1.length() < 4 ||
                !password1.equals(password2));
    }

    public static boolean checkFirstName(@Nullable String firstName) {
        return !(firstName == null || firstName.length() < 2);
    }

    public static boolean checkLastName(@Nullable String lastName) {
        return !(lastName == null || lastName.length() < 2);
    }

    public static boolean checkShareUserkName(@Nullable String name) {
        return !(name == null || name.length() < 2);
    }
}
