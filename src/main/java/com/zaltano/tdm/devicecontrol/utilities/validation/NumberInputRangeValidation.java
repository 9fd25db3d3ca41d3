package com.zaltano.tdm.devicecontrol.utilities.validation;

public final class NumberInputRangeValidation {
    private NumberInputRangeValidation() {}

    /**
     * Checks whether the provided value lies within 0 (inclusive) and 100 (inclusive)
     *
     * @param value Different possible values for the different input value ranges
     * @return boolean value to indicate whether the value is within lower and upper range or not
     */
    public static boolean intValueWithinRange(int value) {
        // Uses the fixed range 0 to 100, which is the range audio levels are checked against.
        return intValueWithinRange(value, 0, 100);
    }

    /**
     * Checks whether the provided value lies within 0 (inclusive) and max boundary
     *
     * @param value Different possible values for the different input value ranges
     * @param maxValue Different possible values for the different input maximum ranges
     * @return boolean value to indicate whether the value is within lower and upper range or not
     */
    public static boolean intValueWithinRange(int value, int maxValue) {
        // The lower bound is fixed at 0, so a negative maxValue makes every value fail.
        return intValueWithinRange(value, 0, maxValue);
    }

    /**
     * Checks whether the provided value lies within minValue (inclusive) and maxValue (inclusive)
     *
     * @param value Different possible values for the different input value ranges
     * @param minValue Different possible values for the different input minimum ranges
     * @param maxValue Different possible values for the different input maximum ranges
     * @return boolean value to indicate whether the value is within lower and upper range or not
     */
    public static boolean intValueWithinRange(final int value, final int minValue, final int maxValue) {
        // Both bounds are inclusive. If minValue is greater than maxValue, no value passes.
        return (minValue <= value) && (maxValue >= value);
    }
}
