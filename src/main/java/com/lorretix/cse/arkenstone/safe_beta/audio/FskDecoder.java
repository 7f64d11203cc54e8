/*
 * Turns recorded 16-bit samples into bits by tone detection, and also offers a peak-bin finder and
 * an in-place FFT. viterbiDecode cuts the recording into n-sample blocks, runs fft on each, and
 * finds the strongest bin among eight tone windows and a pilot window. It maps that bin's
 * frequency to three bits, then may override the choice with the tone whose magnitude rose most
 * since the previous block. A pilot in the first block shifts the read window instead. After all
 * passes the collected bit string is written to the audio log and handed to CrcDecoder, and the
 * number of window shifts is returned.
 */
package com.lorretix.cse.arkenstone.safe_beta.audio;

import android.os.Build;
import android.util.Log;

import com.lorretix.cse.arkenstone.safe_beta.prefs.PrefUtils;
import com.lorretix.cse.arkenstone.safe_beta.statemachine.QuizStateMachine;

import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONObject;

public class FskDecoder {
    /**
     * Grows by recordedLength + 8 characters per pass, so after upperLimit passes it holds
     * upperLimit * (recordedLength + 8) characters. Nothing in this class resets it.
     */
    String bits = "";

    /**
     * Reads upperLimit passes of recordedLength - 1 blocks of n samples each. response must hold
     * every sample those passes index, plus any window shifts. Returns how many times the window
     * was shifted on seeing the pilot.
     */
    public int viterbiDecode(short[] response, int upperLimit, int recordedLength, int n, int m, String sr) {
        int w0, w1, w2, w3, w4, w5, w6, w7;
        int pilotToneIndex;
        int offsetSkip;
        // Each w value is a bin index, and bin b is b * 44100 / n Hz. With n = 2048, w0 = 766
        // gives about 16494 Hz, and the pilot 836 gives about 18002 Hz. The else bins are exactly
        // twice these, so they land on the same frequencies when n is 4096.
        if (n == 2048) {
            w0 = 766;
            w1 = 801;
            w2 = 824;
            w3 = 859;
            w4 = 848;
            w5 = 755;
            w6 = 813;
            w7 = 790;
            pilotToneIndex = 836;
            // How far, in samples, the whole read window moves each time the pilot is seen in the
            // first block.
            offsetSkip = 300;
        } else {
            w0 = 1532;
            w1 = 1602;
            w2 = 1649;
            w3 = 1718;
            w4 = 1695;
            w5 = 1509;
            w6 = 1626;
            w7 = 1580;
            pilotToneIndex = 1672;
            offsetSkip = 2560;
        }

        double[] real = new double[n];
        double[] imag = new double[n];

        double[] xi = new double[n / 2];
        double[] pm = new double[n / 2];
        double max;
        int indent;
        indent = 0;
        int counter = 0;
        int offset = 0;
        int receiverRate = 44100;
        // One block is read per symbol, and each symbol yields three bits, hence fb's size.
        int symbolCount = recordedLength - 1;
        int lastChunkIndex, resyncs = 0;
        double lastReadingx0, lastReadingx1, lastReadingx2, lastReadingx3,
                lastReadingx4, lastReadingx5, lastReadingx6, lastReadingx7, a, br;
        lastReadingx0 = 0;
        lastReadingx1 = 0;
        lastReadingx2 = 0;
        lastReadingx3 = 0;
        lastReadingx4 = 0;
        lastReadingx5 = 0;
        lastReadingx6 = 0;
        lastReadingx7 = 0;
        // The copy into bits reads recordedLength + 8 entries from an array of 3 * (recordedLength
        // - 1). recordedLength therefore has to be at least 6 for the copy to stay in range.
        int[] fb = new int[symbolCount * 3];

        while (counter < upperLimit) {
            // each pass starts four blocks further into the recording
            offset = counter * 4 * n;
            int i1 = 0;
            while (i1 < symbolCount && i1 * 3 < fb.length) {
                lastChunkIndex = i1;
                // send chunk of input
                for (int j = 0; j < n; j++) {
                    // Sample index = block * n + window shift + pass offset. Example: n = 2048,
                    // pass 1 (offset 8192), indent 300 and block 2 start at sample 12588.
                    real[j] = (response[lastChunkIndex * n + j + indent + offset]);
                    imag[j] = 0;
                }

                // apply fft to the data
                fft(real, imag);

                // After the FFT, real[0] is the sum of the block's samples. A tone bin only wins
                // by beating that value. If none does, max1 stays 0, and the frequency 0 falls to
                // the final else and gives 000.
                double max0 = real[0];
                double max1 = 0;
                // Each window spans nine bins, w - 4 through w + 4. pm is filled only inside these
                // windows, so the pm[w] reads further down always see this block's values.
                for (int i = w0 - 4; i < w0 + 5; i++) {
                    xi[i] = i * receiverRate / n;
                    pm[i] = Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
                    if (max0 < pm[i]) {
                        max0 = pm[i];
                        max1 = i;
                    }
                }
                /* w1. */
                for (int i = w1 - 4; i < w1 + 5; i++) {
                    xi[i] = i * receiverRate / n;
                    pm[i] = Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
                    if (max0 < pm[i]) {
                        max0 = pm[i];
                        max1 = i;
                    }
                }
                /* w2. */
                for (int i = w2 - 4; i < w2 + 5; i++) {
                    xi[i] = i * receiverRate / n;
                    pm[i] = Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
                    if (max0 < pm[i]) {
                        max0 = pm[i];
                        max1 = i;
                    }
                }
                /* w3. */
                for (int i = w3 - 4; i < w3 + 5; i++) {
                    xi[i] = i * receiverRate / n;
                    pm[i] = Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
                    if (max0 < pm[i]) {
                        max0 = pm[i];
                        max1 = i;
                    }
                }
                /* w4. */
                for (int i = w4 - 4; i < w4 + 5; i++) {
                    xi[i] = i * receiverRate / n;
                    pm[i] = Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
                    if (max0 < pm[i]) {
                        max0 = pm[i];
                        max1 = i;
                    }
                }
                /* w5. */
                for (int i = w5 - 4; i < w5 + 5; i++) {
                    xi[i] = i * receiverRate / n;
                    pm[i] = Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
                    if (max0 < pm[i]) {
                        max0 = pm[i];
                        max1 = i;
                    }
                }
                /* w6. */
                for (int i = w6 - 4; i < w6 + 5; i++) {
                    xi[i] = i * receiverRate / n;
                    pm[i] = Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
                    if (max0 < pm[i]) {
                        max0 = pm[i];
                        max1 = i;
                    }
                }
                /* w7. */
                for (int i = w7 - 4; i < w7 + 5; i++) {
                    xi[i] = i * receiverRate / n;
                    pm[i] = Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
                    if (max0 < pm[i]) {
                        max0 = pm[i];
                        max1 = i;
                    }
                }
                // pilot tone
                for (int i = pilotToneIndex - 1; i < pilotToneIndex + 2; i++) {
                    xi[i] = i * receiverRate / n;
                    pm[i] = Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
                    if (max0 < pm[i]) {
                        max0 = pm[i];
                        max1 = i;
                    }
                }

                // Converts the winning bin to Hz. Example: bin 801 at n = 2048 gives 801 * 44100 /
                // 2048 ≈ 17248 Hz, which falls in the 17150–17350 range and decodes to 001.
                max = max1 * receiverRate / n;

                // A pilot seen in the first block means the data has not started: while every
                // later pass still fits in the recording, the window moves by offsetSkip samples
                // and block 0 is read again.
                if (i1 == 0 && (17950 < max && max < 18050)
                        && indent + offsetSkip + ((upperLimit - 1) * 4 + symbolCount) * n <= response.length) {
                    // This branch writes nothing to fb and leaves the last readings as they are.
                    // After the increment at the end of the loop, i1 is back at 0.
                    indent = indent + offsetSkip;
                    i1--;
                    resyncs++;
                } else {
                    // The variable is reused here as the offset of this block's three bits in fb.
                    lastChunkIndex = i1 * 3;
                    // Each range holds the frequency of one tone at n = 2048, and tone wK decodes
                    // to K in three bits, MSB first. w5 (755, about 16258 Hz) gives 101, and w7
                    // (790, about 17011 Hz) gives 111. The rise check below uses the same
                    // tone-to-bits pairing.
                    if (16400 < max && max < 16600) {
                        fb[lastChunkIndex] = 0;
                        fb[lastChunkIndex + 1] = 0;
                        fb[lastChunkIndex + 2] = 0;
                    } else if (17150 < max && max < 17350) {
                        fb[lastChunkIndex] = 0;
                        fb[lastChunkIndex + 1] = 0;
                        fb[lastChunkIndex + 2] = 1;
                    } else if (17650 < max && max < 17850) {
                        fb[lastChunkIndex] = 0;
                        fb[lastChunkIndex + 1] = 1;
                        fb[lastChunkIndex + 2] = 0;
                    } else if (18400 < max && max < 18600) {
                        fb[lastChunkIndex] = 0;
                        fb[lastChunkIndex + 1] = 1;
                        fb[lastChunkIndex + 2] = 1;
                    } else if (18150 < max && max < 18350) {
                        fb[lastChunkIndex] = 1;
                        fb[lastChunkIndex + 1] = 0;
                        fb[lastChunkIndex + 2] = 0;
                    } else if (16150 < max && max < 16350) {
                        fb[lastChunkIndex] = 1;
                        fb[lastChunkIndex + 1] = 0;
                        fb[lastChunkIndex + 2] = 1;
                    } else if (17400 < max && max < 17600) {
                        fb[lastChunkIndex] = 1;
                        fb[lastChunkIndex + 1] = 1;
                        fb[lastChunkIndex + 2] = 0;

                    } else if (16900 < max && max < 17100) {
                        fb[lastChunkIndex] = 1;
                        fb[lastChunkIndex + 1] = 1;
                        fb[lastChunkIndex + 2] = 1;
                    } else {
                        fb[lastChunkIndex] = 0;
                        fb[lastChunkIndex + 1] = 0;
                        fb[lastChunkIndex + 2] = 0;
                    }
                    int fb1 = fb[lastChunkIndex];
                    int fb2 = fb[lastChunkIndex + 1];
                    int fb3 = fb[lastChunkIndex + 2];
                    // prefer the tone whose magnitude rose most since the previous symbol
                    br = 0;
                    a = 0;
                    if (pm[w0] - lastReadingx0 > br) {
                        br = pm[w0] - lastReadingx0;
                        a = Math.abs(pm[w0] - max0);
                        fb1 = 0;
                        fb2 = 0;
                        fb3 = 0;
                    }
                    if (pm[w1] - lastReadingx1 > br) {
                        br = pm[w1] - lastReadingx1;
                        a = Math.abs(pm[w1] - max0);
                        fb1 = 0;
                        fb2 = 0;
                        fb3 = 1;
                    }
                    if (pm[w2] - lastReadingx2 > br) {
                        br = pm[w2] - lastReadingx2;
                        a = Math.abs(pm[w2] - max0);
                        fb1 = 0;
                        fb2 = 1;
                        fb3 = 0;
                    }
                    if (pm[w3] - lastReadingx3 > br) {
                        br = pm[w3] - lastReadingx3;
                        a = Math.abs(pm[w3] - max0);
                        fb1 = 0;
                        fb2 = 1;
                        fb3 = 1;
                    }

                    if (pm[w4] - lastReadingx4 > br) {
                        br = pm[w4] - lastReadingx4;
                        a = Math.abs(pm[w4] - max0);
                        fb1 = 1;
                        fb2 = 0;
                        fb3 = 0;
                    }
                    if (pm[w5] - lastReadingx5 > br) {
                        br = pm[w5] - lastReadingx5;
                        a = Math.abs(pm[w5] - max0);
                        fb1 = 1;
                        fb2 = 0;
                        fb3 = 1;
                    }
                    if (pm[w6] - lastReadingx6 > br) {
                        br = pm[w6] - lastReadingx6;
                        a = Math.abs(pm[w6] - max0);
                        fb1 = 1;
                        fb2 = 1;
                        fb3 = 0;
                    }
                    if (pm[w7] - lastReadingx7 > br) {
                        br = pm[w7] - lastReadingx7;
                        a = Math.abs(pm[w7] - max0);
                        fb1 = 1;
                        fb2 = 1;
                        fb3 = 1;
                    }
                    // The rise choice replaces the peak choice only when its rise br is larger
                    // than a, the gap between that tone's magnitude and the peak. Example: peak
                    // 1000 at w2, and w5 rose from 100 to 900, so br = 800 and a = 100, and 101
                    // replaces 010. br starts at 0, so only positive rises count. With no rise, a
                    // and br stay 0 and the peak choice stands.
                    if (a < br) {
                        fb[lastChunkIndex] = fb1;
                        fb[lastChunkIndex + 1] = fb2;
                        fb[lastChunkIndex + 2] = fb3;
                    }
                    // These are declared outside the pass loop, so the first block of a pass
                    // compares against the last block of the previous pass.
                    lastReadingx0 = pm[w0];
                    lastReadingx1 = pm[w1];
                    lastReadingx2 = pm[w2];
                    lastReadingx3 = pm[w3];
                    lastReadingx4 = pm[w4];
                    lastReadingx5 = pm[w5];
                    lastReadingx6 = pm[w6];
                    lastReadingx7 = pm[w7];
                }
                i1 = i1 + 1;
            }
            counter++;

            // Copies only the first recordedLength + 8 of the 3 * (recordedLength - 1) bits
            // decoded in this pass. Each pass's copy is appended after the previous ones.
            int bitCount = recordedLength + 8;

            for (int i = 0; i < bitCount; i++) bits += fb[i];
            Log.d("audiodatabits", bits);
            Log.d("audiodatabitslen", bits.length() + "");
        }

        // Any exception while building or storing the log entry is caught and dropped, so the CRC
        // check below still runs.
        JSONObject temp = new JSONObject();
        try {
            JSONObject tempData = new JSONObject();
            tempData.put("message", "Viterbi" + "_" + bits);
            tempData.put("device_model", Build.MODEL);
            tempData.put("type", "receiver");
            temp.put("data", tempData);
            Date dt = new Date();
            temp.put("timestamp", new Timestamp(dt.getTime()));
            temp.put("course", QuizStateMachine.sessionName);
            temp.put("quiz_uuid", QuizStateMachine.sessionStatus);

            PrefUtils.appendToList("audio_log", temp.toString());
        } catch (Exception e) {
        }

        QuizStateMachine.submitAudioLog();

        // The CRC check runs once over the bits of all passes joined together, not pass by pass.
        CrcDecoder u = new CrcDecoder();
        u.decode(bits, sr);
        return resyncs;
    }

