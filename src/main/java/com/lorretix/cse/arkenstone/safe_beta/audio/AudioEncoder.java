/*
 * Turns a digit string into one burst of 16-bit mono PCM at 16 kHz and above, then plays it
 * through an AudioTrack. encodeAndPlay maps up to 40 characters to digit values and passes them to
 * CrcEncoder.encode. It then fills outputBuffer with three back-to-back regions: a 16 kHz preamble
 * keyed on and off by frameBits, a 4096-sample 18 kHz header, and one 2048-sample tone per group
 * of three code bits. The track and buffers are built once in the constructor and reused by every
 * call, and stop pauses the track and drops unplayed samples.
 */
package com.lorretix.cse.arkenstone.safe_beta.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.Random;

public class AudioEncoder {

    final AudioTrack track;
    final int sampleRate = 44100;
    boolean stopped;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    String message;
    short[] outputBuffer;
    short[] toneBuffer;
    int symbolLength;
    int[] bits;
    int[] frameBits;
    double sampleRateHz;
    int toneLength;
    int repeatCount;

    String[] symbols;

    final Random random = new Random();
    int currentFrequency;
    double currentAmplitude;
    int amplitude;
    int preambleLength;

    public AudioEncoder(){
        preambleLength = 2048;
        // Preamble on/off pattern; AudioReceiver builds its correlation template from the same
        // eleven values.
        bits = new int[] {1, 1, 1, 0, 0, 0, 1, 0, 0, 1, 0};
        sampleRateHz = 44100.0;
        amplitude = 32000;
        currentAmplitude = amplitude;
        // Samples per data tone.
        toneLength = 2048;
        toneBuffer = new short[toneLength];
        // Samples per preamble bit.
        symbolLength = (int) 44100.0 / (bits.length * 3 * 4);
        frameBits = new int[bits.length];


        // The output buffer holds the preamble, the 18 kHz header and the data tones.
        repeatCount = (int)Math.ceil(16.0);
        track =
                new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        (int) (symbolLength * frameBits.length + 2 * 2048 + toneLength * repeatCount) * 2,
                        AudioTrack.MODE_STREAM);

        outputBuffer = new short[(int) (symbolLength * frameBits.length + 2 * 2048 + toneLength * repeatCount)];
        stopped = false;



