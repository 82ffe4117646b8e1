package com.cydelor.audioeffect;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the native voice-effect library, which can't be had here. It renders the four
 * effects the overlay offers on 16-bit little-endian mono PCM, in plain Java.
 */
public class AudioEffect {

    private static final int HELIUM = 8;
    private static final int CHILD = 7;
    private static final int HALL = 4;
    private static final int ROBOT = 20;

    private static final int ERROR_INPUT = -1;
    private static final int ERROR_OUTPUT = -2;

    /**
     * Reads inFile, applies effectType (after a noise gate when reduceNoise), writes outFile.
     * Returns 0, or a negative code when the input can't be read or the output can't be written.
     */
    public int applyEffectPCM(String inFile, String outFile, int sampleRate, int effectType, boolean reduceNoise) {
        short[] samples;
        try {
            samples = readSamples(new File(inFile));
        } catch (IOException e) {
            return ERROR_INPUT;
        }
        if (reduceNoise) {
            noiseGate(samples, sampleRate);
        }
        switch (effectType) {
            case HELIUM:
                samples = shiftPitch(samples, sampleRate, 1.8);
                break;
            case CHILD:
                samples = shiftPitch(samples, sampleRate, 1.3);
                break;
            case HALL:
                samples = echo(samples, sampleRate);
                break;
            case ROBOT:
                samples = ringModulate(samples, sampleRate);
                break;
        }
        try {
            writeSamples(new File(outFile), samples);
        } catch (IOException e) {
            return ERROR_OUTPUT;
        }
        return 0;
    }

    private static short[] readSamples(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return samples;
    }

    private static void writeSamples(File file, short[] samples) throws IOException {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        FileOutputStream out = new FileOutputStream(file, false);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Silences each 10 ms block whose RMS stays under about -40 dB of full scale.
     */
    private static void noiseGate(short[] samples, int sampleRate) {
        int block = Math.max(1, sampleRate / 100);
        for (int start = 0; start < samples.length; start += block) {
            int end = Math.min(samples.length, start + block);
            double sum = 0;
            for (int i = start; i < end; i++) {
                sum += samples[i] * samples[i];
            }
            if (Math.sqrt(sum / (end - start)) < 330) {
                for (int i = start; i < end; i++) {
                    samples[i] = 0;
                }
            }
        }
    }

    /**
     * Raises the pitch by ratio and keeps the length: two read taps sweep through a 40 ms window
     * at ratio times the write speed, each faded in and out so the jumps back are not heard.
     */
    private static short[] shiftPitch(short[] in, int sampleRate, double ratio) {
        double window = sampleRate * 0.04;
        short[] out = new short[in.length];
        for (int n = 0; n < in.length; n++) {
            double value = 0;
            for (int tap = 0; tap < 2; tap++) {
                double phase = n * (ratio - 1) / window + tap * 0.5;
                phase -= Math.floor(phase);
                double position = n + (phase - 1) * window;
                double gain = 1 - Math.abs(2 * phase - 1);
                value += gain * sampleAt(in, position);
            }
            out[n] = clip(value);
        }
        return out;
    }

    private static double sampleAt(short[] in, double position) {
        int index = (int) Math.floor(position);
        if (index < 0 || index + 1 >= in.length) {
            return 0;
        }
        double fraction = position - index;
        return in[index] * (1 - fraction) + in[index + 1] * fraction;
    }

    /**
     * A hall: repeats every 120 ms, each half as loud, with one second of tail.
     */
    private static short[] echo(short[] in, int sampleRate) {
        int delay = sampleRate * 120 / 1000;
        double[] mix = new double[in.length + sampleRate];
        for (int n = 0; n < mix.length; n++) {
            double dry = n < in.length ? in[n] : 0;
            mix[n] = dry + (n >= delay ? 0.5 * mix[n - delay] : 0);
        }
        short[] out = new short[mix.length];
        for (int n = 0; n < mix.length; n++) {
            out[n] = clip(mix[n] * 0.7);
        }
        return out;
    }

    /**
     * A robot: the voice multiplied by a 50 Hz sine.
     */
    private static short[] ringModulate(short[] in, int sampleRate) {
        short[] out = new short[in.length];
        for (int n = 0; n < in.length; n++) {
            out[n] = clip(in[n] * Math.sin(2 * Math.PI * 50 * n / sampleRate));
        }
        return out;
    }

    private static short clip(double value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }
}
