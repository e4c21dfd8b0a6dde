/*
 * Recalibrates the m/z values of one run's spectra and measures how far their precursor and
 * fragment masses sit from the reference masses in a map of identified scans. The constructor
 * works in stages, each split into segments that run on the shared executor. First it estimates a
 * per-scan precursor ppm error and an optional isotope offset from MS1 signal. Then it averages
 * errors into binned precursor and fragment correction matrices, rewrites the MS2 spectra with
 * those corrections, and writes mzML and mzBIN outputs. Finally it summarises errors before and
 * after correction, reading them from scans that did not feed the matrices. The static helpers bin
 * and interpolate corrections and save or load the precursor matrix together with the per-scan
 * offsets.
 */
package unnamed;

import edu.umich.andykong.msfragger.ArrayTrimmer;
import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.PeakSpectrum;
import edu.umich.andykong.msfragger.SearchRunner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.DoubleDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntByteHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntObjectHashMap;

import precise.IsotopeDistributionApi;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLWriter;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;
import umich.ms.msfiletoolbox.MsftbxInfo;

/**
 * All computation happens in the constructor; afterwards the object only exposes eight summary
 * statistics, and the remaining members are static helpers.
 */
public class MassCalibrator {

  /**
   * The first four fields hold the median and median absolute deviation of ppm errors for
   * precursors and fragments before correction.
   */
  public final double precursorMeanError;
  public final double precursorErrorSpread;
  public final double fragmentMeanError;
  public final double fragmentErrorSpread;
  /**
   * These four fields hold the same median and median absolute deviation statistics, taken after
   * correction from the updated spectra.
   */
  public final double referenceMeanError;
  public final double referenceErrorSpread;
  public final double referenceFragmentMeanError;
  public final double referenceFragmentErrorSpread;