        // Entry i is i written as a five-digit binary string, for i from 0 to 26.
        symbols = new String[27];
                        symbols[0] = "00000";
                        symbols[1] = "00001";
                        symbols[2] = "00010";
                        symbols[3] = "00011";
                        symbols[4] = "00100";
                        symbols[5] = "00101";
                        symbols[6] = "00110";
                        symbols[7] = "00111";
                        symbols[8] = "01000";
                        symbols[9] = "01001";
                        symbols[10] = "01010";
                        symbols[11] = "01011";
                        symbols[12] = "01100";
                        symbols[13] = "01101";
                        symbols[14] = "01110";
                        symbols[15] = "01111";
                        symbols[16] = "10000";
                        symbols[17] = "10001";
                        symbols[18] = "10010";
                        symbols[19] = "10011";
                        symbols[20] = "10100";
                        symbols[21] = "10101";
                        symbols[22] = "10110";
                        symbols[23] = "10111";
                        symbols[24] = "11000";
                        symbols[25] = "11001";
                        symbols[26] = "11010";
    }


    public void encodeAndPlay(String message) {

        this.message = message;

        stopped = false;
        // Restores the keying pattern before each burst, so every call sends the same preamble.
        System.arraycopy(bits, 0, frameBits, 0, bits.length);

        if (stopped) return;
        // The encoder receives 40 values on every call; positions past the message stay 0.
        int size = 40;
        int[] m = new int[size];
        // An empty message is replaced with a default.
        if ("".equals(this.message)){
            this.message = "####";
            message = this.message;
        }

        Log.d("audiocheck", message);
        Log.d("audiochecklen", ""+message.length());
        // For example, "12" gives m = {1, 2, 0, 0, …} with 38 trailing zeros.
        for (int i = 0; i < message.length() && i < size; i++) {
            // Each character becomes a digit value; characters past 40 are ignored, and fewer
            // leaves zeros.
            m[i] = message.charAt(i) - '0';
        }

        String outputstring = "";
        for(int i=0;i<m.length;i++){
            outputstring += m[i];
        }

        // The code length decides how many tones follow: full groups of three are handled in the
        // loop, and one or two leftover bits after it.
        int[] generatedcode = CrcEncoder.encode(m);
        Log.d("audiocheckgen", Arrays.toString(generatedcode));
        Log.d("audiocheckgenlen", ""+generatedcode.length);

        // Preamble: 16 kHz tone keyed on and off by the frame bits.
        for ( int i=0; i < frameBits.length; i++) {

            double frequency = 16000.0f;

            if (frameBits[i] == 0)
                currentAmplitude = 0;
            else
                currentAmplitude = amplitude;
            for (int j = 0; j < symbolLength; j++) {
                // The angle restarts at j = 0 for each bit, so every keyed bit begins at zero
                // phase, and a 0 bit writes 334 zero samples.
                double angle = (j / sampleRateHz) * frequency * 2.0 * Math.PI;
                outputBuffer[(i * symbolLength) + j] = (short) (currentAmplitude * (Math.sin(angle)));
            }
        }


        // 18 kHz header
        currentAmplitude = amplitude;
        // The header fills samples 3674 to 7769, directly after the 11 preamble bits; the receiver
        // checks that its dominant frequency scales to between 17995 and 18010 Hz.
        for (int j = 0; j < 2 * preambleLength; j++) {
            double angle = (j / sampleRateHz) * 18000.0 * 2.0 * Math.PI;

            outputBuffer[(frameBits.length * symbolLength) + j] = (short) (currentAmplitude * (Math.sin(angle)));
        }
        // counter is the offset inside the data region starting at sample 7770 and grows by 2048
        // per tone; k lives outside the loop so the leftover checks can see where the groups
        // stopped.
        int counter = 0;
        int k = 0;


        // Each group of three code bits selects one tone frequency.
        for (k=0; k < generatedcode.length-2;k=k+3) {




            // Each of the eight three-bit patterns picks its own frequency between 16250 and 18497
            // Hz; the final else covers 111.
            if (generatedcode[k] == 0 && generatedcode[k + 1] == 0 && generatedcode[k + 2] == 0) {
                currentFrequency = 16494;
            }
            else if (generatedcode[k] == 0 && generatedcode[k + 1] == 0 && generatedcode[k + 2] == 1) {
                currentFrequency = 17250;
            }
            else if (generatedcode[k] == 0 && generatedcode[k + 1] == 1 && generatedcode[k + 2] == 0) {
                currentFrequency = 17750;
            }
            else if (generatedcode[k] == 0 && generatedcode[k + 1] == 1 && generatedcode[k + 2] == 1) {
                currentFrequency = 18497;
            }
            else if (generatedcode[k] == 1 && generatedcode[k + 1] == 0 && generatedcode[k + 2] == 0) {
                currentFrequency = 18250;
            }
            else if (generatedcode[k] == 1 && generatedcode[k + 1] == 0 && generatedcode[k + 2] == 1) {
                currentFrequency = 16250;
            }
            else if (generatedcode[k] == 1 && generatedcode[k + 1] == 1 && generatedcode[k + 2] == 0) {
                currentFrequency = 17506;
            }
            else {
                currentFrequency = 17011;
            }

            for (int j = 0; j < toneLength; j++) {
                // Tones use currentAmplitude, still at full amplitude from the header, and each
                // tone restarts at zero phase.
                double angle = (j / sampleRateHz) * currentFrequency * 2.0 * Math.PI;
                toneBuffer[j] = (short) (currentAmplitude * (Math.sin(angle)));
                outputBuffer[(frameBits.length * symbolLength) + 2 * (preambleLength) + counter] = toneBuffer[j];
                counter = counter+1;
            }

        }
        // A single leftover bit reuses the tone for 000 when it is 0 and the tone for 110 when it
        // is 1.
        if(k+1 == generatedcode.length){
            if(generatedcode[k] == 0){
                currentFrequency = 16494;
            }
            else{
                currentFrequency = 17506;
            }
            for (int j = 0; j < toneLength; j++) {
                double angle = (j / sampleRateHz) * currentFrequency * 2.0 * Math.PI;
                toneBuffer[j] = (short) (currentAmplitude * (Math.sin(angle)));
                outputBuffer[(frameBits.length * symbolLength) + 2 * (preambleLength) + counter] = toneBuffer[j];
                counter = counter+1;
            }
        }

        // Two leftover bits are sent as if a third 0 bit followed: 00, 01, 10 and 11 reuse the
        // tones for 000, 010, 100 and 110.
        if(k+2 == generatedcode.length){
            if(generatedcode[k] == 0 && generatedcode[k+1] == 0){
                currentFrequency =  16494;
            }
            else if(generatedcode[k] == 0 && generatedcode[k+1] == 1){
                currentFrequency = 17750;
            }
            else if(generatedcode[k] == 1 && generatedcode[k+1] == 0){
                currentFrequency = 18250;
            }
            else {
                currentFrequency = 17506;
            }
            for (int j = 0; j < toneLength; j++) {
                double angle = (j / sampleRateHz) * currentFrequency * 2.0 * Math.PI;
                toneBuffer[j] = (short) (currentAmplitude * (Math.sin(angle)));
                outputBuffer[(frameBits.length * symbolLength) + 2 * (preambleLength) + counter] = toneBuffer[j];
                counter = counter+1;
            }
        }

        // The whole burst goes to the track in one write, which fits because the track was sized
        // for exactly this many samples; play then starts output.
        track.write(outputBuffer, 0, outputBuffer.length);
        track.play();
    }

    public void stop() {
        // Flush after pause discards samples that were written but not yet played.
        stopped = true;
        track.pause();
        track.flush();
    }
}
