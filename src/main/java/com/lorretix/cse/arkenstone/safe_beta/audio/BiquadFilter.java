/*
 * Second-order recursive filter for one stream of samples. The constructor turns cutoff, sample
 * rate and resonance into low-pass or high-pass coefficients. process feeds one sample and shifts
 * the two-sample input and output histories, and getOutput returns the latest result, so process
 * must run before each read.
 */
package com.lorretix.cse.arkenstone.safe_beta.audio;

public class BiquadFilter
{

    private FilterType filterType;
    private int sampleRate;
    private float cutoffFrequency;
    private float resonance;

    private float norm;
    private float cotangent;

    private float b0;
    private float b2;

    private float a1;
    private float a2;

    private float[] inputHistory = new float[2];
    private float[] outputHistory = new float[3];

    public enum FilterType
    {
        Highpass,
        Lowpass
    }

    public BiquadFilter(float cutoffFrequency, int sampleRate, FilterType filterType, float resonance)
    {


        this.resonance = resonance;
        this.cutoffFrequency = cutoffFrequency;
        this.sampleRate = sampleRate;
        this.filterType = filterType;

        switch (filterType)
        {
            case Lowpass:
                cotangent = 1.0F / (float)Math.tan(cutoffFrequency * Math.PI / sampleRate);
                norm = 1 / (1 + resonance * cotangent + cotangent * cotangent);
                b0 = 2 * norm;
                b2 = norm;
                a1 = 2 * (1 - cotangent * cotangent) * norm;
                a2 = (1 - resonance * cotangent + cotangent * cotangent) * norm;
                break;

            case Highpass:
                // In the high-pass case this holds tan(π·fc/fs) itself, not its reciprocal; for
                // 15000 Hz at 44100 Hz with resonance 1 it is about 1.82, which gives norm about
                // 0.163.
                cotangent = (float)Math.tan(cutoffFrequency * Math.PI / sampleRate);
                norm = 1 / (1 + resonance * cotangent + cotangent * cotangent);
                b0 = -2 * norm;
                b2 = norm;
                a1 = 2 * (cotangent * cotangent - 1) * norm;
                a2 = (1 - resonance * cotangent + cotangent * cotangent) * norm;
                break;
        }
    }

    public void process(float input)
    {
        // y[n] = norm·x[n] + b0·x[n−1] + b2·x[n−2] − a1·y[n−1] − a2·y[n−2]; here b0 is the
        // coefficient of the previous input.
        float output = input * norm + inputHistory[0] * b0 + inputHistory[1] * b2 - outputHistory[0] * a1 - outputHistory[1] * a2;

        inputHistory[1] = inputHistory[0];
        inputHistory[0] = input;

        outputHistory[2] = outputHistory[1];
        outputHistory[1] = outputHistory[0];
        outputHistory[0] = output;
    }

    public float getOutput()
    {
        return outputHistory[0];
    }
}
