package com.zaltano.tdm.devicecontrol.utilities.validation;

import com.zaltano.tdm.devicecontrol.utilities.modifiers.StringModifiers;

public final class InternalUnitValidation {
    private InternalUnitValidation() {}

    /**
     * Takes an integer value and converts it into a hexadecimal string. For the internal audio
     * values, it only allows values between 0% and 100% (inclusive). Anything outside that range
     * will trigger an exception. The hexadecimal string will be left padded with one zero, to make
     * a nice look.
     *
     * @param audioLevel The audio level as integer
     * @return A string of a hexadecimal value between 0 and 64
     */
    public static String validateAudioNumber(int audioLevel) {
        // The range check is inclusive, so 0 and 100 pass and -1 or 101 throw.
        if(!NumberInputRangeValidation.intValueWithinRange(audioLevel)) {
            throw new UnsupportedOperationException( "Only audio levels between 0 and 100 are allowed.");
        } else {
            // The hex form of 100 is "64". Values 0 to 15 give a single character that gets a
            // leading '0', e.g. 10 becomes "a" and then "0a".
            final String hexString = Integer.toHexString(audioLevel);
            if(hexString.length() <= 1) {
                return StringModifiers.addLeftCharacterPadding(hexString, '0', 1);
            }
            return hexString;
        }
    }
}
