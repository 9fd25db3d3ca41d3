package com.zaltano.tdm.devicecontrol.utilities.validation;

public final class StringValidation {
    private StringValidation() {}

    /**
     * Checks whether the string is numeric and is at least 1 long and only contains one period
     * in the case the string is a floating value. A minus sign is only allowed once, at the start.
     *
     * @param str String with the string value assigned
     * @return A boolean indicating whether the string is numeric or not
     */
    public static boolean stringIsNumeric(String str) {
        boolean isNumeric;
        // Only digits, periods and minus signs, at least one digit, and at most one period
        isNumeric = str != null && str.length() > 0 && str.matches("[-.\\d]*\\d[-.\\d]*") && (
                        (str.length() - 1) <= str.replace(".", "").length());
        if(isNumeric && str.contains("-")) {
            // A minus sign must be first and appear only once, so "-5" passes while "5-" and "--5"
            // fail.
            isNumeric = str.startsWith("-") && (str.length() - 1) <= str.replace("-", "").length();
        }
        return isNumeric;
    }

    /**
     * Converts a char into a String and then passes it to stringIsNumeric for it to be validated.
     *
     * @param c The char to be validated
     * @return A boolean indicating whether the string is numeric or not
     */
    public static boolean charIsNumeric(char c) {
        // As single characters, only digits pass stringIsNumeric.
        final String str = String.valueOf(c);
        return stringIsNumeric(str);
    }
}
