/*
 * Indexes mass spectrometry peaks and searches them for a precursor signal near a given m/z and
 * retention time. The first constructor groups spectra by compensation voltage (CV) and sorts each
 * group's peaks into fixed-width m/z bins of packed longs. The findPrecursorBy methods read those
 * bins through collectCandidates or findPeakRange to build a per-scan intensity trace, then locate
 * a peak in it by one of three strategies. The second constructor reads every MS1 frame of a
 * Bruker .d dataset into sorted packed arrays indexed by frame id, which only quantifyPrecursors
 * uses. Each constructor leaves the other's fields null, so the search methods need an instance
 * from the first constructor and quantifyPrecursors one from the second.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Ints;

import edu.umich.andykong.msfragger.PeakSpectrum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.collections.api.tuple.primitive.IntFloatPair;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.IntFloatHashMap;

import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;

public class FragmentIndex {

  /**
   * Multiplied by 8 in buildBins to cap how many chunks each CV's spectra are split into for
   * parallel counting and filling.
   */
  private final int parallelism;
  /**
   * Spectra of each CV, in the same order as cvs. lowerBoundRt binary-searches each row by
   * retentionTime, so the TreeMultimap ordering used to build it must leave spectra in ascending
   * retention time. The row index is the spectrum index packed into binned peaks.
   */
  private final PeakSpectrum[][] spectraByCv;
  /**
   * Bins per unit of m/z: a peak at mz falls in bin (int) (mz * binScale). It is 0 in instances
   * built from a .d dataset.
   */
  private final double binScale;

  /**
   * Distinct CVs in ascending order. A CV's position here is the first index of every per-CV
   * array, found with Arrays.binarySearch.
   */
  public final int[] cvs;
  /**
   * Largest peak m/z over all input spectra. It starts at 0 and sets both the bin width and the
   * number of bins.
   */
  private double maxMz;
  /**
   * buildBins fills this with the total peak count per bin, which is also the length of the
   * matching binnedPeaks row.
   */
  private final int[][] binCounts; // CV, BIN -> count
  /**
   * Holds per-chunk counts during the first pass of buildBins, then each chunk's starting write
   * position within the bin, and after filling, its end position.
   */
  private final int[][][] binOffsets; // CV, CHUNK, BIN -> count
  /**
   * Packed peak layout: bits 56 to 63 hold a signed sub-bin position from -128 to 127, bits 32 to
   * 55 the spectrum index within spectraByCv, and the low 32 bits the raw float bits of the
   * intensity. Each bin row is ordered by spectrum index, and empty bins are null.
   */
  private final long[][][] binnedPeaks; // CV, BIN, CONTENT

  /**
   * MS1 frame ids in ascending order. quantifyPrecursors finds a frame by binary search and takes
   * its neighbours from the adjacent positions.
   */
  private final int[] ms1FrameIds;
  /**
   * Indexed directly by frame id, with null for ids that are not MS1 frames or that yield no
   * peaks. Packed layout: m/z key from bit 35 up, ion mobility index in bits 23 to 34, rounded
   * intensity in bits 0 to 22.
   */
  public final long[][] framePeaks; // MS1_FRAME -> packed(MZ IM INTENSITY)

  /**
   * Finds maxMz and groups spectra by CV in one pass, derives binScale from maxMz and peakTolPpm,
   * then builds the bins of each CV in turn. buildBins does its work in parallel within a CV on
   * the executor.
   */
  public FragmentIndex(ExecutorService executor, int parallelism,
      PeakSpectrum[] spectraByUseCv, double peakTolPpm) {
    this.parallelism = parallelism;
    TreeSet<Integer> uniqueCvs = new TreeSet<>();
    Multimap<Integer, PeakSpectrum> specByCv = TreeMultimap.create();
    for (PeakSpectrum spec: spectraByUseCv) {
      for (float mz: spec.peakMz) {
        if (mz > maxMz) {
          maxMz = mz;
        }
      }
      uniqueCvs.add(spec.compensationVoltage);
      specByCv.put(spec.compensationVoltage, spec);
    }

    // tiny fudge factor on the bin width
    final double fudge = 1.001;
    // The bin width equals the tolerance at the largest m/z, widened by fudge, so a peak within
    // tolerance of a target lies in the target's bin or an adjacent one. Example: maxMz 2000 and
    // 10 ppm give a width of 0.02002 m/z and a binScale of about 49.95.
    binScale = (float) (1 / (maxMz * peakTolPpm * 1e-6 * fudge));
    // Sorted so that Arrays.binarySearch in the findPrecursorBy methods can map a CV to its index.
    cvs = Ints.toArray(uniqueCvs);
    Arrays.sort(cvs);

    binCounts = new int[cvs.length][];
    binOffsets = new int[cvs.length][][];
    binnedPeaks = new long[cvs.length][][];
    spectraByCv = new PeakSpectrum[this.cvs.length][];
    for (int i = 0; i < this.cvs.length; i++) {
      spectraByCv[i] = specByCv.get(this.cvs[i]).toArray(new PeakSpectrum[]{});
      // Bins are built one CV at a time, and each call waits for all of its tasks before
      // returning.
      buildBins(executor, i);
    }

    // No frame data exists in this mode, so quantifyPrecursors cannot be used on this instance.
    framePeaks = null;
    ms1FrameIds = null;
  }

  /** Constructor from a raw dataset. */
  public FragmentIndex(ExecutorService executor, String dPath, int parallelism) {
    try {
      spectraByCv = null;
      binScale = 0;

      this.parallelism = parallelism;
      binCounts = null;
      binOffsets = null;
      binnedPeaks = null;
      cvs = null;

      // This reader serves only for the frame list and is closed before peaks are read.
      // readMs1Peaks opens its own reader per thread.
      BrukerTdfFileBase tdf = new BrukerTdfFileBase(dPath,
          BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_AS_ONE_SCAN, 1);
      List<FrameInfo> frameInfos = tdf.readFrameInfos();
      tdf.close();

      // Only frames with MS level 1 are kept. Their ids are sorted so the last one is the largest
      // and binary search works.
      List<Integer> ms1FrameIdsTmp = new ArrayList<>();
      for (FrameInfo frameInfo : frameInfos) {
        if (frameInfo.getMsLevel() == 1) {
          ms1FrameIdsTmp.add(frameInfo.getFrameId());
        }
      }
      ms1FrameIds = Ints.toArray(ms1FrameIdsTmp);
      Arrays.parallelSort(ms1FrameIds);

      framePeaks = readMs1Peaks(executor, dPath, frameInfos, ms1FrameIds);
    } catch (Throwable t) {
      // Rethrows any failure, checked or not, without wrapping it.
      throw sneakyThrow(t);
    }
  }

  /** Reads and returns MS1 frames from a .d */
  private long[][] readMs1Peaks(ExecutorService executor, String dPath, List<FrameInfo> frameInfos,
      int[] ms1FrameIds) {
    try {
      // ms1FrameIds is sorted, so the last id is the largest. With no MS1 frames this index is -1
      // and the access throws.
      int maxFrameId = ms1FrameIds[ms1FrameIds.length - 1];
      // One slot per frame id from 0 to the largest, so lookups need no map. Ids that are not MS1
      // frames, or whose frame yields no peaks, stay null.
      long[][] peaks = new long[maxFrameId + 1][];

      LongAdder progress = new LongAdder();
      int numMs1Frames = ms1FrameIds.length;
      List<Future<Map<Integer, long[]>>> futures = new ArrayList<>();

      // One reader per pool thread, created on first use and reused by every batch that thread
      // runs, so two tasks never use one reader at the same time. All readers are closed after the
      // last future completes.
      ConcurrentHashMap<Thread, BrukerTdfFileBase> tdfMap = new ConcurrentHashMap<>();

      // Batches of 512 frames of any MS level. Non-MS1 frames are skipped inside the task.
      for (List<FrameInfo> batch : Lists.partition(frameInfos, 512)) {
        Future<Map<Integer, long[]>> future = executor.submit(() -> {
          BrukerTdfFileBase tdf = tdfMap.computeIfAbsent(Thread.currentThread(),
              s -> new BrukerTdfFileBase(dPath,
                  BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_AS_ONE_SCAN, 1));

          Map<Integer, long[]> result = new HashMap<>();
          for (FrameInfo frameInfo : batch) {
            if (frameInfo.getMsLevel() != 1) {
              continue;
            }
            // Counts the MS1 frames reached, which the progress thread compares with numMs1Frames.
            progress.increment();

            try {
              ISpectrum spec = tdf.readRawSpectrum(frameInfo.getFrameId());
              // The three arrays are read by the same index below, so unequal lengths end the run.
              if (spec.getMZs().length != spec.getIntensities().length
                  || spec.getIntensities().length != spec.getIMs().length
                  || spec.getMZs().length != spec.getIMs().length) {
                throw new Exception(String.format(
                    "The lengths of mz, intensity, or im are different: %d, %d, %d.",
                    spec.getMZs().length, spec.getIntensities().length, spec.getIMs().length));
              }
              LongArrayList pframe = new LongArrayList(
                  (int) (spec.getMZs().length * 1.2));
              for (int pi = 0; pi < spec.getMZs().length; pi++) {
                double mz = spec.getMZs()[pi];
                double ionMobility = spec.getIMs()[pi];
                double intensity = spec.getIntensities()[pi];
                // Near-zero intensities are dropped and never stored.
                if (intensity < 1 * 1e-5) {
                  continue;
                }

                // Example: mz 500.12345 gives key 50012345. The checks below keep each value
                // inside its field of the packed long: ion mobility index at most 2047, m/z key at
                // most 2^29-1, intensity at most 2^23-1.
                int stIm = imToIndex((float) ionMobility);
                long stMz = mzToKey(mz);

                if (stIm > 2047) {
                  throw new Exception("ion mobility (" + ionMobility
                      + ") is larger than the maximum allowed value " + indexToIm(2047) + ".");
                }
                if (stMz > 536870911) { // 2^29-1
                  throw new Exception("mz (" + mz
                      + ") is larger than the maximum allowed value " + indexToMz(536870911) + ".");
                }
                if (intensity > 8388607) { // 2^23-1
                  throw new Exception("intensity (" + (int) Math.round(intensity)
                      + ") is larger than the maximum allowed value 8388607.");
                }

                // The m/z key is shifted to bit 35, the ion mobility index to bit 23, and the
                // rounded intensity takes the low 23 bits.
                long packed = (stMz << 35 | (long) stIm << 23 | (int) Math.round(intensity));
                pframe.add(packed);
              }
              if (!pframe.isEmpty()) {
                long[] arrFrame = pframe.toArray();
                // lowerBoundMz in quantifyPrecursors binary-searches frames by the m/z key, so
                // each frame array must be sorted.
                Arrays.sort(arrFrame);
                result.put(frameInfo.getFrameId(), arrFrame);
              }
            } catch (Exception e) {
              // Any failure in a frame prints its id and stops the JVM with status 1 instead of
              // propagating through the future.
              System.err.println("Failed in reading frame " + frameInfo.getFrameId()
                  + ": " + e.getMessage());
              System.exit(1);
            }
          }
          return result;
        }
        );
        futures.add(future);
      }

      System.out.print("\n\t\t");
      // Prints progress in 20% steps. pctInt = progress * 5 / numMs1Frames runs from 0 to 5 and is
      // printed as pctInt * 2 followed by "0%", so 3 prints "60%...". The loop checks twice a
      // second and ends once every MS1 frame has been counted.
      Thread progressThread = new Thread(() -> {
        long prevUpdate = 0;
        while (progress.sum() != numMs1Frames) {
          long pctInt = progress.sum() * 5 / numMs1Frames;
          if (pctInt > prevUpdate) {
            System.out.print((pctInt * 2) + "0%...");
            prevUpdate = pctInt;
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            System.err.println(e.getMessage());
            System.exit(1);
          }
        }
      });
      progressThread.start();

      // future.get blocks until that batch finishes and rethrows its exception wrapped. Each
      // batch's frames go into the slot of their frame id.
      for (Future<Map<Integer, long[]>> future : futures) {
        Map<Integer, long[]> result = future.get();
        for (Map.Entry<Integer, long[]> entry : result.entrySet()) {
          peaks[entry.getKey()] = entry.getValue();
        }
      }
      // Close the per-thread readers
      for (BrukerTdfFileBase tdf : tdfMap.values()) {
        tdf.close();
      }
      // All tasks have finished, so progress has reached numMs1Frames and the progress thread is
      // ending or has already ended.
      progressThread.join();
      System.out.print("100% ");

      System.gc();
      return peaks;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** Create bins and add peaks to the lookup table. */
  private void buildBins(ExecutorService executor, int iCv) {
    try {
      // The +1 makes the bin of maxMz itself, (int) (maxMz * binScale), a valid index.
      int numBins = (int) (maxMz * binScale) + 1;
      // Up to parallelism * 8 chunks, but never more chunks than spectra, so each chunk gets at
      // least one spectrum.
      int numChunks = Math.min(parallelism * 8, spectraByCv[iCv].length);

      // binCounts[i] is the number of peaks in m/z bin i for the entire input
      binCounts[iCv] = new int[numBins];
      // binOffsets[c][i] is the number of peaks inside a chunk c in m/z bin i
      binOffsets[iCv] = new int[numChunks][numBins];

      List<Future<?>> futures = new ArrayList<>(numChunks);
      for (int iChunk = 0; iChunk < numChunks; iChunk++) {
        final int chunk = iChunk;
        // count peaks in m/z bins
        Future<?> future = executor.submit(() -> {
          // Chunk c of k covers spectra [c*n/k, (c+1)*n/k). With 10 spectra and 4 chunks that is
          // 0-2, 2-5, 5-7 and 7-10. The long cast keeps c*n from overflowing.
          int startSpec = (int) ((long) chunk * spectraByCv[iCv].length / numChunks);
          int endSpec = (int) ((long) (chunk + 1) * spectraByCv[iCv].length / numChunks);
          for (int iSpec = startSpec; iSpec < endSpec; iSpec++) {
            // tally the number of peaks in the spectrum in these bins
            for (int i = 0; i < spectraByCv[iCv][iSpec].peakMz.length; i++) {
              // Each task writes only its own chunk row, so counting needs no locking.
              binOffsets[iCv][chunk][(int) (spectraByCv[iCv][iSpec].peakMz[i] * binScale)]++;
            }
          }
        }
        );

        futures.add(future);
      }
      // All counts must be complete before they are turned into offsets.
      for (Future<?> future : futures) {
        future.get();
      }

      // Exclusive prefix sum across chunks, per bin. Example: chunk counts 3, 0, 2 in one bin
      // become offsets 0, 3, 3 and a bin total of 5.
      for (int iBin = 0; iBin < numBins; iBin++) {
        int offset = 0;
        for (int iChunk = 0; iChunk < numChunks; iChunk++) {
          int binCount = binOffsets[iCv][iChunk][iBin];
          // for each chunk, shift the offsets by the total number of peaks in previous chunks,
          // so that each chunk writes to a unique bin space.
          binOffsets[iCv][iChunk][iBin] = offset;
          offset += binCount;
        }
        binCounts[iCv][iBin] = offset;
      }

      // allocate memory for the m/z bins; the total size is equal to the number of peaks
      binnedPeaks[iCv] = new long[numBins][];
      for (int iBin = 0; iBin < numBins; iBin++) {
        if (binCounts[iCv][iBin] == 0) {
          // Empty bins stay null, and collectCandidates, findPeakRange and scanBounds check for
          // null before using a bin.
          binnedPeaks[iCv][iBin] = null;
        } else {
          binnedPeaks[iCv][iBin] = new long[binCounts[iCv][iBin]];
        }
      }

      futures = new ArrayList<>(numChunks);
      for (int iChunk = 0; iChunk < numChunks; iChunk++) {
        final int chunkFinal = iChunk;
        // fill m/z bins
        Future<?> future = executor.submit(() -> {
          // Chunks cover the same spectrum ranges as in the counting pass, so each chunk writes
          // exactly the slots it counted.
          int startSpec = (int) ((long) chunkFinal * spectraByCv[iCv].length / numChunks);
          int endSpec = (int) ((long) (chunkFinal + 1) * spectraByCv[iCv].length / numChunks);
          for (int iSpec = startSpec; iSpec < endSpec; iSpec++) {
            for (int iPeak = 0; iPeak < spectraByCv[iCv][iSpec].peakMz.length; iPeak++) {
              double mz = spectraByCv[iCv][iSpec].peakMz[iPeak];
              int iStorageBin = (int) (mz * binScale);
              // The peak's position inside its bin, from 0 up to 1, is scaled to 256 steps and
              // shifted to -128..127 so it fits a signed byte. Example: mz * binScale = 1234.75
              // gives bin 1234, shift 0.75 and mzM 64.
              double mzShift = mz * binScale - iStorageBin;
              int mzM = (int) (256.0 * mzShift - 128);
              // The sub-bin byte goes into the top 8 bits, the spectrum index into bits 32 and up,
              // and the intensity float bits into the low 32.
              long packedPfm = ((long) mzM << 56 | (long) iSpec << 32
                  | Float.floatToRawIntBits(spectraByCv[iCv][iSpec].peakIntensities[iPeak]));
              // Chunks cover ascending spectrum ranges and each fills its slots in spectrum order,
              // so every bin ends up sorted by spectrum index, which lowerBoundScan relies on.
              binnedPeaks[iCv][iStorageBin][binOffsets[iCv][chunkFinal][iStorageBin]] = packedPfm;
              binOffsets[iCv][chunkFinal][iStorageBin]++;
            }
          }
        }
        );
        futures.add(future);
      }
      for (Future<?> future : futures) {
        future.get();
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** Performs a binary search for the first scan index having RT greater than or equal to the target. */
  private int lowerBoundRt(float rt, int iCv) {
    int first = 0;
    // count acts as the exclusive upper end of the search range, not a length. The result is
    // spectraByCv[iCv].length when every spectrum is earlier than rt.
    int count = spectraByCv[iCv].length;
    int it;
    while (first < count) {
      it = (first + count) / 2;
      if (spectraByCv[iCv][it].retentionTime < rt) {
        first = it + 1;
      } else {
        count = it;
      }
    }
    return first; //iterator to first element no less than rt
  }

  /**
   * Performs a binary search for the first encountered packed peak having a scan index greater or
   * equal than the target.
   */
  private int lowerBoundScan(long[] peaks, int scanIndex) {
    int first = 0;
    int count = peaks.length;
    int it;
    while (first < count) {
      it = (first + count) / 2;
      // Reads the 24-bit spectrum index from bits 32 to 55. The bin must be sorted by it, as
      // buildBins leaves it. The result is peaks.length if every entry is earlier.
      if (((int) (peaks[it] >> 32) & 0xffffff) < scanIndex) {
        first = it + 1;
      } else {
        count = it;
      }
    }
    return first; //iterator to first element no less than scanIndex
  }

  /** Collects and returns candidate packed peaks from all bins around mz and rt. */
  private long[] collectCandidates(double mz, float rt, int iCv,
      double ppmTol, float rtOffset) {
    // if rt is near an end of the MS2 range, reduce the window to avoid looking out of bounds
    final int firstScan = Math.max(0, lowerBoundRt(rt - rtOffset, iCv));
    final int lastScan = Math.min(spectraByCv[iCv].length - 1,
        lowerBoundRt(rt + rtOffset, iCv));
    final int center = lowerBoundRt(rt, iCv);
    // hwSize is the whole width lastScan - firstScan, and slot hwSize of hwPeaks stands for scan
    // center, so slot i stands for scan center - hwSize + i. When center lies between firstScan
    // and lastScan, this covers every scan from firstScan to lastScan. Example: firstScan 10,
    // center 14 and lastScan 20 give hwSize 10 and 21 slots for scans 4 to 24.
    final int hwSize = lastScan - firstScan;
    long[] hwPeaks = new long[2 * hwSize + 1];

    // Bins that can hold m/z values within ±ppmTol of mz.
    final int fMinMz = (int) (mz * (1 - ppmTol * 1e-6) * binScale);
    final int fMaxMz = (int) (mz * (1 + ppmTol * 1e-6) * binScale);
    // Tolerance in sub-bin steps of 1/256 bin. Example: mz 500, 10 ppm and binScale 50 give about
    // 64 steps, a quarter of a bin.
    final int mzM = (int) Math.ceil(mz * ppmTol * 256 * 1e-6 * binScale);

    for (int searchBin = fMinMz; searchBin <= fMaxMz; searchBin++) {
      if (searchBin < binnedPeaks[iCv].length && binnedPeaks[iCv][searchBin] != null) {
        // The target's position measured from the start of searchBin, in 1/256 steps. It exceeds
        // 255 for bins below the target's bin and is negative above it, so mzMDelta below is the
        // peak's offset from the target in steps, even across bins.
        int offset = (int) (256.0 * (mz * binScale - searchBin));

        // Get the lower part of the list relative to the right edge of hwPeaks.
        int itSecond = lowerBoundScan(binnedPeaks[iCv][searchBin], center);
        // first entry of the second half of the list
        int leftIt = itSecond;
        int rightIt = itSecond;

        // _upper_bound_lite
        while (leftIt >= 0) {
          // Walks down from the first entry at or after center. An index past the end, or an entry
          // after center, is stepped over. The walk stops once a scan lies more than hwSize before
          // center or the start is reached.
          if (leftIt >= binnedPeaks[iCv][searchBin].length) {
            leftIt--;
            continue;
          }
          int leftScanIndex = (int) (binnedPeaks[iCv][searchBin][leftIt] >> 32)
              & 0xffffff;
          if (leftScanIndex > center) {
            if (leftIt != 0) {
              leftIt--; // powwer skip upper lower bound
              continue;
            }
            break;
          }
          int leftDelta = center - leftScanIndex;
          if (leftDelta > hwSize) {
            break;
          }

          // Adding 128 undoes the shift applied when packing, giving the peak's position in steps
          // from the start of searchBin. The arithmetic shift keeps the sign of the top byte.
          int mzMDelta = (int) (binnedPeaks[iCv][searchBin][leftIt] >> 56)
              + 128 - offset;
          int leftPos = hwSize - leftDelta;
          if (mzMDelta < -mzM || mzMDelta > mzM) {
            leftIt--;
            continue;
          }
          // Keeps the most intense peak per scan slot. An unfilled slot reads as intensity 0.0, so
          // any positive intensity replaces it.
          if (Float.intBitsToFloat((int) hwPeaks[leftPos])
              < Float.intBitsToFloat((int) binnedPeaks[iCv][searchBin][leftIt])) {
            // The stored entry swaps the sub-bin byte for mzMDelta, the offset from the target
            // that the findPrecursorBy methods average.
            hwPeaks[leftPos] = ((long) mzMDelta << 56 | (long) leftScanIndex << 32)
                | (int) binnedPeaks[iCv][searchBin][leftIt];
          }
          leftIt--;
        }

        // Get the second half of the list relative to the left edge of hwPeaks.
        // _lower_bound_lite()
        while (rightIt < binnedPeaks[iCv][searchBin].length) {
          // Mirrors the left walk, going up from the same start. An entry exactly at center is
          // therefore offered to slot hwSize twice, which changes nothing.
          int rightScanIndex = (int) (binnedPeaks[iCv][searchBin][rightIt] >> 32)
              & 0xffffff;
          if (rightScanIndex < center) {
            if (rightIt == binnedPeaks[iCv][searchBin].length - 1) {
              break; // reached the end
            }
            rightIt++; // power skip lower upper bound
            continue;
          }
          int rightDelta = rightScanIndex - center;
          if (rightDelta > hwSize) {
            break; // exceeded the width of hwPeaks
          }

          int mzMDelta = (int) (binnedPeaks[iCv][searchBin][rightIt] >> 56)
              + 128 - offset;
          int rightPos = hwSize + rightDelta;
          if (mzMDelta < -mzM || mzMDelta > mzM) {
            rightIt++;
            continue;
          }
          if (Float.intBitsToFloat((int) hwPeaks[rightPos])
              < Float.intBitsToFloat((int) binnedPeaks[iCv][searchBin][rightIt])) {
            hwPeaks[rightPos] = ((long) mzMDelta << 56 | (long) rightScanIndex << 32)
                | (int) binnedPeaks[iCv][searchBin][rightIt];
          }
          rightIt++;
        }
      }
    }
    // Slots with no peak still have zero in both the delta and scan fields. Those standing for
    // real scans get their scan index with zero intensity. Those before scan 0 are trimmed from
    // the left, and the first one past the last spectrum ends the trace. Example: center 2 and
    // hwSize 4 make slots 0 and 1 stand for scans -2 and -1, so validLeft becomes 2.
    int validLeft = 0;
    int validRight = hwPeaks.length - 1;
    for (int i = 0; i < hwPeaks.length; i++) {
      if (hwPeaks[i] >> 56 == 0 && ((int) (hwPeaks[i] >> 32) & 0xffffff) == 0) {
        int scanIdx = center - hwSize + i;
        if (scanIdx < 0 || scanIdx >= spectraByCv[iCv].length) {
          if (scanIdx < 0) {
            validLeft = Math.max(i + 1, validLeft);
          } else {
            validRight = i - 1;
            break;
          }
        } else {
          // Writes scanIdx into bits 32 to 55 and leaves the other bits as they were.
          hwPeaks[i] = (hwPeaks[i] & ~0xFFFFFF00000000L) | ((long) scanIdx & 0xFFFFFF) << 32;
        }
      }
    }
    if (validLeft != 0 || validRight != hwPeaks.length - 1) {
      hwPeaks = Arrays.copyOfRange(hwPeaks, validLeft, validRight + 1);
    }
    return hwPeaks;
  }

  /** Identifies and returns a precursor using the "fit" method. */
  public PrecursorResult findPrecursorByFit(double mz, float rt, int cv,
      double ppmTol, float rtOffset, int minTraceLen) {
    // cvs is sorted, so a negative result means the CV was never seen in the input spectra, and
    // the run then ends.
    int iCv = Arrays.binarySearch(cvs, cv);
    if (iCv < 0) {
      System.err.println("\nCould not find the MS2 FAIMS CV " + cv
          + " from the MS1 scans. Please check your data.");
      System.exit(1);
    }

    PrecursorResult result = new PrecursorResult();
    // One packed entry per scan, in ascending scan order, with zero intensity for scans without a
    // matching peak.
    long[] hwPeaks = collectCandidates(mz, rt, iCv, ppmTol, rtOffset);
    // An empty PrecursorResult, with every field zero, means no precursor was found.
    if (hwPeaks.length < minTraceLen) {
      return result;
    }

    float[] peakRts = new float[hwPeaks.length];
    float[] intensities = new float[hwPeaks.length];
    // Decodes each slot's scan index into its retention time, and its low bits back into the float
    // intensity.
    for (int i = 0; i < hwPeaks.length; i++) {
      int idx = (int) (hwPeaks[i] >> 32) & 0xffffff;
      peakRts[i] = spectraByCv[iCv][idx].retentionTime;
      intensities[i] = Float.intBitsToFloat((int) hwPeaks[i]);
    }

    float[] axis = new float[peakRts.length];
    float[] signal = new float[intensities.length];
    // SignalUtils fills axis and signal, each as long as the trace. The signal is then smoothed
    // and clamped at zero.
    SignalUtils.resampleUniform(peakRts, intensities, axis, signal);
    signal = SignalUtils.quadraticSmooth(signal);
    for (int i = 0; i < signal.length; i++) {
      if (signal[i] < 0) {
        signal[i] = 0;
      }
    }

    // Grid points per unit of retention time, used to turn a retention time into an axis index.
    // Example: an axis from 10.0 to 12.0 with 21 points gives 10, so rt 11.05 maps to index 10.
    double gridScale = (axis.length - 1) / (axis[axis.length - 1] - axis[0]);
    int middleIdx = Math.min(axis.length - 1, Math.max(0, (int) ((rt - axis[0]) * gridScale)));
    // Indices for rt ± rtOffset, clamped to the array. fromSearch can exceed toSearch when rt lies
    // outside the axis, which leaves maxSignal at -1.
    int fromSearch = Math.max(0, (int) ((rt - rtOffset - axis[0]) * gridScale));
    int toSearch = Math.min(intensities.length - 1,
        (int) ((rt + rtOffset - axis[0]) * gridScale));
    float maxSignal = -1;
    float lowerSignal = Float.MAX_VALUE;
    for (int i = fromSearch; i <= toSearch; i++) {
      if (signal[i] > maxSignal) {
        maxSignal = signal[i];
      }
    }
    for (float s : signal) {
      if (s < lowerSignal) {
        lowerSignal = s;
      }
    }
    // lowerSignal cannot be negative after clamping, so this test rejects an empty search window.
    if (maxSignal < 0 || lowerSignal < 0) {
      return result;
    }

    // Boundary valleys must lie below 30% of the way from the trace minimum to the search-window
    // maximum. Example: a minimum of 0 and a maximum of 1000 give a cut of 300.
    float intensityCut = lowerSignal + (maxSignal - lowerSignal) * 0.3f;
    // First derivative
    float[] convSig = new float[signal.length - 1];
    for (int i = 0; i < signal.length - 1; i++) {
      convSig[i] = signal[i + 1] - signal[i];
    }

    int leftLimit = 0;
    int rightLimit = signal.length - 1;
    // Scanning right from middleIdx, the first local minimum (falling or flat, then rising) whose
    // value is below the cut becomes the right limit. Otherwise the limit stays at the end of the
    // trace. The left limit is found the same way, moving down.
    for (int i = middleIdx; i < convSig.length - 1; i++) {
      if ((convSig[i] <= 0 && convSig[i + 1] > 0 || convSig[i] < 0 && convSig[i + 1] >= 0)
          && signal[i + 1] < intensityCut) {
        rightLimit = i + 1;
        break;
      }
    }
    for (int i = Math.min(convSig.length - 2, middleIdx - 1); i >= 0; i--) {
      if ((convSig[i] <= 0 && convSig[i + 1] > 0 || convSig[i] < 0 && convSig[i + 1] >= 0)
          && signal[i + 1] < intensityCut) {
        leftLimit = i + 1;
        break;
      }
    }

    // Too few grid points between the limits.
    if (rightLimit - leftLimit + 1 < minTraceLen) {
      return new PrecursorResult();
    }

    float maxIntensity = -1;
    float bestRt = -1;
    // Finds the apex of the smoothed signal between the limits.
    for (int i = leftLimit; i <= rightLimit; i++) {
      if (signal[i] > maxIntensity) {
        maxIntensity = signal[i];
        bestRt = axis[i];
      }
    }

    // Rejects a trace with no positive signal, or one whose apex is farther than rtOffset from rt.
    if (maxIntensity <= 0 || Math.abs(bestRt - rt) > rtOffset) {
      return new PrecursorResult();
    }

    double interMz = 0;
    double intensitySum = 0;
    int validScans = 0;
    // Averages mzMDelta over the raw scans whose retention times fall between the limits, weighted
    // by intensity. Scans above 0.001 count towards minTraceLen.
    for (int i = 0; i < intensities.length; i++) {
      if (peakRts[i] >= axis[leftLimit] && peakRts[i] <= axis[rightLimit]) {
        intensitySum += intensities[i];
        interMz += (hwPeaks[i] >> 56) * intensities[i];
        if (intensities[i] > 0.001) {
          validScans++;
        }
      }
    }
    if (validScans < minTraceLen) {
      return new PrecursorResult();
    }
    if (intensitySum > 0.00001) {
      double meanDeltaM = interMz / intensitySum;
      // Converts the mean offset from 1/256-bin steps to ppm, since one step is 1 / (256 *
      // binScale) m/z. Example: a mean of 10 steps, binScale 50 and mz 500 give 0.00078125 m/z, or
      // 1.5625 ppm.
      double deltaPpm = 1e6 * meanDeltaM / (256 * mz * binScale);
      // The reported intensity is the apex height minus the mean of the smoothed signal at the two
      // limits. precursorMz is mz corrected by the measured ppm offset.
      result = new PrecursorResult(
          (float) (maxIntensity - (signal[leftLimit] + signal[rightLimit]) * 0.5),
          mz * (1 + deltaPpm * 1e-6), deltaPpm,
          bestRt, axis[leftLimit], axis[rightLimit]);
    }
    return result;
  }

  /** Identifies and returns a precursor using the "apex" method. */
  public PrecursorResult findPrecursorByApex(double mz, float rt, int cv,
      double ppmTol, float rtOffset, int minTraceLen) {
    int iCv = Arrays.binarySearch(cvs, cv);
    if (iCv < 0) {
      System.err.println("\nCould not find the MS2 FAIMS CV " + cv
          + " from the MS1 scans. Please check your data.");
      System.exit(1);
    }

    long[] hwPeaks = collectCandidates(mz, rt, iCv, ppmTol, rtOffset);
    if (hwPeaks.length < minTraceLen) {
      return new PrecursorResult();
    }

    float[] peakRts = new float[hwPeaks.length];
    float[] intensities = new float[hwPeaks.length];
    for (int i = 0; i < hwPeaks.length; i++) {
      int idx = (int) (hwPeaks[i] >> 32) & 0xffffff;
      peakRts[i] = spectraByCv[iCv][idx].retentionTime;
      intensities[i] = Float.intBitsToFloat((int) hwPeaks[i]);
    }

    // peakRts ascends with scan index. A miss gives the first entry after rt, clamped to the last
    // entry.
    int peakPos = Arrays.binarySearch(peakRts, rt);
    if (peakPos < 0) {
      peakPos = Math.min(peakRts.length - 1, -peakPos - 1);
    }

    // The scan nearest rt must itself lie within rtOffset.
    if (Math.abs(peakRts[peakPos] - rt) > rtOffset) {
      return new PrecursorResult();
    }

    int leftLimit = 0;
    int rightLimit = peakRts.length - 1;
    // Extends right from peakPos until a scan is rtOffset or more past rt, or two consecutive
    // scans are below 0.001. The loop stops one short of the end so i + 1 stays valid; otherwise
    // rightLimit stays at the end.
    for (int i = peakPos; i < peakRts.length - 1; i++) {
      if (peakRts[i] < rt) {
        continue;
      }
      if (peakRts[i] - rt >= rtOffset) {
        rightLimit = i;
        break;
      }
      if (intensities[i] < 0.001f && intensities[i + 1] < 0.001f) {
        rightLimit = i; // stop when encountered no-hit zero streak
        break;
      }
    }
    // Mirrors the right walk going down. It stops at index 1 so i - 1 stays valid; otherwise
    // leftLimit stays 0.
    for (int i = peakPos - 1; i > 0; i--) {
      if (peakRts[i] > rt) {
        continue;
      }
      if (rt - peakRts[i] >= rtOffset) {
        leftLimit = i;
        break;
      }
      if (intensities[i] < 0.001f && intensities[i - 1] < 0.001f) {
        leftLimit = i; // stop when encountered no-hit zero streak
        break;
      }
    }

    double meanDeltaM = 0;
    double intensitySum = 0;
    int validScans = 0;
    float maxIntensity = 0;
    float bestRt = 0;
    // Only scans above 0.001 contribute to the weighted offset, the scan count and the apex. Here
    // the apex is the largest raw intensity rather than a smoothed one.
    for (int i = leftLimit; i <= rightLimit; i++) {
      float intensity = intensities[i];
      if (intensity > 0.001f) {
        intensitySum += intensity;
        meanDeltaM += (hwPeaks[i] >> 56) * intensity;
        validScans++;
        if (intensity > maxIntensity) {
          maxIntensity = intensity;
          bestRt = peakRts[i];
        }
      }
    }

    if (validScans < minTraceLen) {
      return new PrecursorResult();
    }

    if (intensitySum > 0.001) {
      meanDeltaM /= intensitySum;
      double deltaPpm = 1e6 * meanDeltaM / (256 * mz * binScale);
      // Unlike the other two methods, the intensity here is the raw apex with no baseline
      // subtracted, and the start and end come from raw scan times.
      return new PrecursorResult(
          maxIntensity,
          mz * (1 + deltaPpm * 1e-6), deltaPpm,
          bestRt, peakRts[leftLimit], peakRts[rightLimit]);
    }
    return new PrecursorResult();
  }

  /** Identifies and returns a precursor using the "MaxRange" method. */
  public PrecursorResult findPrecursorByMaxRange(double mz, float rt, int cv,
      double ppmTol, float rtOffset, int minTraceLen) {
    // Initial half-width in scans. findPeakRange doubles it while the peak may extend past the
    // window.
    final int hwSize = 8;

    int iCv = Arrays.binarySearch(cvs, cv);
    if (iCv < 0) {
      System.err.println("\nCould not find the MS2 FAIMS CV " + cv
          + " from the MS1 scans. Please check your data.");
      System.exit(1);
    }

    // null means no trace long enough or no acceptable peak.
    PeakRange range = findPeakRange(mz, rt, iCv, hwSize, ppmTol, rtOffset, minTraceLen);
    if (range == null) {
      return new PrecursorResult();
    }

    float maxIntensity = -1;
    float bestRt = -1;
    for (int i = range.firstIndex; i <= range.lastIndex; i++) {
      if (range.smoothed[i] > maxIntensity) {
        maxIntensity = range.smoothed[i];
        bestRt = range.axis[i];
      }
    }

    if (maxIntensity <= 0 || Math.abs(bestRt - rt) > rtOffset) {
      return new PrecursorResult();
    }

    double meanDeltaM = 0;
    double intensitySum = 0;
    int validScans = 0;
    for (int i = 0; i < range.intensities.length; i++) {
      if (range.peakRts[i] >= range.axis[range.firstIndex]
          && range.peakRts[i] <= range.axis[range.lastIndex]) {
        intensitySum += range.intensities[i];
        meanDeltaM += (range.packedPeaks[i] >> 56) * range.intensities[i];
        if (range.intensities[i] > 0.001) {
          validScans++;
        }
      }
    }
    if (validScans < minTraceLen) {
      return new PrecursorResult();
    }

    if (intensitySum > 0.00001) {
      meanDeltaM /= intensitySum;
      double deltaPpm = 1e6 * meanDeltaM / (256 * mz * binScale);
      // Uses the same baseline-subtracted height as findPrecursorByFit, taking the smoothed values
      // at the range ends.
      return new PrecursorResult(
          (float) (maxIntensity - (range.smoothed[range.firstIndex]
              + range.smoothed[range.lastIndex]) * 0.5),
          mz * (1 + deltaPpm * 1e-6), deltaPpm,
          bestRt, range.axis[range.firstIndex], range.axis[range.lastIndex]);
    }
    return new PrecursorResult();
  }

  /** Quantifies the first {@code numPredecessors} isotopic peaks of the target precursor. */
  public PrecursorResult[] quantifyPrecursors(int frameId, double mz, float rt, int charge,
      double ppmTol, float rtOffset, int numPredecessors) {
    // Holds up to three frames: the requested MS1 frame and its neighbours in frame-id order.
    // Missing or empty ones are skipped.
    List<long[]> neighbors = new ArrayList<>(2 * 1 + 1);

    // ms1FrameIds is sorted. A frame id that is not an MS1 frame ends the run.
    int mapIndex = Arrays.binarySearch(ms1FrameIds, frameId);
    if (mapIndex < 0) {
      System.err.println("Frame " + frameId + " is not found in the MS1 scans. "
          + "Please check your data.");
      System.exit(1);
    }
    for (int iShift = -1; iShift <= 1; iShift++) {
      if (mapIndex + iShift < 0
          || mapIndex + iShift >= ms1FrameIds.length) {
        continue;
      }
      long[] framePeaks = this.framePeaks[ms1FrameIds[mapIndex + iShift]];
      if (framePeaks == null || framePeaks.length <= 0) {
        continue;
      }
      neighbors.add(framePeaks);
    }

    // Isotope i is searched at mz + i * NEUTRON / charge. Example: mz 500 and charge 2 give about
    // 500.5017 for i = 1.
    final float NEUTRON = 1.0033548f;
    // In this method rt is compared with ion mobility, not retention time, and rtOffset serves as
    // the ion mobility tolerance.
    final float IM_RANGE = rtOffset;

    // Absolute m/z tolerance taken from the monoisotopic mz and used unchanged for every isotope.
    double delta5k = mz * ppmTol * 1e-6;
    double[] mzs = new double[numPredecessors];
    double[] intensities = new double[numPredecessors];
    double[] deltaMs = new double[numPredecessors];
    for (int i = 0; i < numPredecessors; i++) {
      double searchMz = mz + i * NEUTRON / charge;
      mzs[i] = searchMz;

      // look up the neighboring frames
      for (long[] frame : neighbors) {
        // Key range of the tolerance window. rj is the first entry at or beyond the upper key,
        // clamped to the last entry, so the inclusive loop can read one entry past the window; the
        // m/z test below filters it out.
        int slider1 = (int) mzToKey(searchMz - delta5k);
        int slider2 = (int) mzToKey(searchMz + delta5k);
        int ri = lowerBoundMz(frame, slider1, 0);
        int rj = Math.min(lowerBoundMz(frame, slider2, ri), frame.length - 1);

        double maxIntensity = 0;
        double deltaM = 0;
        for (int it = ri; it <= rj; it++) {
          // Keeps only entries whose ion mobility is within IM_RANGE of rt and whose m/z is within
          // delta5k of searchMz.
          if (!(Math.abs(indexToIm((int) (frame[it] >>> 23) & 0xfff) - rt) < IM_RANGE)
              || !(Math.abs(indexToMz((int) (frame[it] >>> 35 & 0x1fffffff)) - searchMz)
                  < delta5k)) {
            continue;
          }
          // Per frame, only the most intense matching peak counts, together with its m/z error in
          // ppm.
          if ((frame[it] & 0x7fffff) > maxIntensity) {
            maxIntensity = frame[it] & 0x7fffff;
            deltaM = (indexToMz((int) (frame[it] >>> 35 & 0x1fffffff)) - searchMz)
                * 1e6 / searchMz;
          }
        }
        // Intensities are summed over frames. deltaMs holds an intensity-weighted sum, which is
        // divided by the summed intensity when the results are built.
        intensities[i] += maxIntensity;
        // will normalize it at the end
        deltaMs[i] += deltaM * maxIntensity;
      }
    }

    PrecursorResult[] result = new PrecursorResult[numPredecessors];
    for (int i = 0; i < numPredecessors; i++) {
      // Isotopes with no intensity above 0.001 get an empty result. Filled results have zero
      // retention times.
      if (intensities[i] > 0.001) {
        result[i] = new PrecursorResult((float) intensities[i], mzs[i],
            deltaMs[i] / intensities[i], 0, 0, 0);
      } else {
        result[i] = new PrecursorResult();
      }
    }
    return result;
  }

  // ion mobility is stored in steps of 0.002
  private static int imToIndex(float mobility) {
    // Multiplies by 499.99997 and truncates, giving steps of 0.002. readMs1Peaks rejects indices
    // above 2047.
    return (int) (mobility * 499.99997f);
  }

  public static float indexToIm(int index) {
    return index * 0.002f;
  }

  private static final double MZ_PRECISION = 1e-5;

  private static long mzToKey(double mz) {
    // Rounds m/z to units of 1e-5. Example: 500.123456 becomes 50012346, and indexToMz maps that
    // key back to 500.12346.
    return Math.round(mz * 100000.0);
  }

  private static double indexToMz(int index) {
    return index * MZ_PRECISION;
  }

  /**
   * Identifies and returns a range of packed peaks that represent the signal of a precursor
   * identified using the "MaxRange" method.
   */
  private PeakRange findPeakRange(double mz, float rt, int iCv, int hwSize,
      double ppmTol, float rtOffset, int minTraceLen) {
    final int center = lowerBoundRt(rt, iCv);

    // Unlike collectCandidates, the window here is exactly hwSize scans on each side of center,
    // independent of rtOffset. The bin walk and gap filling below work the same way.
    long[] hwPeaks = new long[2 * hwSize + 1];

    final int fMinMz = (int) (mz * (1 - ppmTol * 1e-6) * binScale);
    final int fMaxMz = (int) (mz * (1 + ppmTol * 1e-6) * binScale);
    final int mzM = (int) Math.ceil(mz * ppmTol * 256 * 1e-6 * binScale);

    for (int searchBin = fMinMz; searchBin <= fMaxMz; searchBin++) {
      if (searchBin < binnedPeaks[iCv].length && binnedPeaks[iCv][searchBin] != null) {
        int offset = (int) (256.0 * (mz * binScale - searchBin));

        // Get the lower part of the list relative to the right edge of hwPeaks.
        int itSecond = lowerBoundScan(binnedPeaks[iCv][searchBin], center);
        // first entry of the second half of the list
        int leftIt = itSecond;
        int rightIt = itSecond;

        // _upper_bound_lite
        while (leftIt >= 0) {
          if (leftIt >= binnedPeaks[iCv][searchBin].length) {
            leftIt--;
            continue;
          }
          int leftScanIndex = (int) (binnedPeaks[iCv][searchBin][leftIt] >> 32)
              & 0xffffff;
          if (leftScanIndex > center) {
            if (leftIt != 0) {
              leftIt--; // powwer skip upper lower bound
              continue;
            }
            break;
          }
          int leftDelta = center - leftScanIndex;
          if (leftDelta > hwSize) {
            break;
          }

          int mzMDelta = (int) (binnedPeaks[iCv][searchBin][leftIt] >> 56)
              + 128 - offset;
          int leftPos = hwSize - leftDelta;
          if (mzMDelta < -mzM || mzMDelta > mzM) {
            leftIt--;
            continue;
          }
          if (Float.intBitsToFloat((int) hwPeaks[leftPos])
              < Float.intBitsToFloat((int) binnedPeaks[iCv][searchBin][leftIt])) {
            hwPeaks[leftPos] = ((long) mzMDelta << 56 | (long) leftScanIndex << 32)
                | (int) binnedPeaks[iCv][searchBin][leftIt];
          }
          leftIt--;
        }

        // Get the second half of the list relative to the left edge of hwPeaks.
        // _lower_bound_lite()
        while (rightIt < binnedPeaks[iCv][searchBin].length) {
          int rightScanIndex = (int) (binnedPeaks[iCv][searchBin][rightIt] >> 32)
              & 0xffffff;
          if (rightScanIndex < center) {
            if (rightIt == binnedPeaks[iCv][searchBin].length - 1) {
              break; // reached the end
            }
            rightIt++; // power skip lower upper bound
            continue;
          }
          int rightDelta = rightScanIndex - center;
          if (rightDelta > hwSize) {
            break; // exceeded the width of hwPeaks
          }

          int mzMDelta = (int) (binnedPeaks[iCv][searchBin][rightIt] >> 56)
              + 128 - offset;
          int rightPos = hwSize + rightDelta;
          if (mzMDelta < -mzM || mzMDelta > mzM) {
            rightIt++;
            continue;
          }
          if (Float.intBitsToFloat((int) hwPeaks[rightPos])
              < Float.intBitsToFloat((int) binnedPeaks[iCv][searchBin][rightIt])) {
            hwPeaks[rightPos] = ((long) mzMDelta << 56 | (long) rightScanIndex << 32)
                | (int) binnedPeaks[iCv][searchBin][rightIt];
          }
          rightIt++;
        }
      }
    }

    int validLeft = 0;
    int validRight = hwPeaks.length - 1;
    for (int i = 0; i < hwPeaks.length; i++) {
      if (hwPeaks[i] >> 56 == 0 && ((int) (hwPeaks[i] >> 32) & 0xffffff) == 0) {
        int scanIdx = center - hwSize + i;
        if (scanIdx < 0 || scanIdx >= spectraByCv[iCv].length) {
          if (scanIdx < 0) {
            validLeft = Math.max(i + 1, validLeft);
          } else {
            validRight = i - 1;
            break;
          }
        } else {
          hwPeaks[i] = (hwPeaks[i] & ~0xFFFFFF00000000L) | ((long) scanIdx & 0xFFFFFF) << 32;
        }
      }
    }

    if (validLeft != 0 || validRight != hwPeaks.length - 1) {
      hwPeaks = Arrays.copyOfRange(hwPeaks, validLeft, validRight + 1);
    }

    // Too few scans are left after trimming.
    if (hwPeaks.length < minTraceLen) {
      return null;
    }

    float[] peakRts = new float[hwPeaks.length];
    float[] intensities = new float[hwPeaks.length];
    for (int i = 0; i < hwPeaks.length; i++) {
      int idx = (int) (hwPeaks[i] >> 32) & 0xffffff;
      peakRts[i] = spectraByCv[iCv][idx].retentionTime;
      intensities[i] = Float.intBitsToFloat((int) hwPeaks[i]);
    }

    float[] axis = new float[peakRts.length];
    float[] signal = new float[intensities.length];
    SignalUtils.resampleUniform(peakRts, intensities, axis, signal);
    // This method smooths with gaussianSmooth, where findPrecursorByFit uses quadraticSmooth.
    signal = SignalUtils.gaussianSmooth(signal);
    for (int i = 0; i < signal.length; i++) {
      if (signal[i] < 0) {
        signal[i] = 0;
      }
    }

    // middleIdx is the first axis point at or after rt, clamped to the last point.
    int middleIdx = Arrays.binarySearch(axis, rt);
    if (middleIdx < 0) {
      middleIdx = -1 * middleIdx - 1;
    }
    middleIdx = Math.min(signal.length - 1, middleIdx);
    // fromSearch is the axis point at rt - rtOffset or the last one before it, possibly -1.
    // toSearch is the point at rt + rtOffset or the first one after it, possibly axis.length.
    // findPeakBounds treats both as exclusive.
    int fromSearch = Arrays.binarySearch(axis, rt - rtOffset);
    if (fromSearch < 0) {
      fromSearch = -1 * fromSearch - 2;
    }
    int toSearch = Arrays.binarySearch(axis, rt + rtOffset);
    if (toSearch < 0) {
      toSearch = -1 * toSearch - 1;
    }

    // Holds the apex index (-1 if none), the first index, and one past the last index of the peak,
    // or is null.
    int[] peakRange = findPeakBounds(signal, middleIdx, fromSearch, toSearch);
    if (peakRange == null) {
      return null;
    }

    // widen the window if the peak may extend beyond it
    int[] specRange = scanBounds(fMinMz, fMaxMz, binnedPeaks[iCv]);
    // Retries with twice the half-width in three cases: no local maximum was found and data exists
    // beyond both ends of the window; the peak starts at the window's first slot and earlier scans
    // exist; or the peak ends at the last slot and later scans exist. hwSize < 512 stops the
    // doubling at 512.
    if (((peakRange[0] == -1 && (((int) (hwPeaks[peakRange[1]] >> 32) & 0xffffff) > specRange[0]
            && ((int) (hwPeaks[peakRange[2] - 1] >> 32) & 0xffffff) < specRange[1]))
        || (peakRange[1] == 0 && ((int) (hwPeaks[peakRange[1]] >> 32) & 0xffffff) > specRange[0])
        || (peakRange[2] == intensities.length
            && ((int) (hwPeaks[peakRange[2] - 1] >> 32) & 0xffffff) < specRange[1]))
        && hwSize < 512) {
      return findPeakRange(mz, rt, iCv, 2 * hwSize, ppmTol, rtOffset, minTraceLen);
    }

    // Converts the exclusive end to an inclusive lastIndex.
    return new PeakRange(peakRange[1], peakRange[2] - 1, hwPeaks, peakRts, axis,
        intensities, signal);
  }

  /** Returns the lowest and highest scan indices stored in the given bins. */
  private static int[] scanBounds(int fMinMz, int fMaxMz, long[][] binnedPeaks) {
    // Each bin is sorted by scan index, so only its first and last entries are read. With no
    // non-null bins the result stays {999999, -1}.
    int minIdx = 999999;
    int maxIdx = -1;
    for (int i = fMinMz; i <= fMaxMz; i++) {
      if (i < binnedPeaks.length && binnedPeaks[i] != null) {
        if (((int) (binnedPeaks[i][0] >> 32) & 0xfffff) < minIdx) {
          minIdx = (int) (binnedPeaks[i][0] >> 32) & 0xfffff;
        }
        if (((int) (binnedPeaks[i][binnedPeaks[i].length - 1] >> 32)
            & 0xfffff) > maxIdx) {
          maxIdx = (int) (binnedPeaks[i][binnedPeaks[i].length - 1] >> 32) & 0xfffff;
        }
      }
    }
    return new int[] {minIdx, maxIdx};
  }

  /** Finds and returns left and right peak boundaries in the spectrum. */
  private static int[] findPeakBounds(float[] signal, int middleIdx, int fromSearch, int toSearch) {
    // First derivative
    float[] convSig = new float[signal.length - 1];
    for (int i = 0; i < signal.length - 1; i++) {
      convSig[i] = signal[i + 1] - signal[i];
    }

    // lb and rb are the outer limits set by deep valleys; -1 means not yet found.
    int lb = -1;
    int rb = -1;
    // Local maxima found while scanning, keyed by index. middleIdx itself counts when its signal
    // is positive.
    IntFloatHashMap localMax = new IntFloatHashMap();
    if (signal[middleIdx] > 0) {
      localMax.put(middleIdx, signal[middleIdx]);
    }
    double prevMax = signal[middleIdx];
    // The right scan runs only when middleIdx is at most signal.length - 5. Otherwise the limit is
    // the end of the signal.
    if (middleIdx <= convSig.length - 4) {
      for (int i = middleIdx + 1; i < convSig.length - 1; i++) {
        // A local minimum at i (falling or flat, then rising) becomes the boundary only if it is
        // below half of the smaller of the previous maximum and the next maximum found ahead at j.
        // Example: maxima of 100 and 60 around a valley of 25 give a cut of 30, so the valley
        // becomes rb; a valley of 35 does not.
        if ((convSig[i - 1] < 0 && convSig[i] >= 0)
            || (convSig[i - 1] <= 0 && convSig[i] > 0)) {
          for (int j = i + 1; j < convSig.length; j++) {
            if ((convSig[j - 1] > 0 && convSig[j] <= 0)
                || (convSig[j - 1] >= 0 && convSig[j] < 0)) {
              if (signal[i] < 0.5 * Math.min(prevMax, signal[j])) {
                rb = i;
              }
              break;
            }
          }
        } else if ((convSig[i - 1] > 0 && convSig[i] <= 0)
            || (convSig[i - 1] >= 0 && convSig[i] < 0)) {
          // Otherwise a local maximum at i is recorded and becomes prevMax.
          localMax.put(i, signal[i]);
          prevMax = signal[i];
        }
        if (rb >= 0) {
          break;
        }
      }
      if (rb < 0) {
        rb = signal.length - 1;
      }
    } else {
      rb = signal.length - 1;
    }
    // The left scan mirrors the right one, moving down from middleIdx, and runs only when
    // middleIdx is at least 4.
    if (middleIdx >= 4) {
      for (int i = middleIdx - 1; i > 1; i--) {
        if ((convSig[i - 1] < 0 && convSig[i] >= 0)
            || (convSig[i - 1] <= 0 && convSig[i] > 0)) {
          for (int j = i - 1; j > 0; j--) {
            if ((convSig[j - 1] > 0 && convSig[j] <= 0)
                || (convSig[j - 1] >= 0 && convSig[j] < 0)) {
              if (signal[i] < 0.5 * Math.min(prevMax, signal[j])) {
                lb = i;
              }
              break;
            }
          }
        } else if ((convSig[i - 1] > 0 && convSig[i] <= 0)
            || (convSig[i - 1] >= 0 && convSig[i] < 0)) {
          localMax.put(i, signal[i]);
          prevMax = signal[i];
        }
        if (lb >= 0) {
          break;
        }
      }
      if (lb < 0) {
        lb = 0;
      }
    } else {
      lb = 0;
    }

    // Picks the highest recorded maximum strictly between fromSearch and toSearch.
    int maxAt = -1;
    double maxValue = -1;
    if (!localMax.isEmpty()) {
      for (IntFloatPair pair : localMax.keyValuesView()) {
        if (pair.getTwo() > maxValue && pair.getOne() > fromSearch
            && pair.getOne() < toSearch) {
          maxAt = pair.getOne();
          maxValue = pair.getTwo();
        }
      }
      if (maxAt < 0) { // local maxima are all outside the range of [fromSearch, toSearch]
        return null;
      }
      int lb2;
      int rb2;

      // Peak edges are where the signal drops below 1% of the apex, with that threshold capped at
      // 1. Example: an apex of 50 gives 0.5; an apex of 500 gives 1.
      double needIntensity = Math.min(maxValue * 0.01, 1);

      rb2 = maxAt;
      // Walks out from the apex until the signal falls below needIntensity or the walk reaches rb
      // or lb.
      while (rb2 < rb) {
        if (signal[rb2] < needIntensity) {
          break;
        }
        rb2++;
      }
      lb2 = maxAt;
      while (lb2 > lb) {
        if (signal[lb2] < needIntensity) {
          break;
        }
        lb2--;
      }

      lb2 = Math.max(lb2, lb);
      rb2 = Math.min(rb2, rb);

      // Rejects peaks spanning fewer than three points, or peaks that do not contain middleIdx.
      if (rb2 - lb2 <= 1 || middleIdx < lb2 || middleIdx > rb2) {
        return null;
      }
      // The end index is exclusive.
      return new int[] {maxAt, lb2, rb2 + 1};
    } else {
      // With no local maximum the whole signal is returned, and -1 marks that no apex was chosen.
      return new int[] {-1, 0, signal.length};
    }
  }

  /**
   * Lower bound on the m/z key within a frame, starting from startIndex. The unsigned shift reads
   * the key without sign extension. The result is frame.length if every key is smaller.
   */
  private int lowerBoundMz(long[] frame, int needMz, int startIndex) {
    int first = startIndex;
    int count = frame.length;
    int it;
    while (first < count) {
      it = (first + count) / 2;
      if ((int) (frame[it] >>> 35) < needMz) {
        first = it + 1;
      } else {
        count = it;
      }
    }
    return first; //iterator to first element no less than mz
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call, so the compiler lets any Throwable through
    // unchecked. Callers write throw sneakyThrow(t) so the compiler sees that path end.
    throw (T) thrown;
  }

  /** Contains a precursor peak range identified using the "MaxRange" method. */
  private static class PeakRange {

    /**
     * Inclusive indices into axis and smoothed. packedPeaks, peakRts and intensities hold one
     * entry per scan slot and are not resampled.
     */
    final int firstIndex;
    final int lastIndex;
    final long[] packedPeaks;
    final float[] peakRts;
    final float[] axis;
    final float[] intensities;
    final float[] smoothed;

    public PeakRange(int firstIndex, int lastIndex, long[] packedPeaks,
        float[] peakRts, float[] axis, float[] intensities, float[] smoothed) {
      this.firstIndex = firstIndex;
      this.lastIndex = lastIndex;
      this.packedPeaks = packedPeaks;
      this.peakRts = peakRts;
      this.axis = axis;
      this.intensities = intensities;
      this.smoothed = smoothed;
    }
  }

  /** Stores a result of precursor identification, along with scores used for filtering. */
  public static class PrecursorResult implements Comparable {

    public final double precursorMz;
    public final double mzErrorPpm;
    public final float apexRt;
    public final float startRt;
    public final float endRt;
    public final float intensity;

    /**
     * Mutable scores that start at 1; nothing in this class changes them.
     */
    public double qualityScore = 1;
    public double purityScore = 1;
    public double correlation = 1;
    public double rawMass;
    public boolean selected = false;
    public int charge = 0;

    public PrecursorResult(float intensity, double precursorMz, double mzErrorPpm,
        float apexRt, float startRt, float endRt) {
      this.intensity = intensity;
      this.precursorMz = precursorMz;
      this.mzErrorPpm = mzErrorPpm;
      this.apexRt = apexRt;
      this.startRt = startRt;
      this.endRt = endRt;
    }

    /**
     * All-zero result, returned whenever no precursor is found.
     */
    public PrecursorResult() {
      this.precursorMz = 0;
      this.mzErrorPpm = 0;
      this.intensity = 0;
      this.apexRt = 0;
      this.startRt = 0;
      this.endRt = 0;
    }

    @Override
    public String toString() {
      return precursorMz + "\t" + intensity + "\t" + apexRt + "\t" + startRt + "\t" + endRt;
    }

    public int compareByMz(PrecursorResult o) {
      // m/z values within 0.001 of each other compare as equal, consistent with equals.
      if (precursorMz - o.precursorMz > 0.001) {
        return 1;
      }
      if (precursorMz - o.precursorMz < -0.001) {
        return -1;
      }
      return 0;
    }

    /**
     * Checks and return whether this precursor peak is identical to another peak.
     * I.e. whether their m/z values are within the uniqueness threshold.
     */
    @Override
    public boolean equals(Object obj) {
      final double UNIQ_THRESHOLD = 0.001;
      if (obj instanceof PrecursorResult) {
        PrecursorResult hit = (PrecursorResult) obj;
        return Math.abs(precursorMz - hit.precursorMz) <= UNIQ_THRESHOLD;
      } else {
        return false;
      }
    }

    @Override
    public int compareTo(Object o) {
      // The cast means that comparing with anything other than a PrecursorResult throws
      // ClassCastException.
      return compareByMz((PrecursorResult) o);
    }
  }

}
