package edu.umich.andykong.msfragger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads and writes whole arrays for the .pepindex file; each read fills the given array in the
 * order the matching write produced it.
 */
public class ArrayIo {
    public static void readInts(DataInputStream in, int[] a) throws IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
    }

    public static void readFloats(DataInputStream in, float[] a) throws IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readFloat();
        }
    }

    public static void readBooleans(DataInputStream in, boolean[] a) throws IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readBoolean();
        }
    }

    // Row i gets the peptide length held in packedLengths[i]; rows are written without lengths.
    public static void readBooleanArrays(DataInputStream in, boolean[][] a, int[] packedLengths) throws IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = new boolean[PackUtil.length(packedLengths[i])];
            readBooleans(in, a[i]);
        }
    }

    public static void writeInts(DataOutputStream out, int[] a) throws IOException {
        for (int v : a) {
            out.writeInt(v);
        }
    }

    public static void writeFloats(DataOutputStream out, float[] a) throws IOException {
        for (float v : a) {
            out.writeFloat(v);
        }
    }

    public static void writeBooleans(DataOutputStream out, boolean[] a) throws IOException {
        for (boolean v : a) {
            out.writeBoolean(v);
        }
    }

    public static void writeBooleanArrays(DataOutputStream out, boolean[][] a) throws IOException {
        for (boolean[] row : a) {
            writeBooleans(out, row);
        }
    }
}
