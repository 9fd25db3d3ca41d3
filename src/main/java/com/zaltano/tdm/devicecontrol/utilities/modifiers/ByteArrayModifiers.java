/*
 * The String overload keeps only the marker's first character and passes it on; an empty marker
 * string throws from charAt.
 */
package com.zaltano.tdm.devicecontrol.utilities.modifiers;

import java.util.Arrays;

// Cuts byte arrays off at the first occurrence of a marker character.
public final class ByteArrayModifiers {
    private ByteArrayModifiers() {}

    public static byte[] singleCharacterLeftSliceByteArray(byte[] byteArray, String leftMostCharacter) {
        return singleCharacterLeftSliceByteArray(byteArray, leftMostCharacter.charAt(0));
    }

    public static byte[] singleCharacterLeftSliceByteArray(byte[] byteArray, char leftMostCharacter) {
        // The marker is compared as the char's low eight bits. For bytes a, b, ';', c the result
        // is a copy holding a and b. A marker in first place gives an empty array, and no marker
        // returns the input array itself.
        byte target = (byte)leftMostCharacter;
        int passThrough = 0;
        for (byte byteCharacter : byteArray) {
            if (Byte.valueOf(byteCharacter).equals(target)) {
                return Arrays.copyOfRange(byteArray, 0, passThrough);
            }
            passThrough++;
        }
        return byteArray;
    }
}
