package com.zaltano.tdm.devicecontrol.utilities.validation;

import java.util.regex.Pattern;

public final class JSONValidation {
    private JSONValidation() {}

    /**
     * Takes a string which may contain a JSON, but the last JSON key is not provided with any data.
     * It splits the string by comma and takes the last element only to add null and the closing
     * bracket at the end and adds the rest back again.
     *
     * Examples:
     * INPUT --> OUTPUT
     * {"key1":"value1","()/4/Value2": --> {"key1":"value1","()/4/Value2":null}
     * {"key1":"value1","key2":       --> {"key1":"value1","key2":null}
     * {"key1":"value1","key2"        --> {"key1":"value1","key2":null}
     * {"key1":"value1","key2":"v"    --> {"key1":"value1","key2":"v"}
     *
     * A string that already starts and ends with matching brackets is returned unchanged.
     *
     * @param json A JSON string that may end non-conventional
     * @return A JSON string ending conventional
     */
    public static String fixLastElementInJSONString(String json) {
        // Null, empty, or anything not starting with '{' or '[' is rejected.
        if(json == null || json.equals("") || (!json.startsWith("{") && !json.startsWith("["))) {
            throw new IllegalArgumentException("A JSON string must be provided " +
                    "which somewhat resembles a JSON, not " + json);
        } else if((json.startsWith("{") && json.endsWith("}")) ||
                (json.startsWith("[") && json.endsWith("]"))) {
            // A string whose first and last brackets match is returned as is. Its inside is not
            // checked.
            return json;
        } else {
            // Only the last comma-separated piece is changed. Joining with "," afterwards restores
            // the earlier commas, including commas inside values. Trailing empty pieces are
            // dropped by split.
            String[] initialElements = json.split(",");
            String lastElementJson = initialElements[initialElements.length - 1];
            String lastElementJsonAsString = lastElementJson.substring(lastElementJson.length() - 1);
            // For example, {"a":1,"b": becomes {"a":1,"b":null}.
            if(lastElementJsonAsString.equals(":")) {
                //Write null value, because last value ends with : which means that the value is not provided
                initialElements[initialElements.length - 1] =
                        String.format("%snull%s", lastElementJson, closingElementJSONString(json));
                return String.join(",", initialElements);
            } else if(lastElementJsonAsString.equals("\"")) {
                //Add both key and null value, because last element did not contain a value for the key.
                //A complete "key":"value" pair, e.g. {"a":"b", is only closed.
                initialElements[initialElements.length - 1] =
                        String.format(lastElementJson.matches(".*\"\\s*:.*") ? "%s%s" : "%s:null%s",
                                lastElementJson, closingElementJSONString(json));
                return String.join(",", initialElements);
            } else {
                Pattern keyValueCompleteWithContentQuote = Pattern.compile("\"\\w*:+\\w*\"");
                Pattern keyIncompleteWithContentWithoutQuote = Pattern.compile("\"\\w+");
                Pattern keyValueIncompleteWithContentWithQuote = Pattern.compile("\"\\w+\":\\w+");

                // Any other ending gets ":null" and the closing appended, e.g. {"a":1,"b becomes
                // {"a":1,"b:null}, unless it already holds a key and value: {"a":1 becomes {"a":1}.
                if(keyValueCompleteWithContentQuote.matcher(json).find() ) {
                    initialElements[initialElements.length - 1] =
                            String.format(lastElementJson.matches(".*\"\\s*:.*") ? "%s%s" : "%s:null%s",
                                    lastElementJson, closingElementJSONString(json));
                    return String.join(",", initialElements);
                } else {
                    initialElements[initialElements.length - 1] =
                            String.format(lastElementJson.matches(".*\"\\s*:.*") ? "%s%s" : "%s:null%s",
                                    lastElementJson, closingElementJSONString(json));
                    return String.join(",", initialElements);
                }
            }
        }
    }

    /**
     * Takes a string and returns the ending of a JSON.
     *
     * @param json  String to parse for the ending
     * @return The ending of a JSON string as string
     */
    private static String closingElementJSONString(String json) {
        // Input starting with '[' is closed with "}]", which assumes an array of objects. For
        // example, [{"a": becomes [{"a":null}].
        if(json.startsWith("{")) {
            return "}";
        } else if (json.startsWith("[")) {
            return "}]";
        } else {
            throw new IllegalArgumentException("A JSON always starts with { or [, not with anything else.");
        }
    }
}
