package net.taldano.altitude.utils;

import java.util.regex.Pattern;

public class StringUtils {

    /** An 11-digit mainland mobile number: 1, then a second digit 3 to 9, then 9 digits. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * The display name, or, when it is null or blank, the local phone number, for example
     * "13800138000", the same form SetFragment shows for the default nickname.
     */
    public static String userNickName(String displayName, String phone) {
        if (displayName != null && displayName.trim().length() > 0) {
            return displayName;
        }
        return localPhone(phone);
    }

    /**
     * The phone number without its country code: the sign-in service gives "+86-13800138000",
     * which becomes "13800138000"; "+8613800138000" is handled too. Null becomes "".
     */
    public static String localPhone(String phone) {
        if (phone == null) {
            return "";
        }
        String value = phone.trim();
        int dash = value.indexOf('-');
        if (value.startsWith("+") && dash > 0) {
            return value.substring(dash + 1);
        }
        if (value.startsWith("+86")) {
            return value.substring(3);
        }
        return value;
    }

    public static boolean isMobileNumber(String number) {
        return number != null && MOBILE.matcher(number).matches();
    }

    /**
     * The password rule of the sign-in service: 8 to 32 characters without spaces, mixing at
     * least two of lower-case letters, upper-case letters, digits and other symbols.
     */
    public static boolean validePassword(String password) {
        if (password == null || password.length() < 8 || password.length() > 32) {
            return false;
        }
        boolean lower = false;
        boolean upper = false;
        boolean digit = false;
        boolean other = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isWhitespace(c)) {
                return false;
            }
            if (c >= 'a' && c <= 'z') {
                lower = true;
            } else if (c >= 'A' && c <= 'Z') {
                upper = true;
            } else if (c >= '0' && c <= '9') {
                digit = true;
            } else {
                other = true;
            }
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        return kinds >= 2;
    }
}
