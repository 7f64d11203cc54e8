/*
 * Listens on the microphone for bursts laid out like AudioEncoder's and hands each payload to
 * FskDecoder. start2 launches two threads that share sampleQueue: recordLoop pushes every recorded
 * sample into it, and detectAndDecode pulls 88200-sample windows and high-pass filters them. It
 * then slides a normalised cross-correlation against a 16 kHz preamble template to find a burst.
 * After a detection it checks the 18 kHz header, decodes the samples that follow, and carries
 * unused samples and filtered history into the next window. Both loops run until stop clears the
 * static running flag.
 */
package com.lorretix.cse.arkenstone.safe_beta.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioReceiver {

    /**
     * Minimum recorder buffer reported by the platform; recordLoop also uses it as the number of
     * samples per read and doubles it for the recorder.
     */
    private int minBufferSize;
    private AudioRecord recorder = null;
    /**
     * Static, so stop on any instance ends the loops of every instance.
     */
    public static boolean running = true;
    private Thread recordThread = null;
    private Thread decodeThread = null;

    public AudioReceiver() {

        minBufferSize = AudioRecord.getMinBufferSize(44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

    }

    /**
     * Hand-off between the record and decode threads; start2 creates it before starting either
     * thread.
     */
    BlockingQueue<Short> sampleQueue;

    /**
     * Two seconds of audio at 44100 Hz.
     */
    int windowSize = 88200;

    int writeOffset = 0;

    private void detectAndDecode(){

        // Passed unchanged to every viterbiDecode call; its numbers match the encoder's
        // 4096-sample header, 2048-sample tones and 40 digits.
        String patternCode = "R-" + "LL-" + String.valueOf(4096) + "-" + String.valueOf(2048) + "-" + String.valueOf(40) + "bits";

        short[] window = new short[windowSize];
        short[] shortwindowcopy = new short[windowSize];
        // filtered samples: one preamble length of history followed by the current window
        double[] audioSamples = new double[windowSize + 3675];
        short[] buffer = new short[windowSize + 3675];
        // Holds samples that follow a detected preamble; the next window reuses capacity of them,
        // starting at remainderHead.
        short[] remainder = new short[windowSize];
        double[] correlatedSamples = new double[3675];
        // The template is one sample longer than 11 bits × 334 = 3674, so its last entry stays 0.
        double [] correlationKernel = new double[3675];
        int[] demoSamples = {1, 1, 1, 0, 0, 0, 1, 0, 0, 1, 0};
        int[] bits = new int[demoSamples.length];
        System.arraycopy(demoSamples, 0, bits, 0, demoSamples.length);

        // preamble template: 16 kHz tone keyed by the bits, with a triangular envelope per bit
        int bitOffset = 0;
        double[] audioOutput = new double[3675];
        for (int i = 0; i < bits.length; i++) {
            double frequency = 16000.0f;
            int amplitude;
            if (bits[i] == 0)
                amplitude = 0;
            else
                amplitude = 100;
            // Each bit spans 334 samples under a triangle that reaches full amplitude at j = 167
            // and falls back, so each bit starts and ends near zero; 0 bits contribute zeros.
            for (int j = 0; j < 334; j++) {
                double angle = (j / (44100.0)) * frequency * 2.0 * Math.PI;

                if (j < 167) {
                    audioOutput[bitOffset] = Math.sin(angle) * amplitude * 2.0 * j / 334;
                } else {
                    audioOutput[bitOffset] = (short) (Math.sin(angle) * amplitude * 2.0 * (334 - j) / 334);
                }
                bitOffset++;

            }
        }
        System.arraycopy(audioOutput, 0, correlationKernel, 0, correlationKernel.length);
        int remainderHead = 0;
        int capacity = 0;
        // Starts at 3675 so the first scan skips the still-empty history slots; later windows
        // start at 0 to include the carried history.
        int correlationStart = 3675;
        while (true) {
            // Reads only enough fresh samples to fill the window alongside the carried ones: after
            // a carry of 4232, it reads 83968.
            int samples = windowSize - capacity;

            short[] temp = new short[samples];
            //read in input audio segment
            try {
                for (int i = 0; i < samples; i++) {
                    if (!running)
                        return;
                    // Blocks until recordLoop supplies a sample; an interrupt from stop throws
                    // here, the catch leaves the rest of temp as zeros, and a later read returns
                    // once running is false.
                    short b = sampleQueue.take();
                    temp[i] = b;
                }
            } catch (Exception e) {

            }

            // buffer gets the last 3675 fresh samples, then the carried samples, then all fresh
            // samples; window is everything after that prefix.
            System.arraycopy(temp, windowSize - capacity - correlationKernel.length, buffer, 0, correlationKernel.length);
            System.arraycopy(remainder, remainderHead, buffer, correlationKernel.length, capacity);
            System.arraycopy(temp, 0, buffer, (correlationKernel.length + capacity), windowSize - capacity);
            System.arraycopy(buffer, correlationKernel.length, window, 0, windowSize);

            // Unfiltered copy kept for the level measurements below.
            System.arraycopy(window, 0, shortwindowcopy, 0, windowSize);
            // A new filter per window restarts its state; the 15 kHz high-pass keeps the 16–18.5
            // kHz tones. After decoding, the same filter also refills the history.
            BiquadFilter filter = new BiquadFilter(15000.0F, 44100, BiquadFilter.FilterType.Highpass, 1.0F);

            for (int i1 = 0; i1 < windowSize; ++i1) {
                filter.process(window[i1]);
                // From index 3675 on, audioSamples lines up with buffer, so positions found here
                // index buffer directly.
                audioSamples[correlationKernel.length + i1] = filter.getOutput();
            }

            // normalised cross-correlation of the filtered samples against the preamble template
            double[] correlationVector = new double[audioSamples.length - correlatedSamples.length + 1];
            System.arraycopy(audioSamples, correlationStart, correlatedSamples, 0, correlatedSamples.length);
            double temperature = 0.0;
            double input = 0.0;
            double output = 0.0;
            // input is the energy of the samples under the template and output is the template's
            // energy; both feed the sliding scores below, and output never changes.
            for (int i1 = 0; i1 < correlatedSamples.length; i1++)
            {
                temperature += correlatedSamples[i1] * correlationKernel[i1];
                input = input + Math.pow(correlatedSamples[i1], 2.0);
                output = output + Math.pow(correlationKernel[i1], 2.0);
            }
            double correlation = (input * output);

            double initialCorrelation;
            // A silent start scores 0.01 instead of dividing by zero.
            if (Math.sqrt(correlation) == 0) {
                initialCorrelation = 0.01;
            } else {
                initialCorrelation = temperature / Math.sqrt(correlation);
            }
            double maximumCorrelation;
            if (initialCorrelation > 0.0) {
                maximumCorrelation = initialCorrelation;
            } else {
                maximumCorrelation = 0.0;
            }
            correlationVector[0] = initialCorrelation;

            int factor;
            // Step size: every sample when the first score already passes 0.2, otherwise every
            // 60th until the best score passes 0.2.
            if (correlationVector[0] > 0.2)
                factor = 1;
            else
                factor = 60;
            boolean found = false;
            int bufferOffset = 0;
            int vectorIndex = 1;

            for (int i1 = correlationStart + factor; i1 < correlationVector.length; i1 = i1 + factor, vectorIndex++)
            {
                temperature = 0.0;
                for (int i2 = 0; i2 < correlationKernel.length; i2++) {
                    temperature += audioSamples[i1 + i2] * correlationKernel[i2];
                }
                // slide the sample energy forward by the step size
                for (int i2 = 1; i2 <= factor; i2++) {
                    // With a step of 60, this removes the squares of audioSamples[i1−60..i1−1] and
                    // adds those of the 60 samples entering at the template's far end.
                    input = input - Math.pow(audioSamples[i1 - i2], 2.0) + Math.pow(audioSamples[i1 + correlationKernel.length - i2], 2.0);
                }
                correlation = (input * output);
                double value;
                if (Math.sqrt(correlation) == 0)
                    value = 0;
                else
                    value = temperature / Math.sqrt(correlation);
                // A zero or NaN score repeats the previous score.
                if (value == 0)
                    correlationVector[vectorIndex] = correlationVector[vectorIndex - 1];
                else
                    correlationVector[vectorIndex] = value;
                if (Double.isNaN(correlationVector[vectorIndex]))
                    correlationVector[vectorIndex] = correlationVector[vectorIndex - 1];

                if (correlationVector[vectorIndex] > maximumCorrelation) {
                    maximumCorrelation = correlationVector[vectorIndex];
                    // bufferOffset records where the best-scoring span begins in audioSamples.
                    bufferOffset = i1;
                }

                if (maximumCorrelation > 0.2)
                    factor = 1;

                // A peak above 0.35 is accepted once the scan is more than one template length
                // past it without finding a higher score.
                if (maximumCorrelation > 0.35 && i1 - bufferOffset > correlationKernel.length) {
                    correlationStart = bufferOffset;
                    found = true;
                    break;
                }
            }


            if (found != true) {
                // If the scan reached the end of the window, only a peak of at least 0.5 is
                // accepted.
                if (maximumCorrelation >= 0.5) {
                    correlationStart = bufferOffset;
                    found = true;
                }
            }

            if (found == false) {
                correlationStart = 0;
                capacity = 0;
                remainderHead = 0;
                // No burst found: the last 3675 filtered samples move to the front as history, so
                // a preamble split across windows can still match next time.
                System.arraycopy(audioSamples, window.length, audioSamples, 0, correlatedSamples.length);
                continue;
            }

            // pitch collects, for each 4096-sample span of the raw window, the root of its summed
            // squares divided by 4096, updated by adding the entering sample's square and removing
            // the leaving one's.
            Vector pitch = new Vector();
            double pitchHeader = 0.0;
            int constantRange = 4096;
            for (int i = 0; i < constantRange; i++) {
                pitchHeader = pitchHeader  + (double) (Math.abs(shortwindowcopy[i]) * Math.abs(shortwindowcopy[i]));
            }
            pitch.add(Math.sqrt(pitchHeader) / 4096.0);

            for (int i = constantRange; i < windowSize; i++) {
                pitchHeader = pitchHeader - (shortwindowcopy[i - constantRange] * shortwindowcopy[i - constantRange]) + (shortwindowcopy[i] * shortwindowcopy[i]);
                pitch.add(Math.sqrt(pitchHeader) / 4096.0);
            }
            FskDecoder fskDecoder = new FskDecoder();
            // Counts samples from the end of the preamble to the end of buffer; fewer than 4096
            // means the window cuts off the header.
            int remainingSamples = audioSamples.length - correlationStart - correlationKernel.length;
            short[] referenceRegion = new short[constantRange];
            // The header is expected right after the 3675-sample template span.
            int headerStart = correlationStart + correlationKernel.length;
            if (remainingSamples < constantRange) {
                // the header after the preamble runs past this window: keep what is there and read the rest
                System.arraycopy(buffer, headerStart, remainder, 0, remainingSamples);
                // Fills remainder up to 88200 samples with fresh reads; an interrupt ends the read
                // early and leaves the rest of freshWindow zero.
                int remainingPart = windowSize - remainingSamples;
                short[] freshWindow = new short[remainingPart];
                int readCount = 0;
                while (readCount < remainingPart) {
                    try {
                        if (!running) return;
                        short b = sampleQueue.take();
                        freshWindow[readCount] = b;
                        readCount = readCount + 1;
                    } catch (Exception ex) {
                        break;
                    }
                }
                System.arraycopy(freshWindow, 0, remainder, remainingSamples, windowSize - remainingSamples);
                System.arraycopy(remainder, 0, referenceRegion, 0, constantRange);
                // The result is scaled by 44100 / 4096; 1672 gives about 18001.8 Hz, and no other
                // integer lands inside the 17995–18010 Hz band.
                double frequencyF = fskDecoder.dominantFrequency(referenceRegion, constantRange) * 44100.0 / 4096;
                if (frequencyF < 18010.0 && frequencyF > 17995.0) {
                    // The payload is everything after the 4096 header samples.
                    short[] payload = new short[windowSize - 4096];
                    System.arraycopy(remainder, 4096, payload, 0, windowSize - 4096);
                    int result = 0;
                    try {
                        result = fskDecoder.viterbiDecode(payload, 1, 40, 2048, 1, patternCode);
                    } catch (Exception ex) {
                    }
                    // The resume point skips the header, 79872 samples and 1536 more per unit of
                    // result: result 0 gives 83968 and a carry of 4232, while result 3 gives
                    // 88576, past the window, so nothing is carried.
                    remainderHead = 4096 + result * 1536 + 79872;
                    capacity = windowSize - remainderHead;
                    if (capacity < 0) {
                        remainderHead = windowSize;
                        capacity = 0;
                    }
                    // Refills the history slots with the 3675 filtered samples just before the
                    // resume point, so the next correlation continues across the boundary.
                    for (int i = 0; i < correlatedSamples.length; i++) {
                        filter.process(remainder[remainderHead - correlatedSamples.length + i]);
                        audioSamples[i] = filter.getOutput();
                    }
                } else {
                    // Decodes the same way as the branch above, so a failed header check changes
                    // nothing here.
                    short[] payload = new short[windowSize - 4096];
                    System.arraycopy(remainder, 4096, payload, 0, windowSize - 4096);
                    int result = 0;
                    try {
                        result = fskDecoder.viterbiDecode(payload, 1, 40, 2048, 1, patternCode);
                    } catch (Exception ex) {
                    }
                    remainderHead = 4096 + result * 1536 + 79872;
                    capacity = windowSize - remainderHead;
                    if (capacity < 0) {
                        capacity = 0;
                        remainderHead = windowSize;
                    }
                    for (int i = 0; i < correlatedSamples.length; i++) {
                        filter.process(remainder[remainderHead - correlatedSamples.length + i]);
                        audioSamples[i] = filter.getOutput();
                    }
                }
            } else {
                // The header fits in this window, so its frequency is checked the same way.
                System.arraycopy(buffer, headerStart, referenceRegion, 0, constantRange);
                double frequencyF = fskDecoder.dominantFrequency(referenceRegion, constantRange) * 44100.0 / 4096;
                if (frequencyF < 18010.0 && frequencyF > 17995.0) {
                    int payloadStart = headerStart + constantRange;
                    int bufferTail = buffer.length - payloadStart;
                    // 81920 is 40 × 2048 samples; with less than that left after the header,
                    // remainder is first topped up from the queue.
                    if (bufferTail < 81920) { // not enough samples in the buffer for the payload
                        // Equals bufferTail, since audioSamples and buffer have the same length.
                        int samplesLeft = audioSamples.length - payloadStart;
                        System.arraycopy(buffer, payloadStart, remainder, 0, samplesLeft);
                        int n = windowSize - samplesLeft;
                        short[] temp1 = new short[n];
                        int j1 = 0;
                        while (j1 < n) {
                            try {
                                if (!running) return;
                                short b = sampleQueue.take();
                                temp1[j1] = b;
                                j1 = j1 + 1;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                        System.arraycopy(temp1, 0, remainder, samplesLeft, n);
                        int result = 0;
                        try {
                            result = fskDecoder.viterbiDecode(remainder, 1, 40, 2048, 1, patternCode);
                        } catch (Exception ex) {
                        }
                        // Here remainder starts at the payload, so no 4096 header term is added.
                        remainderHead = result * 1536 + 79872;
                        capacity = windowSize - remainderHead;
                        if (capacity < 0) {
                            remainderHead = windowSize;
                            capacity = 0;
                        }
                        for (int i = 0; i < correlatedSamples.length; i++) {
                            filter.process(remainder[remainderHead - correlatedSamples.length + i]);
                            audioSamples[i] = filter.getOutput();
                        }
                    } else {
                        System.arraycopy(buffer, payloadStart, remainder, 0, bufferTail);
                        int result = 0;
                        try {
                            result = fskDecoder.viterbiDecode(remainder, 1, 40, 2048, 1, patternCode);
                        } catch (Exception ex) {
                        }
                        remainderHead = result * 1536 + 79872;
                        // Counts buffer samples after the decoded span, which is bufferTail minus
                        // remainderHead: with bufferTail 85000 and result 0, 85000 − 79872 = 5128.
                        capacity = buffer.length - (payloadStart + remainderHead);
                        if (capacity < 0) {
                            capacity = 0;
                            remainderHead = bufferTail;
                        }
                        for (int i = 0; i < correlatedSamples.length; i++) {
                            filter.process(remainder[remainderHead - correlatedSamples.length + i]);
                            audioSamples[i] = filter.getOutput();
                        }
                    }
                } else {
                    // Handled exactly as when the header matches.
                    int payloadStart = headerStart + constantRange;
                    int bufferTail = buffer.length - payloadStart;
                    if (bufferTail < 81920) { // not enough samples in the buffer for the payload
                        int samplesLeft = audioSamples.length - payloadStart;
                        System.arraycopy(buffer, payloadStart, remainder, 0, samplesLeft);
                        int n = windowSize - samplesLeft;
                        short[] temp1 = new short[n];
                        int j1 = 0;
                        while (j1 < n) {
                            try {
                                if (!running) return;
                                short b = sampleQueue.take();
                                temp1[j1] = b;
                                j1 = j1 + 1;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                        System.arraycopy(temp1, 0, remainder, samplesLeft, n);
                        int result = 0;
                        try {
                            result = fskDecoder.viterbiDecode(remainder, 1, 40, 2048, 1, patternCode);
                        } catch (Exception ex) {
                        }
                        remainderHead = result * 1536 + 79872;
                        capacity = windowSize - remainderHead;
                        if (capacity < 0) {
                            remainderHead = windowSize;
                            capacity = 0;
                        }
                        for (int i = 0; i < correlatedSamples.length; i++) {
                            filter.process(remainder[remainderHead - correlatedSamples.length + i]);
                            audioSamples[i] = filter.getOutput();
                        }
                    } else {
                        System.arraycopy(buffer, payloadStart, remainder, 0, bufferTail);
                        int result = 0;
                        try {
                            result = fskDecoder.viterbiDecode(remainder, 1, 40, 2048, 1, patternCode);
                        } catch (Exception ex) {
                        }
                        remainderHead = result * 1536 + 79872;
                        capacity = buffer.length - (payloadStart + remainderHead);
                        if (capacity < 0) {
                            capacity = 0;
                            remainderHead = bufferTail;
                        }
                        for (int i = 0; i < correlatedSamples.length; i++) {
                            filter.process(remainder[remainderHead - correlatedSamples.length + i]);
                            audioSamples[i] = filter.getOutput();
                        }
                    }
                }
            }
            // The next window scans from index 0, so the history slots are included.
            correlationStart = 0;
        }
    }

    /**
     * Restarts detectAndDecode with fresh local state after any exception; a normal return, which
     * happens once running is false, ends the thread.
     */
    private void runDecodeLoop() {
        boolean run = true;
        while (run) {
            run = false;
            try {
                detectAndDecode();
            } catch (Exception ex) {
                run = true;
            }
        }
    }


    /**
     * Puts every sample in raw; offset is ignored.
     */
    private void enqueueSamples(short[] raw, int offset) {
        // Each sample is boxed into the queue; a LinkedBlockingQueue built without a capacity is
        // bounded only by Integer.MAX_VALUE, so put waits only if that fills.
        try {
            for (int i = 0; i < raw.length; i++) {
                sampleQueue.put(raw[i]);
            }
        } catch (Exception ex) { }
    }

    public void recordLoop(){
        short[] raw = new short[minBufferSize];
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 2);

        // A local reference keeps the loop working after stop clears the recorder field.
        AudioRecord activeRecorder = recorder;
        activeRecorder.startRecording();
        while (running) {
            try {
                int read = activeRecorder.read(raw, 0, minBufferSize);
                // A negative count is an AudioRecord error code and ends recording.
                if (read < 0) {
                    running = false;
                } else {
                    // Queues only the samples this read actually returned.
                    enqueueSamples(Arrays.copyOf(raw, read), writeOffset);
                }
            } catch (Exception ex) {
                running = false;
            }
        }
        // Runs once running is false, whether from stop or a read error.
        activeRecorder.stop();
        activeRecorder.release();
    }

    public void start2(){
        running = true;
        // A new queue on each start drops samples left from an earlier session; it is set before
        // either thread starts, so neither sees null.
        sampleQueue = new LinkedBlockingQueue<Short>();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop();
            }
        });
        recordThread.start();
        decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runDecodeLoop();
            }
        });
        decodeThread.start();

    }
    /**
     * Clears references and wakes a decode thread blocked in take; the record loop stops and
     * releases the recorder when it ends.
     */
    public void stop(){
        running = false;
        if (decodeThread != null) {
            // The interrupt makes a blocked take throw, which the read loops catch before they see
            // running is false.
            decodeThread.interrupt();
        }
        recordThread = null;
        decodeThread = null;
        recorder = null;
    }
}
