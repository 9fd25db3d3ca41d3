package com.zaltano.tdm.devicecontrol.utilities.parser;

import com.zaltano.tdm.devicecontrol.utilities.conversions.SetToDataTypeConversion;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XMLParser {
    private XMLParser() {}

    /**
     * Takes a XML data object in the form of a string and a tag to look for.
     *
     * Searches through all xml elements for the tag and stores the tag text value with the path
     * as key. I.e. root/Tag2/TAG3 = 123
     *
     * If the map already holds the same path, the next index found among the keys with that
     * prefix is appended to the path.
     *
     * @param xml A string containing xml data.
     * @param tag The tag to look for in the xml
     * @return A map which basically converts the xml file into a map
     */
    public static Map<String, String> getXMLTagValues(final String xml, final String tag) {
        // Both arguments are rejected before any parsing starts, so a null never reaches the pull
        // parser.
        if(xml == null || tag == null)
            throw new IllegalArgumentException("A tag and/or an XML cannot be null.");

        return processXMLFile(xml, Collections.singleton(tag));
    }

    /**
     * Takes a XML data object in the form of a string and a Set of tags to look for.
     *
     * Searches through all xml elements for the tags and stores the tag text value with the path
     * as key. I.e. root/Tag2/TAG3 = 123
     *
     * If the map already holds the same path, the next index found among the keys with that
     * prefix is appended to the path.
     *
     * @param xml A string containing xml data.
     * @param tagSet The Set of tags to look for in the xml
     * @return A map which basically converts the xml file into a map
     */
    public static Map<String, String> getMultipleXMLTagValues(final String xml, final Set<String> tagSet) {
        if(xml == null || tagSet == null)
            throw new IllegalArgumentException("A tag and/or an XML cannot be null.");
        return processXMLFile(xml, tagSet);
    }

    /**
     * Takes a string containing a xml and a set of tags to look for and walks through the xml
     * with a pull parser, collecting the text values of the requested tags by their path.
     *
     * @param xml The xml to search through for a certain set of tags
     * @param tagSet The set of tags to look for
     * @return Returns a map to the delegated caller
     */
    private static Map<String, String> processXMLFile(final String xml, final Set<String> tagSet) {
        // Element names are kept in document order and joined with "/" to form the key. A name is
        // added on its start tag and removed on its end tag. Because the set holds each name once,
        // a nested element that reuses an ancestor's name removes that name instead of adding it.
        Set<String> pathSet = new LinkedHashSet<>();
        TreeMap<String,String> valuePathMap = new TreeMap<>();
        try {
            final int START_TAG = XmlPullParser.START_TAG;
            final int END_TAG = XmlPullParser.END_TAG;
            final int TEXT = XmlPullParser.TEXT;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader ( xml ) );
            int eventType = xpp.getEventType();
            // Only the first TEXT event after a requested start tag is read. The flag is cleared
            // afterwards even when that text is blank.
            boolean insideTag = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if( eventType == START_TAG || eventType == END_TAG) {
                    if (!pathSet.contains(xpp.getName())) {
                        pathSet.add(xpp.getName());
                    } else {
                        pathSet.remove(xpp.getName());
                    }
                }
                if(eventType  == START_TAG && tagSet.contains(xpp.getName())) {
                    // Re-adds the requested name so it is in the path when its text is read, even
                    // if the toggle above just removed it.
                    pathSet.add(xpp.getName());
                    insideTag = true;
                } else if(eventType == TEXT && insideTag) {
                    // Text made only of spaces, tabs, CR and LF is skipped. The stored value has
                    // them removed, e.g. " 1 2\n" is stored as "12".
                    if (!xpp.getText().replaceAll("[\n\r\t ]","").isEmpty()) {
                        String checkEntry = SetToDataTypeConversion.stringBuilderSet(pathSet, "/").toString();
                        if (valuePathMap.containsKey(checkEntry)) {
                            // Appends an index to make a repeated path unique. With "root/A"
                            // already stored, the index is 0+1 and the new key is "root/A1". With
                            // "root/A" and "root/A1" stored, the index is 1+1 and the new key is
                            // "root/A2".
                            valuePathMap.put(SetToDataTypeConversion.stringBuilderSet(pathSet, "/")
                                            .append(getMaxValueStringSet(getByPrefix(valuePathMap, checkEntry).
                                                                    keySet(), true)).
                                            toString(),
                                    xpp.getText().replaceAll("[\n\r\t ]", ""));
                        } else {
                            valuePathMap.put(SetToDataTypeConversion.stringBuilderSet(pathSet, "/").toString(),
                                    xpp.getText().replaceAll("[\n\r\t ]", ""));
                        }
                    }
                    insideTag = false;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse error the entries collected so far are still returned.
            e.printStackTrace();
        }
        return valuePathMap;
    }

    /**
     * Takes a backing map and a prefix and returns only those entries in the map where the key/path
     * start with that prefix.
     *
     * @param backingMap The map to deduct entries from.
     * @param prefix The prefix to use
     * @return Returns a map only containing the searched values
     */
    private static SortedMap<String,String> getByPrefix(NavigableMap<String, String> backingMap,
                                                        String prefix) {
        return backingMap.subMap(prefix, prefix + Character.MAX_VALUE);
    }

    /**
     * Takes a set of strings and reads the number each one ends with. It keeps the highest number
     * found; a string that does not end with a digit counts as 0.
     *
     * @param valueSet A set that contains strings that most likely end with numbers
     * @param hasNext  Flag to add 1 to the max number found
     * @return Returns the maximum number found at the end of the strings
     */
    private static int getMaxValueStringSet (Set<String> valueSet, boolean hasNext) {
        // All the digits a key ends with count, so "A12" contributes 12, and a key not ending in a
        // digit contributes 0. An empty set returns Integer.MIN_VALUE, or MIN_VALUE + 1 when
        // hasNext is set.
        int i = Integer.MIN_VALUE;

        for (String s : valueSet) {
            String end = s.substring(s.replaceAll("\\d+$", "").length());
            int l = end.isEmpty() ? 0 : Integer.parseInt(end);
            i = (i <= l) ? l : i;
        }
        if(hasNext)
            i++;
        return i;
    }

}
