/*
 * Exposes the library version as separate numeric parts and as one string that getVersion returns.
 */
package org.snmp4j.version;

public class VersionInfo {

    public static final int MAJOR = 3;
    public static final int MINOR = 12;
    public static final int UPDATE = 2;
    public static final String PATCH = "";

    public static final String VERSION = "3.12.2";

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Private constructor, so the class is never instantiated.
     */
    private VersionInfo() { }

}
