/*
 * Joins a set of strings with a delimiter between items and none after the last.
 */
package com.zaltano.tdm.devicecontrol.utilities.conversions;

import java.util.Set;

public final class SetToDataTypeConversion {
    private SetToDataTypeConversion() {}

    public static StringBuilder stringBuilderSet(Set<String> target, String deliminator) {
        StringBuilder builder = new StringBuilder();
        // toArray follows the loop's iteration order, so its final element is the one left without
        // a delimiter. An empty set gives an empty builder.
        String lastVal = target.isEmpty() ? null : (String)target.toArray()[target.size() - 1];
        for (String value : target) {
            if (!value.equals(lastVal)) {
                builder.append(value).append(deliminator);
            } else {
                builder.append(value);
            }
        }
        return builder;
    }
}