    /**
     * Returns the index of the strongest FFT bin from start up to n/2, not a value in Hz. It
     * returns 0 when no bin there beats real[0]. Only the first n samples of response are read.
     */
    public double dominantFrequency(short[] response, int n) {

        double[] real = new double[n];
        double[] imag = new double[n];

        double[] xi = new double[n / 2];
        double[] pm = new double[n / 2];
        double max = 0;
        int i;
        int receiverRate = 44100;
        int start;
        // Bins below start are never considered. Example: n = 2048 starts at bin 760, about 16365
        // Hz. A size not listed here starts at bin 400.
        if (n == 16384)
            start = 5500;
        else if (n == 8192)
            start = 3000;
        else if (n == 4096)
            start = 1600;
        else if (n == 2048)
            start = 760;
        else
            start = 400;

        for (int j = 0; j < n; j++) {
            real[j] = (response[j]);
            imag[j] = 0;
        }

        // apply fft to the data
        fft(real, imag);

        double max0 = real[0];
        double max1 = 0;


        for (i = start; i < n / 2; i++) {
            xi[i] = i * receiverRate / n;
            pm[i] = Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
            if (max0 < pm[i]) {
                max0 = pm[i];
                max1 = i;
            }
        }


        max = max1;
        return max;
    }


    /**
     * In-place iterative radix-2 forward DFT with no scaling. The input is bit-reversal permuted,
     * then butterflies are combined in stages of size 2, 4, up to N. Both arrays hold the complex
     * input and receive the output.
     */
    public void fft(double[] real, double[] imag) {

        if (real.length != imag.length) {
            throw new IllegalArgumentException("Mismatched lengths");
        }

        int arrayLen, levels, indexOutput;
        int sw, rIndex, lIndex, pIndex, sIndex, pub, pui;
        double eArg;
        double[] cosTable, sinTable;
        double tpR, tpI;
        arrayLen = real.length;
        // The floor of log2 of the length. The power-of-two check rejects any other size. A length
        // of 0 gives levels -1 and 1 << -1 = Integer.MIN_VALUE, so it is rejected too, while a
        // length of 1 passes and is left unchanged.
        levels = 31 - Integer.numberOfLeadingZeros(arrayLen);
        if (1 << levels != arrayLen) {
            throw new IllegalArgumentException("Length is not a power of 2");
        }
        // twiddle factor tables
        sw = arrayLen / 2;
        // One entry per angle 2πk/N for k below N/2, which covers every twiddle the stages need,
        // since stage strides only pick indices under N/2.
        cosTable = new double[sw];
        sinTable = new double[sw];

        for (rIndex = 0; rIndex < sw; rIndex++) {
            eArg = 2 * rIndex * Math.PI / arrayLen;

            cosTable[rIndex] = Math.cos(eArg);
            sinTable[rIndex] = Math.sin(eArg);
        }
        // to reverse binary bits
        for (indexOutput = 0; indexOutput < arrayLen; indexOutput++) {
            // Reverses the low levels bits of the index. Example: N = 8 (levels 3), index 1 = 001
            // maps to 100 = 4.
            rIndex = Integer.reverse(indexOutput) >>> 32 - levels;
            // Swapping only when the reversed index is larger moves each pair once. Without the
            // guard, the second visit would swap the pair back.
            if (rIndex > indexOutput) {
                tpR = real[indexOutput];
                real[indexOutput] = real[rIndex];
                real[rIndex] = tpR;

                tpI = imag[indexOutput];
                imag[indexOutput] = imag[rIndex];
                imag[rIndex] = tpI;
            }
        }

        for (sIndex = 2; sIndex <= arrayLen; sIndex += sIndex) {
            sw = sIndex / 2;
            // The stride into the shared twiddle tables. A stage of size sIndex uses every (N /
            // sIndex)-th entry, so the full-size stage reads every entry.
            pIndex = arrayLen / sIndex;

            for (pub = 0; pub < arrayLen; pub += sIndex) {

                pui = 0;
                for (rIndex = pub; rIndex < pub + sw; rIndex++) {
                    lIndex = rIndex + sw;
                    // Multiplies the odd element by cos − i·sin, that is e^(−iθ), which makes this
                    // a forward transform.
                    tpR = real[lIndex] * cosTable[pui] + imag[lIndex] * sinTable[pui];
                    tpI = -real[lIndex] * sinTable[pui] + imag[lIndex] * cosTable[pui];
                    real[lIndex] = real[rIndex] - tpR;
                    imag[lIndex] = imag[rIndex] - tpI;
                    real[rIndex] += tpR;
                    imag[rIndex] += tpI;

                    pui += pIndex;
                }
            }
            // Leaving at the last stage keeps sIndex += sIndex from overflowing to a negative
            // value when N is 2^30. A negative value would pass the loop test again.
            if (sIndex == arrayLen)
                break;

        }
    }
}
