// Part of the stand-in for the umich.ms library: writes and reads mzBIN spectrum files in a
// binary layout of its own (big-endian, as java.io.DataOutput writes it):
//   "MZBIN-STANDIN-1", version, library name (modified-UTF-8 strings), spectrum count (int), then
//   per spectrum: scanNum, has-id flag and id, retentionTime, uncalibratedPrecursorMz, msLevel,
//   charge, isolatedMz, precursorInt, isolationWindowLow/High, parentScan, compensationVoltage,
//   selectedMz, activationMethod, precursorIM, frameId, peak count, peakMZ (doubles), peakInt
//   (floats).
// What is written reads back exactly, in the same order. Files in other mzBIN layouts are refused.
// The thread count and flag of the reader, the peak count and the four unnamed int arguments of
// the spectrum constructor are not used.
package umich.ms.fileio.filetypes.mzbin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MZBINFile {
  private static final String MAGIC = "MZBIN-STANDIN-1";

  private final String path;
  private final String version;
  private final String libName;
  public final List<MZBINSpectrum> specs;

  /** One spectrum as stored; retentionTime is in minutes. */
  public static class MZBINSpectrum implements Comparable<MZBINSpectrum> {
    public final int scanNum;
    public final String id;
    public final float retentionTime;
    public final float uncalibratedPrecursorMz;
    public final int msLevel;
    public final int charge;
    public final double isolatedMz;
    public final float precursorInt;
    public final float isolationWindowLow;
    public final float isolationWindowHigh;
    public final int parentScan;
    public final int compensationVoltage;
    public final double selectedMz;
    public final int activationMethod;
    public final float precursorIM;
    public final int frameId;
    public final double[] peakMZ;
    public final float[] peakInt;

    public MZBINSpectrum(int scanNum, String id, int numPeaks, float retentionTime,
        float uncalibratedPrecursorMz, int msLevel, int charge, double isolatedMz,
        float precursorInt, float isolationWindowLow, float isolationWindowHigh, int parentScan,
        int unused1, int unused2, int unused3, int unused4, int compensationVoltage,
        double selectedMz, int activationMethod, float precursorIM, int frameId, double[] peakMZ,
        float[] peakInt) {
      this.scanNum = scanNum;
      this.id = id;
      this.retentionTime = retentionTime;
      this.uncalibratedPrecursorMz = uncalibratedPrecursorMz;
      this.msLevel = msLevel;
      this.charge = charge;
      this.isolatedMz = isolatedMz;
      this.precursorInt = precursorInt;
      this.isolationWindowLow = isolationWindowLow;
      this.isolationWindowHigh = isolationWindowHigh;
      this.parentScan = parentScan;
      this.compensationVoltage = compensationVoltage;
      this.selectedMz = selectedMz;
      this.activationMethod = activationMethod;
      this.precursorIM = precursorIM;
      this.frameId = frameId;
      this.peakMZ = peakMZ;
      this.peakInt = peakInt;
    }

    /** Orders by scan number. */
    @Override
    public int compareTo(MZBINSpectrum o) {
      return Integer.compare(scanNum, o.scanNum);
    }
  }

  /** Prepares writing specs to path; writeMZBIN() writes them. */
  public MZBINFile(String path, List<MZBINSpectrum> specs, String version, String libName) {
    this.path = path;
    this.specs = specs;
    this.version = version;
    this.libName = libName;
  }

  /** Reads all spectra of file. */
  public MZBINFile(int nThreads, File file, boolean flag) throws IOException {
    this(nThreads, file.getPath(), flag);
  }

  /** Reads all spectra of the file at path. */
  public MZBINFile(int nThreads, String path, boolean flag) throws IOException {
    this.path = path;
    try (DataInputStream in = new DataInputStream(
        new BufferedInputStream(new FileInputStream(path), 1 << 16))) {
      if (!MAGIC.equals(in.readUTF())) {
        throw new IOException(path + " is not an mzBIN file written by this program");
      }
      version = in.readUTF();
      libName = in.readUTF();
      int count = in.readInt();
      specs = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
        int scanNum = in.readInt();
        String id = in.readBoolean() ? in.readUTF() : null;
        float retentionTime = in.readFloat();
        float uncalibratedPrecursorMz = in.readFloat();
        int msLevel = in.readInt();
        int charge = in.readInt();
        double isolatedMz = in.readDouble();
        float precursorInt = in.readFloat();
        float isolationWindowLow = in.readFloat();
        float isolationWindowHigh = in.readFloat();
        int parentScan = in.readInt();
        int compensationVoltage = in.readInt();
        double selectedMz = in.readDouble();
        int activationMethod = in.readInt();
        float precursorIM = in.readFloat();
        int frameId = in.readInt();
        double[] peakMZ = new double[in.readInt()];
        float[] peakInt = new float[peakMZ.length];
        for (int k = 0; k < peakMZ.length; k++) {
          peakMZ[k] = in.readDouble();
        }
        for (int k = 0; k < peakInt.length; k++) {
          peakInt[k] = in.readFloat();
        }
        specs.add(new MZBINSpectrum(scanNum, id, peakMZ.length, retentionTime,
            uncalibratedPrecursorMz, msLevel, charge, isolatedMz, precursorInt,
            isolationWindowLow, isolationWindowHigh, parentScan, 0, 0, 0, 0, compensationVoltage,
            selectedMz, activationMethod, precursorIM, frameId, peakMZ, peakInt));
      }
    }
  }

  public void writeMZBIN() throws IOException {
    try (DataOutputStream out = new DataOutputStream(
        new BufferedOutputStream(new FileOutputStream(path), 1 << 16))) {
      out.writeUTF(MAGIC);
      out.writeUTF(version);
      out.writeUTF(libName);
      out.writeInt(specs.size());
      for (MZBINSpectrum s : specs) {
        out.writeInt(s.scanNum);
        out.writeBoolean(s.id != null);
        if (s.id != null) {
          out.writeUTF(s.id);
        }
        out.writeFloat(s.retentionTime);
        out.writeFloat(s.uncalibratedPrecursorMz);
        out.writeInt(s.msLevel);
        out.writeInt(s.charge);
        out.writeDouble(s.isolatedMz);
        out.writeFloat(s.precursorInt);
        out.writeFloat(s.isolationWindowLow);
        out.writeFloat(s.isolationWindowHigh);
        out.writeInt(s.parentScan);
        out.writeInt(s.compensationVoltage);
        out.writeDouble(s.selectedMz);
        out.writeInt(s.activationMethod);
        out.writeFloat(s.precursorIM);
        out.writeInt(s.frameId);
        out.writeInt(s.peakMZ.length);
        for (double mz : s.peakMZ) {
          out.writeDouble(mz);
        }
        for (float intensity : s.peakInt) {
          out.writeFloat(intensity);
        }
      }
    }
  }
}