  /**
   * Blocks on every submitted task in turn, so it returns only after all outputs are written.
   * Checked exceptions from any stage are rethrown unchanged through sneakyThrow.
   */
  public MassCalibrator(ExecutorService executorService,
      SearchRunner.SpectrumFile str, PeakSpectrum[] spectra, Map<Integer, PeakSpectrum> specMap,
      Map<Integer, SearchRunner.ModificationSpec> modMap,
      double[] nIon, double[] cIon, double defaultPrecTol,
      double defaultFragTol, int nThreads, boolean generateMZMLFile, boolean generateFullMzBin,
      boolean deisotope, boolean rtDependent, boolean deisotopeMSMS, boolean dechargeMS,
      boolean deneutralMS, boolean includeMs1) {
    // Stays null when no MS1 spectra are supplied; later stages then skip per-scan precursor
    // estimates and use raw ppm differences alone.
    FragmentIndex est = null;
    try {
      if (spectra != null && spectra.length > 0) {
        est = new FragmentIndex(executorService, nThreads, spectra, defaultPrecTol);
      }
      // Sorting the identified scan keys and splitting them alternately gives two disjoint halves:
      // odd positions feed the correction matrices and even positions feed the error summary. With
      // keys 3,5,8,9,12, keys holds 5,9 and prec holds 3,8, and the unpaired last key 12 is used
      // in neither half.
      Integer[] tmp = modMap.keySet().stream().toArray(Integer[]::new);
      Arrays.parallelSort(tmp);
      int[] keys = new int[tmp.length / 2];
      int[] prec = new int[tmp.length / 2];
      for (int i = 0; i < keys.length; i++) {
        keys[i] = tmp[i * 2 + 1];
        prec[i] = tmp[i * 2];
      }
      var tasks2 = new ArrayList<Future>();
      // Up to eight segments per thread, but never more segments than spectra, so every segment
      // range below is non-empty.
      int nSegments = Math.min(8 * nThreads, specMap.keySet().size());
      Integer[] keys2 = specMap.keySet().stream().toArray(Integer[]::new);
      for (int ii = 0; ii < nSegments; ii++) {
        final int segment = ii;
        final FragmentIndex finalEst = est;
        tasks2.add(executorService.submit(() -> {
          float maxRT = 0;
          double maxFragmentMz = 0;
          double maxPrecursorMz = 0;
          var localEstimates = new IntDoubleHashMap();
          var localIsotopes = new IntByteHashMap();
          // The long casts keep segment * length from overflowing int. For 10 keys in 3 segments
          // the ranges are [0,3), [3,6) and [6,10), covering every index exactly once.
          int start = (int) ((long) segment * (long) keys2.length / (long) nSegments);
          int end = (int) ((long) (segment + 1) * (long) keys2.length / (long) nSegments);
          IsotopeDistributionApi api = new IsotopeDistributionApi();
          try {
            for (int t = start; t < end; t++) {
              int key = keys2[t];
              PeakSpectrum spec = specMap.get(key);
              double precursorMz = spec.selectedMz;
              // Slot 8 is the selected peak, and slot 8 + j lies j isotope spacings away from it,
              // so slots 0 to 16 span eight spacings below and eight above. Slots that are never
              // probed keep a default result, which the checks below treat as empty.
              var ests = new FragmentIndex.PrecursorResult[17];
              for (int k = 0; k < ests.length; k++) {
                ests[k] = new FragmentIndex.PrecursorResult();
              }
              // An identified scan takes its charge from the modification entry's ionType; any
              // other scan uses the charge recorded on the spectrum. A charge of zero or below
              // skips both the estimate and the running maxima.
              int charge = modMap.containsKey(key) ? modMap.get(key).ionType : spec.charge;
              if (charge > 0) {
                if (finalEst != null) {
                  // DELTA is the m/z step added per isotope slot after dividing by charge. PROTON
                  // is subtracted from the selected m/z before multiplying by charge to get the
                  // neutral mass for the theoretical distribution.
                  final double PROTON = 1.00727638f;
                  final float DELTA = 1.0033548f;
                  int prevErrorTrend = 0;
                  // Probes the selected peak and the next two isotopes, stopping at the first slot
                  // whose intensity is not positive. If the intensity falls and then rises by
                  // more than 5%, the rise is treated as a different envelope, and that slot is
                  // reset to an empty result.
                  for (int k = 8; k < 11; k++) {
                    ests[k] = finalEst.findPrecursorByMaxRange(
                        precursorMz + (k - 8) * DELTA / charge, spec.retentionTime,
                        spec.compensationVoltage, defaultPrecTol, 4f, 3);
                    if (ests[k].intensity <= 0) {
                      break;
                    }
                    if (k > 8) {
                      if (ests[k - 1].intensity > ests[k].intensity * 1.05) {
                        prevErrorTrend = -1;
                      } else if (ests[k - 1].intensity < ests[k].intensity * 0.95) {
                        if (prevErrorTrend < 0) {
                          // stop adding isotopic error
                          ests[k] = new FragmentIndex.PrecursorResult();
                          break;
                        } else {
                          prevErrorTrend = 1;
                        }
                      }
                    }
                  }
                  // Probing outward is done only when deisotoping; without it, only slots 8 to 10
                  // are ever filled.
                  if (deisotope) {
                    if (ests[8].intensity > 0) {
                      // assess negative isotopes
                      int prevErrorTrendM = 0;
                      // The starting trend is read from slots 8 and 9 as seen moving leftward. If
                      // intensity already fell from 9 to 8, any later leftward rise of more than
                      // 5% ends the search and its slot is cleared.
                      if (ests[8].intensity > ests[9].intensity * 1.05) {
                        prevErrorTrendM = 1;
                      } else if (ests[8].intensity < ests[9].intensity * 0.95) {
                        prevErrorTrendM = -1;
                      }
                      // Moves down from slot 7 and stops at the first empty slot. Slot 0 is eight
                      // spacings below the selected peak.
                      for (int k = 7; k >= 0; k--) {
                        ests[k] = finalEst.findPrecursorByMaxRange(
                            precursorMz + (k - 8) * DELTA / charge, spec.retentionTime,
                            spec.compensationVoltage, defaultPrecTol, 4f, 3);
                        if (ests[k].intensity <= 0) {
                          break;
                        }
                        if (ests[k].intensity > ests[k + 1].intensity * 1.05) {
                          if (prevErrorTrendM < 0) {
                            // stop adding negative error
                            ests[k] = new FragmentIndex.PrecursorResult();
                            break;
                          } else {
                            prevErrorTrendM = 1;
                          }
                        } else if (ests[k].intensity < ests[k + 1].intensity * 0.95) {
                          prevErrorTrendM = -1;
                        }
                      }
                    }
                    // assess positive isotopes
                    if (ests[10].intensity > 0) {
                      // Continues the upward probe to slot 16, but only when slot 10 was kept. It
                      // seeds the trend from slots 9 and 10 and uses the same rule as the first
                      // probe: a rise after a fall clears that slot and stops.
                      int prevErrorTrendP = 0;
                      if (ests[9].intensity > ests[10].intensity * 1.05) {
                        prevErrorTrendP = -1;
                      } else if (ests[9].intensity < ests[10].intensity * 0.95) {
                        prevErrorTrendP = 1;
                      }
                      for (int k = 11; k < 17; k++) {
                        ests[k] = finalEst.findPrecursorByMaxRange(
                            precursorMz + (k - 8) * DELTA / charge, spec.retentionTime,
                            spec.compensationVoltage, defaultPrecTol, 4f, 3);
                        if (ests[k].intensity <= 0) {
                          break;
                        }
                        if (ests[k - 1].intensity > ests[k].intensity * 1.05) {
                          prevErrorTrendP = -1;
                        } else if (ests[k - 1].intensity < ests[k].intensity * 0.95) {
                          if (prevErrorTrendP < 0) {
                            // stop adding positive error
                            ests[k] = new FragmentIndex.PrecursorResult();
                            break;
                          } else {
                            prevErrorTrendP = 1;
                          }
                        }
                      }
                    }
                  }
                  // bestIso counts how many isotope spacings below the selected peak the chosen
                  // monoisotopic peak lies. It stays 0 unless deisotoping finds a better-fitting
                  // start.
                  int bestIso = 0;
                  if (deisotope) {
                    int nestimates = 0;
                    // Counts consecutive filled slots from 8 upward, stopping at the first gap;
                    // this caps how many theoretical isotopes are compared.
                    for (int k = 8; k < ests.length; k++) {
                      if (ests[k].intensity > 0) {
                        nestimates += 1;
                      } else {
                        break;
                      }
                    }
                    if (nestimates > 1) {
                      double[] isotopes = api
                          .getTheoIsotopeDistribution((precursorMz - PROTON) * charge);
                      // The theoretical distribution is truncated to the number of observed peaks
                      // so that each correlation compares windows of equal length.
                      int nActiveIsotopes = Math.min(isotopes.length, nestimates);
                      if (nActiveIsotopes < isotopes.length) {
                        isotopes = Arrays.copyOf(isotopes, nActiveIsotopes);
                      }
                      // Candidate k correlates the window starting k slots below the selected
                      // peak. Entries stay at -2 once an empty slot is hit, so those candidates
                      // can never be chosen.
                      double[] correlations = new double[9];
                      Arrays.fill(correlations, -2);
                      for (int k = 0; k < correlations.length; k++) {
                        if (ests[8 - k].intensity <= 0) {
                          break;
                        }
                        correlations[k] = SignalUtils
                            .correlation(ests, 8 - k, 8 - k + nActiveIsotopes, isotopes);
                      }
                      // Because the maximum starts at 0, candidates with zero or negative
                      // correlation are never picked. A shifted start is kept only if its
                      // correlation is above 0.5, and only nonzero shifts are recorded in
                      // localIsotopes.
                      double maxCorrelation = 0;
                      for (int k = 0; k < correlations.length; k++) {
                        if (correlations[k] > maxCorrelation) {
                          maxCorrelation = correlations[k];
                          bestIso = k;
                        }
                      }
                      if (bestIso != 0 && correlations[bestIso] > 0.5) {
                        localIsotopes.put(key, (byte) bestIso);
                      } else {
                        bestIso = 0;
                      }
                    }
                  }

                  // Averages the ppm errors of up to three consecutive slots starting at the
                  // chosen monoisotopic slot, stopping at an empty slot or one 5 ppm or more away
                  // from the first. For errors 2.0, 3.0 and 8.0 the third is 6 ppm off, so shift =
                  // (2.0 + 3.0) / 2 = 2.5.
                  int i = 0;
                  if (ests[8 - bestIso].intensity > 0) {
                    i = 1;
                    double shift = ests[8 - bestIso].mzErrorPpm;
                    while (i < 3) {
                      if (ests[8 - bestIso + i].intensity <= 0 || Math.abs(
                          ests[8 - bestIso + i].mzErrorPpm - ests[8 - bestIso].mzErrorPpm) >= 5) {
                        break;
                      }
                      shift += ests[8 - bestIso + i].mzErrorPpm;
                      i += 1;
                    }
                    // i is at least 1 here, so the division is always defined.
                    shift = shift / i;
                    localEstimates.put(key, shift);
                  }
                }
                // Maxima are gathered only over scans with positive charge. They size the
                // correction matrices later, so every binned coordinate must stay within these
                // bounds.
                if (precursorMz > maxPrecursorMz) {
                  maxPrecursorMz = precursorMz;
                }
                if (spec.retentionTime > maxRT) {
                  maxRT = spec.retentionTime;
                }
                // Uses the last entry of the peak array as the scan's largest fragment m/z.
                float[] pp = specMap.get(key).peakMz;
                maxFragmentMz = Math.max(maxFragmentMz, pp[pp.length - 1]);
              }
            }
          } catch (Exception ex) {
            // Any exception inside a segment ends the whole process with status 1 rather than
            // surfacing through the Future.
            System.err.println("There was an error in mass calibration.");
            System.err.println(ex.getMessage());
            System.exit(1);
          }
          // Returns an Object array whose slot positions are read back by index in the merge loop
          // below, so the order here and there must match.
          return new Object[]{localEstimates, localIsotopes, maxRT, maxPrecursorMz, maxFragmentMz};
        }));
      }

      // Each spectrum key belongs to exactly one segment, so the per-segment maps merge without
      // conflicting keys.
      var estimates = new IntDoubleHashMap();
      var isotopes = new IntByteHashMap();

      double maxRT = 0;
      double maxFragmentMz = 0;
      double maxPrecursorMz = 0;
      for (var t : tasks2) {
        var obj = (Object[]) t.get();
        // Estimates exist only when MS1 data was indexed, and isotope offsets only when
        // deisotoping, so those maps stay empty otherwise.
        if (est != null) {
          estimates.putAll((IntDoubleHashMap) obj[0]);
          if (deisotope) {
            isotopes.putAll((IntByteHashMap) obj[1]);
          }
        }
        // The float and double casts must match the boxed types the worker returned, or unboxing
        // throws ClassCastException.
        if ((float) obj[2] > maxRT) {
          maxRT = (float) obj[2];
        }
        if ((double) obj[3] > maxPrecursorMz) {
          maxPrecursorMz = (double) obj[3];
        }
        if ((double) obj[4] > maxFragmentMz) {
          maxFragmentMz = (double) obj[4];
        }
      }

      // The second stage iterates only over the odd-position identified scans chosen earlier.
      int nKeySegments = Math.min(8 * nThreads, keys.length);
      var tasks3 = new ArrayList<Future>(nSegments);
      for (int ii = 0; ii < nKeySegments; ii++) {
        final double finalMaxRT = maxRT;
        final double finalMaxPrecursorMz = maxPrecursorMz;
        final double finalMaxFragmentMz = maxFragmentMz;
        final int finalSegment = ii;
        final FragmentIndex finalEst = est;
        tasks3.add(executorService.submit(() -> {
          double[][] localM1matrix;
          double[][] localM1counts;
          // With an RT-dependent correction, precursor errors are binned every 5 RT units and
          // every 200 m/z. Otherwise a single cell holds one global mean. The + 2 gives room for
          // the upper neighbour that bilinear binning writes at the maxima.
          if (rtDependent) {
            localM1matrix = new double[(int) (finalMaxRT * 0.2) + 2][
                (int) (finalMaxPrecursorMz * 0.005) + 2];
            localM1counts = new double[localM1matrix.length][localM1matrix[0].length];
          } else {
            localM1matrix = new double[1][1];
            localM1counts = new double[1][1];
          }
          // The fragment matrix is always RT-dependent and uses the same bin widths, with its
          // columns sized from the largest fragment m/z.
          var localM2matrix = new double[(int) (finalMaxRT * 0.2) + 2][
              (int) (finalMaxFragmentMz * 0.005) + 2];
          var localM2counts = new double[localM2matrix.length][localM2matrix[0].length];

          // Each segment fills its own matrices, so no shared array is written concurrently; the
          // merge below sums them.
          int start = (int) ((long) finalSegment * (long) keys.length / (long) nKeySegments);
          int end = (int) ((long) (finalSegment + 1) * (long) keys.length / (long) nKeySegments);
          for (int t = start; t < end; t++) {
            int key = keys[t];
            PeakSpectrum spec = specMap.get(key);
            SearchRunner.ModificationSpec modInfo = modMap.get(key);
            // Isotope offsets found in the first stage shift both the expected mass difference and
            // the m/z used for binning by that many isotope spacings.
            byte isotope = !deisotope ? 0 : isotopes.getIfAbsent(key, (byte) 0);
            int charge = modMap.containsKey(key) ? modMap.get(key).ionType : spec.charge;
            final float DELTA = 1.0033548f;
            double isotopeMass = 0;
            double isotopeMz = 0;
            if (charge > 0) {
              isotopeMass = DELTA * isotope;
              isotopeMz = isotopeMass / charge;
            }
            // Without MS1 estimates, the binned value is the ppm gap getTolLower() -
            // getOffsetValue() - isotopeMass relative to getTolUpper(). For a gap of 0.005 and
            // getTolUpper() of 1000, val = 5 ppm.
            if (finalEst == null) {
              double val = 1e6 * ((modInfo.getTolLower() - modInfo.getOffsetValue() - isotopeMass)
                  / modInfo.getTolUpper());
              if (Math.abs(val) < defaultPrecTol) {
                if (Math.abs(modInfo.getTolLower() - modInfo.getOffsetValue() - isotopeMass)
                    < 0.5) {
                  if (rtDependent) {
                    addToMatrix(spec.retentionTime, spec.selectedMz - isotopeMz, val,
                        localM1matrix, localM1counts);
                  } else {
                    addToMatrix(val, localM1matrix, localM1counts);
                  }
                }
              }
            } else {
              if (estimates.containsKey(key)) {
                double estimate = estimates.get(key);
                // Adds the scan's MS1-derived shift to the ppm gap. A scan without an estimate
                // contributes nothing to the precursor matrix.
                double val = 1e6 * ((modInfo.getTolLower() - modInfo.getOffsetValue() - isotopeMass)
                    / modInfo.getTolUpper()) + estimate;
                if (Math.abs(val) < defaultPrecTol) {
                  if (Math.abs(modInfo.getTolLower() - modInfo.getOffsetValue() - isotopeMass)
                      < 0.5) {
                    if (rtDependent) {
                      addToMatrix(spec.retentionTime, spec.selectedMz - isotopeMz, val,
                          localM1matrix, localM1counts);
                    } else {
                      addToMatrix(val, localM1matrix, localM1counts);
                    }
                  }
                }
              }
            }
            // Fragment errors are collected only when the uncorrected precursor gap lies within
            // defaultPrecTol ppm and below 0.5 in absolute terms. The per-scan estimate is not
            // applied to this test.
            if (Math.abs(modInfo.getTolLower() - modInfo.getOffsetValue() - isotopeMass)
                < defaultPrecTol * 1e-6 * modInfo.getTolUpper()) {
              if (Math.abs(modInfo.getTolLower() - modInfo.getOffsetValue() - isotopeMass) < 0.5) {
                float[] peaks = spec.peakMz;
                // Computes the theoretical fragment masses for the scan's assignment from its
                // label, values and mass bounds, with the n- and c-terminal ion offsets.
                double[] times = SignalUtils
                    .fragmentMasses(modInfo.getLabel(), modInfo.getValues(),
                        modInfo.getMassHigh(),
                        modInfo.getMassLow(), 1, nIon, cIon, 0, 0);
                for (double time : times) {
                  for (double peak : peaks) {
                    // Every peak within defaultFragTol ppm and 0.5 of a theoretical mass adds an
                    // error to the matrix, so one theoretical mass can contribute several times.
                    // The ppm value here is relative to the observed peak.
                    if (Math.abs(peak - time) < defaultFragTol * 1e-6 * time) {
                      if (Math.abs(peak - time) < 0.5) {
                        addToMatrix(spec.retentionTime, peak, (peak - time) * 1e6 / peak,
                            localM2matrix, localM2counts);
                      }
                    }
                  }
                }
              }
            }
          }
          // Returns the precursor sums and weights first, then the fragment sums and weights; the
          // merge indexes subM[0] to subM[3] in this order.
          return new double[][][]{localM1matrix, localM1counts, localM2matrix, localM2counts};
        }));
      }

      // Built with the same dimensions the workers used, since they come from the same maxima, so
      // the element-wise sums line up.
      double[][] m1matrix;
      double[][] m1counts;
      if (rtDependent) {
        m1matrix = new double[(int) (maxRT * 0.2) + 2][
            (int) (maxPrecursorMz * 0.005) + 2];
        m1counts = new double[m1matrix.length][m1matrix[0].length];
      } else {
        m1matrix = new double[1][1];
        m1counts = new double[1][1];
      }
      var m2matrix = new double[(int) (maxRT * 0.2) + 2][
          (int) (maxFragmentMz * 0.005) + 2];
      var m2counts = new double[m2matrix.length][m2matrix[0].length];

      for (var t : tasks3) {
        double[][][] subM = (double[][][]) t.get();
        for (int i = 0; i < m1matrix.length; i++) {
          for (int j = 0; j < m1matrix[0].length; j++) {
            m1matrix[i][j] += subM[0][i][j];
            m1counts[i][j] += subM[1][i][j];
          }
        }
        for (int i = 0; i < m2matrix.length; i++) {
          for (int j = 0; j < m2matrix[0].length; j++) {
            m2matrix[i][j] += subM[2][i][j];
            m2counts[i][j] += subM[3][i][j];
          }
        }
      }

      // Turns weighted sums into weighted means. Cells that received no weight stay 0, which later
      // means no correction at those positions.
      divideByWeights(m1matrix, m1counts);
      divideByWeights(m2matrix, m2counts);

      // The file name from splitFileName is stamped on every rewritten spectrum.
      String fileName = MSFragger.splitFileName(str.file.getAbsolutePath(), false)[0];
      var tasks4 = new ArrayList<Future>(nSegments);
      for (int ii = 0; ii < nSegments; ii++) {
        final int segment = ii;
        tasks4.add(executorService.submit(() -> {
          var updatedSpec = new IntObjectHashMap<PeakSpectrum>();
          var rawSpec = new IntObjectHashMap<PeakSpectrum>();
          // Uses the same segmentation over all spectrum keys as the first stage.
          int start = (int) ((long) segment * (long) keys2.length / (long) nSegments);
          int end = (int) ((long) (segment + 1) * (long) keys2.length / (long) nSegments);
          for (int t = start; t < end; t++) {
            PeakSpectrum spec = specMap.get(keys2[t]);
            byte isotope = !deisotope ? 0 : isotopes.getIfAbsent(keys2[t], (byte) 0);
            int charge = modMap.containsKey(keys2[t]) ? modMap.get(keys2[t]).ionType : spec.charge;
            final float DELTA = 1.0033548f;
            double isotopeMz = 0;
            if (charge > 0) {
              isotopeMz = DELTA * isotope / charge;
            }

            float[] oldPp;
            float[] newPp;
            PeakSpectrum scan;
            double isg;
            // Only MS2 scans are rewritten; others are left out of both result maps.
            if (spec.msLevel != 2) {
              continue;
            }
            // adjust precursor m/z
            isg = toRawMass(spec.retentionTime, spec.selectedMz, spec.scanNum, isotopeMz, m1matrix,
                estimates, rtDependent);
            // adjust peak m/z
            oldPp = spec.peakMz;
            newPp = new float[oldPp.length];
            for (int i = 0; i < spec.peakMz.length; i++) {
              newPp[i] = calibrateValue(spec.retentionTime, spec.peakMz[i], m2matrix);
            }
            // The processed copy keeps peakMz and peakIntensities with corrected m/z. The error
            // summary below reads it as the corrected spectrum.
            scan = new PeakSpectrum(fileName, spec.scanNum, spec.spectrumId,
                spec.parentScanNum, spec.charge,
                spec.msLevel, spec.retentionTime, spec.isolatedMz, isg,
                spec.precursorIntensity, spec.precursorIm,
                spec.activation, spec.analyzerType, spec.filterString, spec.frameId, newPp,
                spec.peakIntensities, spec.isolationLow, spec.isolationHigh,
                spec.compensationVoltage);
            updatedSpec.put(spec.scanNum, scan);
            // The second copy applies the same correction to originalMz and originalIntensities.
            // This raw set is the one written to mzML and mzBIN.
            oldPp = spec.originalMz;
            newPp = new float[oldPp.length];
            for (int i = 0; i < spec.originalMz.length; i++) {
              newPp[i] = calibrateValue(spec.retentionTime, spec.originalMz[i], m2matrix);
            }
            scan = new PeakSpectrum(fileName, spec.scanNum, spec.spectrumId,
                spec.parentScanNum, spec.charge,
                spec.msLevel, spec.retentionTime, spec.isolatedMz, isg,
                spec.precursorIntensity, spec.precursorIm,
                spec.activation, spec.analyzerType, spec.filterString, spec.frameId, newPp,
                spec.originalIntensities, spec.isolationLow, spec.isolationHigh,
                spec.compensationVoltage);
            // Records the precursor m/z before correction but after the isotope shift.
            scan.uncalibratedPrecursorMz = (float) (spec.selectedMz - isotopeMz);
            rawSpec.put(spec.scanNum, scan);
          }
          return new Object[]{updatedSpec, rawSpec};
        }));
      }

      var updatedSpec = new IntObjectHashMap<PeakSpectrum>();
      var rawSpec = new IntObjectHashMap<PeakSpectrum>();

      for (var t : tasks4) {
        Object[] tmpSpec = (Object[]) t.get();
        updatedSpec.putAll((IntObjectHashMap<PeakSpectrum>) tmpSpec[0]);
        rawSpec.putAll((IntObjectHashMap<PeakSpectrum>) tmpSpec[1]);
      }

      // The instrument list is read from the input file whose name is rebuilt from the template
      // path and str.name.
      if (generateMZMLFile) {
        String templateFile = MSFragger.splitFileName(str.file.getAbsolutePath(), true)[0];
        var instruments = ArrayTrimmer.getInstruments2(templateFile + '.' + str.name);
        writeMzML2(templateFile, fileName,
            templateFile + "_calibrated.mzML",
            rawSpec.values(), false, nThreads, true, deisotopeMSMS, dechargeMS, deneutralMS,
            instruments);
      }

      // Collects the corrected raw MS2 spectra in mzBIN form.
      List mzBinSpectra = new ArrayList<>(rawSpec.size());
      for (var s : rawSpec.values()) {
        mzBinSpectra.add(s.toMzBinSpectrum());
      }
      // A snapshot of the MS2-only list taken before any MS1 spectra are appended below.
      List ms2BinSpectra = new ArrayList<>(mzBinSpectra);

      // When MS1 is requested, MS1 spectra are corrected and appended, and the combined list is
      // sorted. The _calibrated file then contains MS1 and MS2, while _all always holds the
      // combined list.
      if (includeMs1 || generateFullMzBin) {
        if (spectra != null) {
          for (var s : spectra) {
            float[] newpp = new float[s.peakMz.length];
            for (int i = 0; i < s.peakMz.length; i++) {
              // MS1 peaks are corrected with the precursor matrix, using the estimate stored under
              // scanNum + 1. This overwrites peakMz on the caller's PeakSpectrum objects.
              newpp[i] = (float) toRawMass(s.retentionTime, s.peakMz[i], s.scanNum + 1, 0, m1matrix,
                  estimates, rtDependent);
            }
            s.peakMz = newpp;
            mzBinSpectra.add(s.toMzBinSpectrum());
          }
          Collections.sort(mzBinSpectra);
        }
        if (includeMs1) {
          new MZBINFile(MSFragger.splitFileName(str.file.getAbsolutePath(), true)[0]
              + ".mzBIN_calibrated", mzBinSpectra, MsftbxInfo.getVersion(),
              Timsdata.getLoadedLibName()).writeMZBIN();
        }
        if (generateFullMzBin) {
          new MZBINFile(MSFragger.splitFileName(str.file.getAbsolutePath(), true)[0]
              + ".mzBIN_all", mzBinSpectra, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName())
              .writeMZBIN();
        }
      }
      // Without includeMs1, the _calibrated file holds only the MS2 snapshot.
      if (!includeMs1) {
        new MZBINFile(MSFragger.splitFileName(str.file.getAbsolutePath(), true)[0]
            + ".mzBIN_calibrated", ms2BinSpectra, MsftbxInfo.getVersion(),
            Timsdata.getLoadedLibName()).writeMZBIN();
      }

      // The summary stage works on the even-position identified scans, so its statistics come from
      // scans that did not feed the correction matrices.
      int nPrecSegments = Math.min(8 * nThreads, prec.length);
      var tasks5 = new ArrayList<Future>(nPrecSegments);
      for (int ii = 0; ii < nPrecSegments; ii++) {
        final int segment = ii;
        tasks5.add(executorService.submit(() -> {
          int start = (int) ((long) segment * (long) prec.length / (long) nPrecSegments);
          int end = (int) ((long) (segment + 1) * (long) prec.length / (long) nPrecSegments);
          // Fragment lists are presized at 100 entries per scan; DoubleArrayList grows past this
          // when needed.
          var localPrecError = new DoubleArrayList(end - start);
          var localFragError = new DoubleArrayList((end - start) * 100);
          var localRPrecError = new DoubleArrayList(end - start);
          var localRFragError = new DoubleArrayList((end - start) * 100);
          for (int t = start; t < end; t++) {
            int key = prec[t];
            PeakSpectrum spec = specMap.get(key);
            byte isotope = !deisotope ? 0 : isotopes.getIfAbsent(key, (byte) 0);
            int charge = modMap.containsKey(key) ? modMap.get(key).ionType : spec.charge;
            final float DELTA = 1.0033548f;
            double isotopeMass = 0;
            double isotopeMz = 0;
            if (charge > 0) {
              isotopeMass = DELTA * isotope;
              isotopeMz = isotopeMass / charge;
            }

            SearchRunner.ModificationSpec modInfo = modMap.get(key);

            // Uses the same acceptance test as the matrix stage, so only scans whose precursor gap
            // is within tolerance are summarised.
            if (Math.abs(modInfo.getTolLower() - modInfo.getOffsetValue() - isotopeMass)
                < defaultPrecTol * 1e-6 * modInfo.getTolUpper()) {
              if (Math.abs(modInfo.getTolLower() - modInfo.getOffsetValue() - isotopeMass) < 0.5) {
                var uncal = specMap.get(key);
                var cal = updatedSpec.get(key);
                // The reference m/z is getTolUpper() divided by ionType plus one proton mass. The
                // uncorrected error removes the offset per charge and the isotope shift before
                // comparing.
                double mz = modInfo.getTolUpper() / modInfo.ionType + 1.00727638f;
                double val = (uncal.selectedMz - modInfo.getOffsetValue() / modInfo.ionType
                    - isotopeMz - mz) * 1e6 / mz;
                localPrecError.add(val);
                // The corrected precursor already had the isotope shift removed by toRawMass, so
                // only the offset per charge is subtracted here.
                val = (cal.selectedMz - modInfo.getOffsetValue() / modInfo.ionType - mz) * 1e6 / mz;
                localRPrecError.add(val);

                double[] fragmentMass = SignalUtils
                    .fragmentMasses(modInfo.getLabel(), modInfo.getValues(),
                        modInfo.getMassHigh(), modInfo.getMassLow(), 1, nIon,
                        cIon, 0, 0);

                // The same theoretical fragments are matched against the uncorrected and the
                // corrected peaks; each theoretical mass contributes its single closest match.
                var errors = matchPeaks(fragmentMass, uncal.peakMz, defaultFragTol);
                localFragError.addAll(errors.values());

                errors = matchPeaks(fragmentMass, cal.peakMz, defaultFragTol);
                localRFragError.addAll(errors.values());
              }
            }
          }

          return new Object[]{localPrecError, localFragError, localRPrecError, localRFragError};
        }));
      }

      // Writes the precursor matrix and per-scan estimates next to the input. deleteOnExit removes
      // the file when the JVM exits normally.
      String ms1binFile = MSFragger.splitFileName(str.file.getAbsolutePath(), true)[0] + ".ms1bin";
      new File(ms1binFile).deleteOnExit();
      // Saving happens while the summary tasks may still be running; those tasks only read the
      // matrix.
      save(m1matrix, estimates, rtDependent, ms1binFile);

      var precError = new DoubleArrayList(modMap.size());
      var fragError = new DoubleArrayList(modMap.size() * 100);
      var precError2 = new DoubleArrayList(modMap.size());
      var fragError2 = new DoubleArrayList(modMap.size() * 100);

      for (var t : tasks5) {
        var errors = (Object[]) t.get();
        precError.addAll((DoubleArrayList) errors[0]);
        fragError.addAll((DoubleArrayList) errors[1]);
        precError2.addAll((DoubleArrayList) errors[2]);
        fragError2.addAll((DoubleArrayList) errors[3]);
      }

      // Statistics use medians and median absolute deviations, whatever the field names suggest.
      double u1 = SignalUtils.medianDouble(precError);
      double s1 = SignalUtils.medianAbsoluteDeviation(precError, u1);
      double u2 = SignalUtils.medianDouble(fragError);
      double s2 = SignalUtils.medianAbsoluteDeviation(fragError, u2);
      double u3 = SignalUtils.medianDouble(precError2);
      double s3 = SignalUtils.medianAbsoluteDeviation(precError2, u3);
      double u4 = SignalUtils.medianDouble(fragError2);
      double s4 = SignalUtils.medianAbsoluteDeviation(fragError2, u4);


      precursorMeanError = u1;
      precursorErrorSpread = s1;
      fragmentMeanError = u2;
      fragmentErrorSpread = s2;
      referenceMeanError = u3;
      referenceErrorSpread = s3;
      referenceFragmentMeanError = u4;
      referenceFragmentErrorSpread = s4;
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Binary layout: a boolean RT flag, row and column counts, and the matrix doubles in row-major
   * order. Then marker 123, the estimate count with int-double pairs, and marker 321. load reads
   * exactly this order back.
   */
  private static void save(double[][] matrix, IntDoubleHashMap estimates,
      boolean rtDependent, String file) {
    try {
      var fos = Files.newOutputStream(Paths.get(file));
      // Uses a 16 MiB buffer (2^24 bytes). The matrix must have at least one row, because
      // matrix[0] is read for the column count.
      var dfos = new BufferedOutputStream(fos, 16777216);
      var dos = new DataOutputStream(dfos);
      dos.writeBoolean(rtDependent);
      dos.writeInt(matrix.length);
      dos.writeInt(matrix[0].length);
      for (var r : matrix) {
        for (var m : r) {
          dos.writeDouble(m);
        }
      }
      // The markers bracket the estimate section, and load checks both.
      dos.writeInt(123);
      dos.writeInt(estimates.size());
      estimates.forEachKeyValue((k, v) -> {
        try {
          dos.writeInt(k);
          dos.writeDouble(v);
        } catch (IOException ex) {
          ex.printStackTrace();
          System.exit(1);
        }
      });
      dos.writeInt(321);
      // Closing the buffered stream flushes every pending write and closes the underlying file
      // stream.
      dfos.close();
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Holds what load reads back: the RT flag, the precursor correction matrix and the per-scan ppm
   * offsets keyed by scan id.
   */
  public static class Calibration {

    public final boolean flag;
    public final double[][] matrix;
    public final IntDoubleHashMap offsets;

    public Calibration(boolean rtDependency, double[][] m1Matrix, IntDoubleHashMap m1Offset) {
      flag = rtDependency;
      matrix = m1Matrix;
      offsets = m1Offset;
    }
  }

  /**
   * Any I/O failure is rethrown unchanged through sneakyThrow, while a wrong marker ends the
   * process with status 1.
   */
  public static Calibration load(Path file) {
    try {
      var fis = Files.newInputStream(file);
      var dfis = new BufferedInputStream(fis, 16777216);
      var dis = new DataInputStream(dfis);
      boolean rtDependency = dis.readBoolean();
      int l1 = dis.readInt();
      int l2 = dis.readInt();
      var matrix = new double[l1][l2];
      for (int i = 0; i < l1; i++) {
        for (int j = 0; j < l2; j++) {
          matrix[i][j] = dis.readDouble();
        }
      }
      int signature1 = dis.readInt();
      // A mismatch at either marker means the preceding sections were not read at the positions
      // save wrote them to.
      if (signature1 != 123) {
        System.err.println("The file is corrupted.");
        System.exit(1);
      }
      l1 = dis.readInt();
      var offsets = new IntDoubleHashMap(l1);
      for (int i1 = 0; i1 < l1; i1++) {
        offsets.put(dis.readInt(), dis.readDouble());
      }
      int signature2 = dis.readInt();
      if (signature2 != 321) {
        System.err.println("The file is corrupted.");
        System.exit(1);
      }
      dfis.close();
      return new Calibration(rtDependency, matrix, offsets);
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Removes the isotope shift, then divides by 1 plus (matrix offset minus the scan's estimate) in
   * ppm. Scans without an estimate use 0. With offset 5, estimate 2 and mz 1000, the result is
   * 1000 / 1.000003 ≈ 999.997.
   */
  private static double toRawMass(float retentionTime, double mz, int spectrumID,
      double isotopeMz, double[][] matrix, IntDoubleHashMap errMap, boolean rtDependency) {
    return (mz - isotopeMz) / (1 + ((rtDependency ? interpolateOffset(retentionTime, mz, matrix)
        : matrix[0][0]) - errMap.getIfAbsent(spectrumID, 0)) * 1e-6);
  }

  /**
   * Divides by 1 plus the interpolated fragment offset in ppm. Outside the matrix the offset is 0,
   * so the value is unchanged.
   */
  private static float calibrateValue(float retentionTime, float value, double[][] matrix) {
    return (float) (value / (1 + interpolateOffset(retentionTime, value, matrix) * 1e-6));
  }

  /**
   * Multiplies by the same factor that toRawMass divides by, but does not subtract any isotope
   * shift.
   */
  public static double calibrateMass(float retentionTime, double value, int spectrumID,
      boolean rtDependency, double[][] matrix, IntDoubleHashMap errMap) {
    return value * (1 + ((rtDependency ? interpolateOffset(retentionTime, value, matrix)
        : matrix[0][0]) - errMap.getIfAbsent(spectrumID, 0)) * 1e-6);
  }

  /**
   * Spreads one value bilinearly over the four cells around (x * 0.2, y * 0.005). For x = 12.5 and
   * y = 650, the position is (2.5, 3.25): cells [2][3] and [3][3] get weight 0.375, and [2][4] and
   * [3][4] get 0.125.
   */
  private static void addToMatrix(double x, double y, double val, double[][] matrix,
      double[][] counts) {
    // Coordinates must not exceed the maxima used to size the matrix, or fx + 1 and fy + 1 fall
    // outside it.
    int fx = (int) (x * 0.2);
    int fy = (int) (y * 0.005);
    double interx = x * 0.2 - fx;
    double intery = y * 0.005 - fy;
    double[] px = new double[]{1 - interx, interx};
    double[] py = new double[]{1 - intery, intery};
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 2; j++) {
        matrix[fx + i][fy + j] += px[i] * py[j] * val;
        counts[fx + i][fy + j] += px[i] * py[j];
      }
    }
  }

  /**
   * In the single-cell mode every accepted value gets weight 1, so divideByWeights yields a plain
   * mean.
   */
  private static void addToMatrix(double val, double[][] matrix, double[][] counts) {
    matrix[0][0] += val;
    counts[0][0] += 1;
  }

  /**
   * Reverses addToMatrix's bilinear weighting, reading the four surrounding cell means.
   */
  private static double interpolateOffset(double x, double y, double[][] matrix) {
    int fx = (int) (x * 0.2);
    int fy = (int) (y * 0.005);
    // Positions whose upper neighbour would lie outside the matrix return 0, which means no
    // correction.
    if (fx > matrix.length - 2 || fy > matrix[0].length - 2) {
      return 0;
    }

    double interx = x * 0.2 - fx;
    double intery = y * 0.005 - fy;
    double[] px = new double[]{1 - interx, interx};
    double[] py = new double[]{1 - intery, intery};
    double sum = 0;
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 2; j++) {
        sum += px[i] * py[j] * matrix[fx + i][fy + j];
      }
    }
    return sum;
  }

  /**
   * Returns, for each theoretical mass, the ppm error of the closest peak within tol ppm and 0.5.
   * Masses with no match are absent, and duplicate theoretical masses share one entry.
   */
  private static DoubleDoubleHashMap matchPeaks(double[] putativeMz, float[] pp, double tol) {
    var errors = new DoubleDoubleHashMap();
    for (double value : putativeMz) {
      for (double peak : pp) {
        double val = (peak - value) * 1e6 / value;
        if (Math.abs(val) < tol) {
          if (Math.abs(peak - value) < 0.5) {
            // If peaks at +3 and -1 ppm both match, the -1 entry replaces the +3 one because its
            // absolute value is smaller.
            if (errors.containsKey(value)) {
              if (Math.abs(val) < Math.abs(errors.get(value))) {
                errors.put(value, val);
              }
            } else {
              errors.put(value, val);
            }
          }
        }
      }
    }
    return errors;
  }

  /**
   * Both arrays must have the same shape.
   */
  private static void divideByWeights(double[][] matrix, double[][] counts) {
    for (int i = 0; i < matrix.length; i++) {
      for (int j = 0; j < matrix[0].length; j++) {
        // A zero weight leaves the sum untouched, which is 0 in every matrix built here.
        if (counts[i][j] != 0) {
          matrix[i][j] = matrix[i][j] / counts[i][j];
        }
      }
    }
  }

  /**
   * Converts each spectrum with toScan(choice) and writes an mzML file using the template file,
   * adding one processing method whose parameters follow the flags.
   */
  public static void writeMzML2(String templateFile, String fileName, String outputPath,
      Collection<PeakSpectrum> updatedSpectra, boolean choice, int nThreads, boolean calibrated,
      boolean deisotopeMS, boolean dechargeMS, boolean deneutralMS,
      Map<String, Instrument> instruments) {
    try {
      var spectra = new ArrayList<IScan>(updatedSpectra.size());
      // The callback appends to a plain ArrayList, so it relies on forEach running sequentially.
      updatedSpectra.forEach((spec) -> {
        spectra.add(spec.toScan(choice));
      });

      var softwares = new ArrayList<MsSoftware>(1);
      softwares.add(new MsSoftware("MSFragger", "4.1"));
      var newMethod = new MZMLWriter.ProcessingMethod(0, "MSFragger");
      newMethod.addParams("MSFragger conversion", "");
      // Each flag adds its controlled-vocabulary term or user parameter to the same processing
      // method.
      if (calibrated) {
        newMethod.addCvParams(PSIMSCV.MS_CALIBRATION_SPECTRUM);
      }
      if (deisotopeMS) {
        newMethod.addCvParams(PSIMSCV.MS_DEISOTOPE);
      }
      if (dechargeMS) {
        newMethod.addCvParams(PSIMSCV.MS_DECHARGING);
      }
      if (deneutralMS) {
        newMethod.addParams("deneutrallossing", "");
      }

      List newMethods = new ArrayList<>(1);
      newMethods.add(newMethod.processingMethodType);
      var writer = new MZMLWriter(softwares, "MSFragger",
          newMethods, nThreads, true);

      writer.writeMzML(templateFile, fileName, "MS:1000768", spectra.toArray(new IScan[0]),
          outputPath, null, instruments);
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Writes the spectra, sorted by their natural order, as MGF: one BEGIN IONS and END IONS block
   * per spectrum.
   */
  public static void writeMgf(String outputPath, Collection<PeakSpectrum> updatedSpectra,
      boolean choice) {
    try {
      var sorted = new ArrayList<>(updatedSpectra);
      Collections.sort(sorted);
      BufferedWriter bw = new BufferedWriter(new FileWriter(outputPath));
      for (var s : sorted) {
        bw.write("BEGIN IONS\n");
        bw.write("TITLE=" + s.specKey + "\n");
        bw.write("CHARGE=" + s.charge + "+\n");
        // Retention time is multiplied by 60 for the RTINSECONDS field.
        bw.write("RTINSECONDS=" + s.retentionTime * 60f + "\n");
        bw.write("SCANS=" + s.scanNum + "\n");
        bw.write("PEPMASS=" + s.selectedMz + " " + s.precursorIntensity + "\n");
        // Optional fields are written only when they hold a positive or nonzero value.
        if (s.precursorIm > 0) {
          bw.write("1/K0=" + s.precursorIm + "\n");
        }
        if (s.uncalibratedPrecursorMz > 0) {
          bw.write("UNCALIBRATEDPRECURSORMZ=" + s.uncalibratedPrecursorMz + "\n");
        }
        if (s.compensationVoltage != 0) {
          bw.write("COMPENSATIONVOLTAGE=" + s.compensationVoltage + "\n");
        }
        // choice selects the original peaks and intensities; otherwise the processed peaks are
        // written.
        if (choice) {
          for (int i = 0; i < s.originalMz.length; i++) {
            bw.write(s.originalMz[i] + " " + s.originalIntensities[i] + "\n");
          }
        } else {
          for (int i = 0; i < s.peakMz.length; i++) {
            bw.write(s.peakMz[i] + " " + s.peakIntensities[i] + "\n");
          }
        }
        bw.write("END IONS\n");
      }
      bw.close();
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }
  }

  // rethrows checked exceptions without wrapping them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased at run time, so the original throwable propagates, and
    // the return type exists only so callers can write throw.
    throw (T) thrown;
  }
}
