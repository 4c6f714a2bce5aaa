/*
 * Pins the StringUtils helpers down by example: mobile numbers must be 11 digits (13 and 19
 * prefixes pass, 12 fails), localPhone drops a +86 or +86- prefix and surrounding spaces and turns
 * null into an empty string, userNickName falls back to the local phone when the name is null or
 * blank, and the password rule is checked at its edges.
 */
package net.taldano.altitude;

import static net.taldano.altitude.utils.StringUtils.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void phoneAndNickName() {
        assertTrue(isMobileNumber("13800138000"));
        assertTrue(isMobileNumber("19912345678"));
        assertFalse(isMobileNumber("12800138000"));
        assertFalse(isMobileNumber("1380013800"));
        assertFalse(isMobileNumber("138001380001"));
        assertFalse(isMobileNumber("1380013800a"));
        assertFalse(isMobileNumber(null));

        assertEquals("13800138000", localPhone("+86-13800138000"));
        assertEquals("13800138000", localPhone("+8613800138000"));
        assertEquals("13800138000", localPhone(" 13800138000 "));
        assertEquals("", localPhone(null));

        assertEquals("小明", userNickName("小明", "+86-13800138000"));
        assertEquals("13800138000", userNickName(null, "+86-13800138000"));
        assertEquals("13800138000", userNickName("  ", "+86-13800138000"));
    }

    @Test
    public void passwordRule() {
        assertTrue(validePassword("abc12345"));
        assertTrue(validePassword("ABCDEFG!"));
        assertTrue(validePassword("aB" + "x".repeat(30)));
        // The length bounds are 8 to 32: abc1234 has 7 characters, and aB plus 31 x has 33.
        assertFalse(validePassword("abc1234"));
        assertFalse(validePassword("aB" + "x".repeat(31)));
        // Letters or digits alone fail while lower plus upper case passes, and a space fails even
        // at a valid length.
        assertFalse(validePassword("abcdefgh"));
        assertFalse(validePassword("12345678"));
        assertFalse(validePassword("abc 12345"));
        assertFalse(validePassword(null));
    }
}
