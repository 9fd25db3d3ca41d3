/*
 * Pads strings with a repeated character and strips runs of given characters from either end. The
 * single-character removers accept a String or a Character, check it, and wrap it in a one-element
 * array. removeMultipleTrailingCharacters and removeMultipleLeadingCharacters then scan against a
 * HashSet.
 */
package com.zaltano.tdm.devicecontrol.utilities.modifiers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class StringModifiers {
    private StringModifiers() {}

    public static String addLeftCharacterPadding(String target, char character, int amount) {
        // A zero or negative amount throws rather than returning the input. Padding "7" with '0'
        // twice gives "007".
        if (amount < 1) {
            throw new IllegalArgumentException("You cannot add less than one character.");
        }

        char[] padding = new char[amount];
        Arrays.fill(padding, character);
        return new String(padding) + target;
    }

    public static String addRightCharacterPadding(String target, char character, int amount) {
        if (amount < 1) {
            throw new IllegalArgumentException("You cannot add less than one character.");
        }

        char[] padding = new char[amount];
        Arrays.fill(padding, character);
        return target + new String(padding);
    }

    public static String addBidirectionalCharacterPadding(String target, char character, int amount) {
        if (amount < 1) {
            throw new IllegalArgumentException("You cannot add less than one character.");
        }

        char[] padding = new char[amount];
        Arrays.fill(padding, character);
        // The same run goes on both sides, so the length grows by twice the amount.
        return new String(padding) + target + new String(padding);
    }

    public static String padLeftZerosUpToLength(String target, int totalLength) {
        // A string already this long or longer comes back unchanged and is never cut. "42" padded
        // to 5 gives "00042".
        if (target.length() >= totalLength) {
            return target;
        }

        StringBuilder builder = new StringBuilder();
        while (builder.length() < totalLength - target.length()) {
            builder.append('0');
        }
        return builder.append(target).toString();
    }

    public static String removeTrailingCharacters(String returnVal, String characterPattern) {
        if (characterPattern == null) {
            throw new NullPointerException("Cant remove nulls from a string.");
        } else if (characterPattern.length() == 0) {
            throw new IllegalArgumentException("String needs to be at least one character.");
        }

        // Only the first character of the pattern counts, so "ab" strips trailing 'a' only.
        return removeTrailingCharacters(returnVal, Character.valueOf(characterPattern.charAt(0)));
    }

    public static String removeLeadingCharacters(String returnVal, String characterPattern) {
        if (characterPattern == null) {
            throw new NullPointerException("Cant remove nulls from a string.");
        } else if (characterPattern.length() == 0) {
            throw new IllegalArgumentException("String needs to be at least one character.");
        }

        // Follows the same first-character rule as the trailing variant.
        return removeLeadingCharacters(returnVal, Character.valueOf(characterPattern.charAt(0)));
    }

    public static String removeTrailingCharacters(String returnVal, Character characterPattern) {
        if (characterPattern == null) {
            throw new NullPointerException("Cant remove nulls from a string.");
        }
        return removeMultipleTrailingCharacters(returnVal, new Character[]{characterPattern});
    }

    public static String removeLeadingCharacters(String returnVal, Character characterPattern) {
        if (characterPattern == null) {
            throw new NullPointerException("Cant remove nulls from a string.");
        }
        return removeMultipleLeadingCharacters(returnVal, new Character[]{characterPattern});
    }

    public static String removeMultipleTrailingCharacters(String returnVal, Character[] trailingCharacters) {
        if (trailingCharacters == null) {
            throw new NullPointerException("Cant remove nulls from a string.");
        }

        // The set ignores duplicates in the array. A null element is held as null and never
        // matches a character of the string.
        Set<Character> trailingCharMap = new HashSet<Character>(Arrays.asList(trailingCharacters));
        int i = returnVal.length() - 1;
        // i ends on the last kept index, or on -1 when every character goes. "12.500" with '0'
        // stops at '5' (index 3) and returns "12.5"; "000" returns an empty string.
        for (; i >= 0; i--) {
            if (!trailingCharMap.contains(returnVal.charAt(i))) {
                break;
            }
        }
        return returnVal.substring(0, i + 1);
    }

    public static String removeMultipleLeadingCharacters(String returnVal, Character[] trailingCharacters) {
        if (trailingCharacters == null) {
            throw new NullPointerException("Cant remove nulls from a string.");
        }

        Set<Character> trailingCharMap = new HashSet<Character>(Arrays.asList(trailingCharacters));
        int i = 0;
        // i ends on the first kept index, or on the length when every character goes, so "000123"
        // with '0' returns "123".
        for (; i < returnVal.length(); i++) {
            if (!trailingCharMap.contains(returnVal.charAt(i))) {
                break;
            }
        }
        return returnVal.substring(i);
    }

    public static String removeNoneHumanReadableCharactersFromString(String incoming) {
        // \p{C} matches Unicode control, format, private-use, surrogate and unassigned code
        // points. U+FFFD, the replacement character, is a symbol rather than part of that
        // category, so it is listed separately.
        return incoming.replaceAll("(\\p{C}|\ufffd)","");
    }
}
