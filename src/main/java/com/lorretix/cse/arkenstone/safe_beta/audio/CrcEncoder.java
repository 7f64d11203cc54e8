/*
 * Appends an 8-bit CRC to a bit array, using generator 100000111 (x^8 + x^2 + x + 1). The message
 * is padded with 8 zeros and divided modulo 2 in a boolean copy. The output is the original
 * entries followed by the 8 remainder bits, which CrcDecoder.decode then divides to a zero
 * remainder.
 */
package com.lorretix.cse.arkenstone.safe_beta.audio;

import android.util.Log;

public class CrcEncoder {

    /**
     * Example: {1} is padded to 100000000, and one XOR with 100000111 leaves 000000111. The result
     * is {1,0,0,0,0,0,1,1,1}. Entries other than 1 count as 0 in the division. An empty message
     * gives eight zeros.
     */
    public static int[] encode(int[] message) {

        int n = message.length + 8;
        boolean[] newmessage = new boolean[n];
        boolean[] p = {true, false, false, false, false, false, true, true, true};
        boolean[] tempmessage = new boolean[9];
        for (int i = 0; i < message.length; i++) {
            if (message[i] == 1) newmessage[i] = true;
            else newmessage[i] = false;
        }
        for (int i = message.length; i < n; i++) newmessage[i] = false;

        for (int i = 0; i < message.length; i++) {
            // i can reach message.length here without leaving the padded array, because that array
            // is 8 longer. The break below then skips the zero padding.
            while (!newmessage[i] && i < message.length) {
                i++;
            }
            if (i >= message.length) break;
            boolean[] temp = new boolean[9];
            for (int k = 0, j = i; k <= 8; k++) {
                temp[k] = newmessage[j++];
            }
            for (int k = 0; k < 9; k++) {
                tempmessage[k] = temp[k] ^ p[k];
            }
            int k = 0;
            for (int j = i; j <= i + 8; j++) {
                newmessage[j] = tempmessage[k++];
            }
        }
        int[] genmess = new int[message.length + 8];
        // Copies the caller's values unchanged, so only the last 8 entries come from the division.
        for (int i = 0; i < message.length; i++) genmess[i] = message[i];
        for (int i = message.length; i < n; i++) {
            if (newmessage[i]) genmess[i] = 1;
            else genmess[i] = 0;
        }
        Log.d("audiogenlen", "" + genmess.length);
        return genmess;
    }
}
