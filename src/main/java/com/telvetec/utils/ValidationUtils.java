package com.telvetec.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Checks on what the user types before it is sent to the server.
 */
public class ValidationUtils {

    /**
     * A nick is shown and linked as "@nick", so it may hold only ASCII letters, digits and the
     * underscore, with no spaces or other signs. Its length is checked by the caller
     * (CompleteProfileActivity's MIN_NICK_LENGTH and MAX_NICK_LENGTH), which has its own message
     * for a nick that is too short or too long.
     */
    private static final Pattern NICK_PATTERN = Pattern.compile("[A-Za-z0-9_]+");

    /**
     * True for an address of the form name@domain.tld. Null or empty is not valid.
     */
    public static boolean isValidEmail(String email) {
        if (email == null || email.length() == 0)
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the nick is not empty and uses only the allowed characters: "john_doe2" passes,
     * "john doe", "john.doe" and "jöhn" fail. Null is not valid.
     */
    public static boolean isValidNick(String nick) {
        if (nick == null)
            return false;

        return NICK_PATTERN.matcher(nick).matches();
    }
}
