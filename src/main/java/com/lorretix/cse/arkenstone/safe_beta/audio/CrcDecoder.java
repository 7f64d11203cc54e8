/*
 * Checks a received bit string with CRC-8 over the generator 100000111 (x^8 + x^2 + x + 1), the
 * same generator CrcEncoder uses. decode() does modulo-2 long division in place on a boolean copy
 * of the bits. It then tests the last 8 positions, which hold the remainder, and passes either the
 * data bits or an empty string to a ResultNotifier.
 */
package com.lorretix.cse.arkenstone.safe_beta.audio;

import android.util.Log;

public class CrcDecoder {
    /**
     * Scratch result of xorInto, shared across calls. decode copies it back into the working bits
     * right after each XOR.
     */
    boolean[] syndrome = new boolean[9];
    private ResultNotifier helper = new ResultNotifier();

    CrcDecoder() {
    }

    void xorInto(boolean[] a, boolean[] b) {
        for (int i = 0; i < 9; i++) {
            syndrome[i] = a[i] ^ b[i];
        }
    }

    /**
     * Any character other than '1' counts as a 0 bit. A string built by CrcEncoder.encode divides
     * evenly, so decode publishes its first n1 - 8 characters. Any nonzero remainder publishes ""
     * instead. With 8 or fewer bits, no division step runs and the result is always "".
     */
    public void decode(String bits, String errorCode) {
        int n1 = bits.length();
        boolean x[] = {true, false, false, false, false, false, true, true, true};
        boolean[] y = new boolean[n1];
        String result = "";
        int j = 0;
        for (int i = 0; i < n1; i++) {
            if (bits.charAt(i) == '1') y[j] = true;
            else y[j] = false;
            j++;
        }

        // Each step skips to the next 1 bit and XORs the 9-bit generator onto it. The loop stops
        // once a full 9-bit window would pass the end, so only the last 8 bits can stay nonzero.
        for (int i = 0; i < n1 - 8; i++) {
            while (!y[i] && i < n1 - 8) {
                i++;
            }
            if (i >= n1 - 8) break;
            boolean[] temp = new boolean[9];
            int k = 0;
            for (j = i; j < i + 9; j++) {
                temp[k++] = y[j];
            }
            xorInto(temp, x);
            k = 0;
            for (j = i; j < i + 9; j++) {
                y[j] = syndrome[k++];
            }
        }

        // Math.max keeps the start index from going negative when the input is shorter than 8
        // bits. The OR is true if any remainder bit is still set.
        boolean p = false;
        for (int i = Math.max(0, n1 - 8); i < n1; i++) {
            p = p | y[i];
        }
        Log.d("audiorem", p + "");
        if (!p) {
            for (int i = 0; i < n1 - 8; i++) result += bits.charAt(i);
        }
        helper.publish(result);
        Log.d("RECEPTION TRACE:", result);
    }
}
