/*
 * Holds one mass spectrum's scan metadata together with its peak arrays, built from raw scan
 * fields, from an mzBIN record or by deep copy, and converts back to an mzBIN record or an IScan.
 * The main processing path is filterPeaks, which drops unusable peaks, optionally sets
 * diagnostic-ion peaks aside into labile and per-group sums, keeps the most intense peaks, and
 * rescales intensities to 0–100 floats plus 0–100000 ints. normalize is a simpler rescaling with
 * optional isolation-window removal, and cleanPeaks only deduplicates. fragmentSums and
 * retainedFlags are shared between filterPeaks and matchesIon: filterPeaks allocates them before
 * its peak loop calls matchesIon, which then adds into them. Static helpers read activation type
 * and analyzer from an IScan, and instances sort by retention time, then scan number.
 */
package edu.umich.andykong.msfragger;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.ActivationInfo;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scan.props.ScanType;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.util.DoubleRange;
import umich.ms.util.ScanIdNum;

public class PeakSpectrum implements Comparable {
  /**
   * Static and shared by all instances: the first unrecognized activation term clears it, so
   * activationFromScan throws its error at most once per class load.
   */
  private static boolean activationWarned = true;

  public final String runName;
  public final String specKey; // [runName.scanNum.scanNum.charge]
  public final int scanNum;
  public final String spectrumId;
  public final int parentScanNum;
  public final byte charge;
  public final byte msLevel;
  public final float retentionTime;
  public final float isolationLow;
  public final float isolationHigh;
  public final int compensationVoltage;
  public final double isolatedMz;
  /**
   * In the first constructor this is the m/z of the most intense peak of the concurrent spectrum
   * inside the isolation window, falling back to isolatedMz; the other constructors take it as
   * given.
   */
  public final double selectedMz;
  public final float precursorIntensity;
  public final float precursorIm;
  public final SearchParams.ActivationType activation;
  public final byte analyzerType;
  public final String filterString;
  public final int frameId;
  public float[] peakMz;
  public float[] peakIntensities;
  // copies of the peaks taken before filtering
  public float[] originalMz;
  public float[] originalIntensities;
  /**
   * Integer copy of the scaled intensities on a 0–100000 scale, set by normalize and filterPeaks
   * alongside the 0–100 float values.
   */
  public int[] intensityScaled;
  /**
   * -1 marks it as unset; toScan writes it out as extra metadata only when it is positive.
   */
  public float uncalibratedPrecursorMz = -1.0f;
  public boolean glycanLabile;
  //Peak filtering function return this
  public boolean[] retainedFlags;
  // per ion group intensity sums, filled by matchesIon
  private double[] fragmentSums;

  /**
   * Precursor charge, intensity and ion mobility are unknown here, so they are set to 0, 0 and -1,
   * and specKey ends in ".0". concPeakMZ must be sorted ascending for the binary search in
   * baseMzInRange.
   */
  public PeakSpectrum(String runName, int scanNum, String spectrumId, int parentScanNum,
      byte msLevel, float retentionTimeSeconds, double isolatedMz, SearchParams.ActivationType activationType,
      byte analyzerType, String filterString, int frameId, float[] peakMz,
      float[] peakIntensities, float isolationWindowLower, float isolationWindowUpper,
      int compensationVoltage, double[] concPeakMZ, double[] concPeakInt) {
    selectedMz = baseMzInRange(
        isolationWindowLower, isolationWindowUpper, isolatedMz, concPeakMZ, concPeakInt);

    this.runName = runName;
    this.scanNum = scanNum;
    specKey = runName + "." + this.scanNum + "." + this.scanNum + ".0";
    this.spectrumId = spectrumId;
    this.parentScanNum = parentScanNum;
    this.charge = 0;
    this.msLevel = msLevel;
    this.retentionTime = retentionTimeSeconds;
    this.isolatedMz = isolatedMz;
    this.precursorIntensity = 0;
    this.precursorIm = -1;
    this.activation = activationType;
    this.analyzerType = analyzerType;
    this.filterString = filterString;
    this.frameId = frameId;
    this.peakMz = peakMz;
    this.peakIntensities = peakIntensities;
    this.isolationLow = isolationWindowLower;
    this.isolationHigh = isolationWindowUpper;
    this.compensationVoltage = compensationVoltage;
  }

  /**
   * Stores every value as given. The peak arrays are kept by reference, so later filtering
   * replaces or changes the caller's arrays.
   */
  public PeakSpectrum(String runName, int scanNum, String spectrumId, int parentScanNum, byte charge,
      byte msLevel, float retentionTimeSeconds, double isolatedMz, double selectedMz, float precursorIntensity, float precursorIm,
      SearchParams.ActivationType activationType, byte analyzerType, String filterString,
      int frameId, float[] peakMz, float[] peakIntensities, float isolationWindowLower,
      float isolationWindowUpper, int compensationVoltage) {

    this.runName = runName;
    this.scanNum = scanNum;
    specKey = runName + "." + this.scanNum + "." + this.scanNum + "." + charge;
    this.spectrumId = spectrumId;
    this.parentScanNum = parentScanNum;
    this.charge = charge;
    this.msLevel = msLevel;
    this.retentionTime = retentionTimeSeconds;
    this.isolatedMz = isolatedMz;
    this.selectedMz = selectedMz;
    this.precursorIntensity = precursorIntensity;
    this.precursorIm = precursorIm;
    this.activation = activationType;
    this.analyzerType = analyzerType;
    this.filterString = filterString;
    this.frameId = frameId;
    this.peakMz = peakMz;
    this.peakIntensities = peakIntensities;
    this.isolationLow = isolationWindowLower;
    this.isolationHigh = isolationWindowUpper;
    this.compensationVoltage = compensationVoltage;
  }

  // Parse from MzBinSpectrum. Analyzer type and filter string are left empty.
  public PeakSpectrum(MZBINFile.MZBINSpectrum spectrum, String runName) {
    this.runName = runName;
    // The scan number comes from the spectrum id when ScanIdNum can read one, with
    // spectrum.scanNum passed as the second argument.
    this.scanNum = ScanIdNum.getNumFromId(spectrum.id, spectrum.scanNum);
    this.specKey = runName + "." + this.scanNum + "." + this.scanNum + "." + spectrum.charge;
    this.spectrumId = spectrum.id;
    this.parentScanNum = spectrum.parentScan;
    this.charge = (byte) spectrum.charge;
    this.msLevel = (byte) spectrum.msLevel;
    this.retentionTime = spectrum.retentionTime;
    this.isolationLow = (float) spectrum.isolationWindowLow;
    this.isolationHigh = (float) spectrum.isolationWindowHigh;
    this.isolatedMz = spectrum.isolatedMz;
    this.selectedMz = spectrum.selectedMz;
    this.precursorIntensity = spectrum.precursorInt;
    this.precursorIm = spectrum.precursorIM;
    // The stored activation method is an index into values(), the inverse of the ordinal written
    // by toMzBinSpectrum.
    this.activation = SearchParams.ActivationType.values()[spectrum.activationMethod];
    this.analyzerType = (byte) 0;
    this.filterString = "";
    this.frameId = spectrum.frameId;
    // The stored compensation voltage is rounded to the nearest integer, so fractional values are
    // lost.
    this.compensationVoltage = Math.round(spectrum.compensationVoltage);

    // m/z values are narrowed from double to float, while intensities are already floats and are
    // kept by reference.
    this.peakMz = Floats.toArray(Doubles.asList(spectrum.peakMZ));
    this.peakIntensities = spectrum.peakInt;
    this.uncalibratedPrecursorMz = spectrum.uncalibratedPrecursorMz;
  }

  /**
   * Deep copy: every peak array that is present is copied, so filtering the copy leaves the source
   * untouched. retainedFlags and fragmentSums are not copied and start null.
   */
  public PeakSpectrum(PeakSpectrum s) {
    this.runName = s.runName;
    this.specKey = s.specKey;
    this.scanNum = s.scanNum;
    this.spectrumId = s.spectrumId;
    this.parentScanNum = s.parentScanNum;
    this.charge = s.charge;
    this.msLevel = s.msLevel;
    this.retentionTime = s.retentionTime;
    this.isolationLow = s.isolationLow;
    this.isolationHigh = s.isolationHigh;
    this.compensationVoltage = s.compensationVoltage;
    this.isolatedMz = s.isolatedMz;
    this.selectedMz = s.selectedMz;
    this.precursorIntensity = s.precursorIntensity;
    this.precursorIm = s.precursorIm;
    this.activation = s.activation;
    this.analyzerType = s.analyzerType;
    this.filterString = s.filterString;
    this.frameId = s.frameId;
    if (s.peakMz != null) {
      this.peakMz = new float[s.peakMz.length];
      System.arraycopy(s.peakMz, 0, this.peakMz, 0, s.peakMz.length);
    }
    if (s.peakIntensities != null) {
      this.peakIntensities = new float[s.peakIntensities.length];
      System.arraycopy(s.peakIntensities, 0, this.peakIntensities, 0, s.peakIntensities.length);
    }
    if (s.originalMz != null) {
      this.originalMz = new float[s.originalMz.length];
      System.arraycopy(s.originalMz, 0, this.originalMz, 0, s.originalMz.length);
    }
    if (s.originalIntensities != null) {
      this.originalIntensities = new float[s.originalIntensities.length];
      System.arraycopy(s.originalIntensities, 0, this.originalIntensities, 0, s.originalIntensities.length);
    }
    if (s.intensityScaled != null) {
      this.intensityScaled = new int[s.intensityScaled.length];
      System.arraycopy(s.intensityScaled, 0, this.intensityScaled, 0, s.intensityScaled.length);
    }
    this.uncalibratedPrecursorMz = s.uncalibratedPrecursorMz;
    this.glycanLabile = s.glycanLabile;
  }

  /**
   * Frees the peak data but keeps all scan metadata; retainedFlags and glycanLabile are left as
   * they were.
   */
  public void clearPeaks() {
    peakMz = null;
    peakIntensities = null;
    originalMz = null;
    originalIntensities = null;
    intensityScaled = null;
  }

  /**
   * peakMz must be non-null, since its length is read for the peak count. The activation is
   * written as its ordinal, which the mzBIN constructor turns back through values().
   */
  public MZBINFile.MZBINSpectrum toMzBinSpectrum() {
    return new MZBINFile.MZBINSpectrum(scanNum, spectrumId, peakMz.length, retentionTime,
        uncalibratedPrecursorMz, msLevel, charge, isolatedMz, precursorIntensity, isolationLow,
        isolationHigh, parentScanNum, 0, 0, 0, 0, compensationVoltage, selectedMz, activation.ordinal(),
        precursorIm, frameId, Doubles.toArray(Floats.asList(peakMz)), peakIntensities);
  }

  /**
   * Builds the spectrum from the snapshot kept by filterPeaks when useOriginal is true, so
   * originalMz must have been filled by a call with normalizeChromatogram; otherwise it uses the
   * current peaks. Minimum, maximum, base peak m/z and total ion current are gathered in one pass.
   */
  public IScan toScan(boolean useOriginal) {
    double[] mz;
    double[] intensity;
    // Starts high so that the first intensity becomes the minimum.
    double minInt = Float.MAX_VALUE;
    double maxInt = 0;
    double basePeakMz = 0;
    double tic = 0;
    if (useOriginal) {
      mz = new double[originalMz.length];
      intensity = new double[originalIntensities.length];
      for (int i = 0; i < originalIntensities.length; i++) {
        float val = originalIntensities[i];
        if (val < minInt) {
          minInt = val;
        }
        // The comparison is strict, so when several peaks share the top intensity the first one in
        // array order gives the base peak m/z.
        if (val > maxInt) {
          maxInt = val;
          basePeakMz = originalMz[i];
        }
        mz[i] = originalMz[i];
        intensity[i] = val;
        tic += val;
      }
    } else {
      mz = new double[peakMz.length];
      intensity = new double[peakIntensities.length];
      for (int i = 0; i < peakIntensities.length; i++) {
        float val = peakIntensities[i];
        if (val < minInt) {
          minInt = val;
        }
        if (val > maxInt) {
          maxInt = val;
          basePeakMz = peakMz[i];
        }
        mz[i] = peakMz[i];
        intensity[i] = val;
        tic += val;
      }
    }
    SpectrumDefault scan = new SpectrumDefault(mz, intensity, null, minInt, minInt, maxInt, basePeakMz, tic);

    ScanDefault scanInfo = new ScanDefault(scanNum, scanRef(scanNum), retentionTime, msLevel, true);
    scanInfo.setSpectrum(scan);
    scanInfo.setIm(precursorIm);
    // The scan range is a single point at this scan's number.
    scanInfo.setScanRange(new DoubleRange(scanNum, scanNum));
    scanInfo.setPolarity(Polarity.POSITIVE); // I dont know if its really true.
    List<Double> cvs = new ArrayList<>(1);
    cvs.add((double) compensationVoltage);
    scanInfo.setCompensationVoltages(cvs);
    scanInfo.setScanType(ScanType.FULL); // I dont know !
    scanInfo.setBasePeakMz(basePeakMz);
    scanInfo.setBasePeakIntensity(maxInt);
    scanInfo.setTic(tic);
    // The m/z window comes from the first and last peaks, which assumes ascending m/z and at least
    // one peak; filterPeaks and cleanPeaks produce arrays sorted that way.
    scanInfo.setScanMzWindowLower(mz[0]);
    scanInfo.setScanMzWindowUpper(mz[mz.length - 1]);
    scanInfo.setFilterString(filterString);
    scanInfo.setStorageStrategy(StorageStrategy.STRONG);
    if (uncalibratedPrecursorMz > 0) {
      HashMap<String, String> miscAttrs = new HashMap<>();
      miscAttrs.put("uncalibrated precursor mz", ""+uncalibratedPrecursorMz);
      scanInfo.setMetaExtraInfo(miscAttrs);
    }

    // Precursor and activation details are only attached for MS2 and higher levels.
    if (msLevel > 1) {
      PrecursorInfo precInfo = new PrecursorInfo();
      precInfo.setParentScanNum(parentScanNum);
      precInfo.setParentScanRefRaw(scanRef(parentScanNum));
      precInfo.setMzRangeStart(isolationLow);
      precInfo.setMzRangeEnd(isolationHigh);
      precInfo.setMzTarget(isolatedMz);
      precInfo.setMzTargetMono(selectedMz);
      precInfo.setCharge(charge);
      precInfo.setIntensity(precursorIntensity);
      // The precursor is recorded as one MS level below this scan.
      precInfo.setPrecursorMsLevel(msLevel - 1);

      // Ion mobility has no width here, so the 2D isolation range spans exactly precursorIm on
      // that axis.
      PrecursorInfo.IsolationRange2D range2D = new PrecursorInfo.IsolationRange2D(
          isolationLow, isolationHigh, precursorIm, precursorIm);
      List<PrecursorInfo.IsolationRange2D> ranges2D = new ArrayList<>(1);
      ranges2D.add(range2D);
      precInfo.setIsolationRanges(ranges2D);

      ActivationInfo acInfo = new ActivationInfo();
      // Maps the four known activation types to PSI-MS controlled-vocabulary terms; any other
      // type, including UNKNOWN, gets the generic term.
      switch (activation) {
        case CID:
          acInfo.setActivationMethod(new ActivationCVTerm("MS:1000133",
              "collision-induced dissociation", ""));
          break;
        case HCD:
          acInfo.setActivationMethod(new ActivationCVTerm("MS:1000422",
              "beam-type collision-induced dissociation", ""));
          break;
        case ETD:
          acInfo.setActivationMethod(new ActivationCVTerm("MS:1000598",
              "electron transfer dissociation", ""));
          break;
        case ECD:
          acInfo.setActivationMethod(new ActivationCVTerm("MS:1000250",
              "electron capture dissociation", ""));
          break;
        default:
          acInfo.setActivationMethod(new ActivationCVTerm("MS:1000044",
              "UNKNOWN", ""));

      }
      precInfo.setActivationInfo(acInfo);

      scanInfo.addPrecursor(precInfo);

    }

    return scanInfo;
  }

  /**
   * Builds a native-ID-style reference string that embeds the given scan number, used for both
   * this scan and its parent.
   */
  private String scanRef(int scanNum) {
    return String.format("controllerType=0 controllerNumber=1 scan=%d", scanNum);
  }

  @Override
  public String toString() {
    return String.format("%d %d %d %.3f %.4f %.4f@[%.4f,%.4f] %.4f", scanNum, charge, msLevel,
        retentionTime, selectedMz, isolatedMz, isolationLow, isolationHigh, precursorIm);
  }

  /**
   * In-place version of the scaling in filterPeaks, without deduplication or culling. When
   * removePrecursorPeak is 1, peaks between isolationLow and isolationHigh, bounds included, are
   * removed unless the window is wider than 20 m/z.
   */
  public void normalize(SearchParams params) {
    // remove peaks inside the isolation window unless the window is wider than 20
    List<Long> newPeaks = new ArrayList<>(peakMz.length);
    if (params.removePrecursorPeak == 1 ) {
      for (int i = 0; i < peakMz.length; i++) {
        if ((isolationHigh - isolationLow) > 20 ||
            peakMz[i] < isolationLow ||
            peakMz[i] > isolationHigh) {
          // Packs the kept pair into one long, with the m/z bits in the high 32 bits and the
          // intensity bits in the low 32, so a single list holds both.
          newPeaks.add(((long) Float.floatToRawIntBits(peakMz[i]) << 32)
              | ((long) Float.floatToRawIntBits(peakIntensities[i])));
        }
      }
      peakMz = new float[newPeaks.size()];
      peakIntensities = new float[newPeaks.size()];
      for (int i = 0; i < newPeaks.size(); i++) {
        long peak = newPeaks.get(i);
        peakMz[i] = Float.intBitsToFloat((int)(peak >> 32));
        peakIntensities[i] = Float.intBitsToFloat((int) peak);
      }
    }

    // normalize
    // scale intensity
    float maxInt = 0;
    // The maximum is taken after precursor removal, so scaling is relative to the most intense
    // remaining peak.
    for (float inten : peakIntensities) {
      if (inten > maxInt) {
        maxInt = inten;
      }
    }
    intensityScaled = new int[peakMz.length];
    for (int n = 0; n < peakMz.length; n++) {
      float raw = peakIntensities[n];
      //SQRT
      if (params.intensityTransform == 1) {
        // Example: with a maximum of 400, a raw 100 gives 100*sqrt(0.25) = 50 and 50000 here, but
        // 25 and 25000 under the linear branch.
        peakIntensities[n] = (float) (100.0 * Math.sqrt(raw / maxInt));
        intensityScaled[n] = (int) (100000.0 * Math.sqrt(raw / maxInt));
      } else {
        peakIntensities[n] = 100 * raw / maxInt;
        intensityScaled[n] = (int) (100000 * raw / maxInt);
      }
    }

  }

  /**
   * Spectra with charge above 7 are discarded outright by nulling their peaks. Callers must check
   * for null peakMz afterwards, because every path that keeps no peaks leaves the arrays null.
   */
  public void filterPeaks(SearchParams params, boolean normalizeChromatogram) {
    if (charge > 7) {
      peakMz = null;
      peakIntensities = null;
      intensityScaled = null;
      return;
    }
    // Keeps the unfiltered peaks for toScan(true) before the arrays are replaced below.
    if (normalizeChromatogram) {
      originalMz = new float[peakMz.length];
      originalIntensities = new float[peakIntensities.length];
      System.arraycopy(peakMz, 0, originalMz, 0, peakMz.length);
      System.arraycopy(peakIntensities, 0, originalIntensities, 0, peakIntensities.length);
    }
    // Keyed by m/z, so kept peaks come out in ascending m/z and duplicate m/z values collapse to a
    // single entry.
    TreeMap<Float, Float> allPeaks = new TreeMap<>();
    double ionIntensity = 0;
    // Allocated fresh on each call so that sums from an earlier call do not carry over.
    if (params.hasMassOffsetFile) {
      fragmentSums = new double[params.variantGroups.length];
      retainedFlags = new boolean[params.variantGroups.length];
    }
    // Largest intensity among candidate peaks in labile mode; it stays 0 otherwise, which makes
    // both thresholds below reduce to a positive-sum test.
    double nonIonMax = 0;
    for (int i = 0; i < peakMz.length; i++) {
      // The strict comparisons below mean peaks exactly at 0.001 intensity, at clearMzRangeLow or
      // clearMzRangeHigh, or at 10 m/z are dropped.
      if (peakIntensities[i] > .001) { // by default remove all peaks with essentially 0 intensity
        if (peakMz[i] > params.clearMzRangeHigh || peakMz[i] < params.clearMzRangeLow) {
          // remove peaks inside the cleared m/z range
          if (peakMz[i] > 10) {
            // never allow peaks at or below 10 m/z
            if (!isPrecursorPeak(i, params)) {
              // peaks sharing an m/z keep the max intensity
              if (params.diagnosticIntensityFilter > 0 && params.labileSearchMode != SearchParams.BinMode.OFF) {
                if (peakIntensities[i] > nonIonMax) nonIonMax = peakIntensities[i];
                // Peaks matching a diagnostic ion are not kept for scoring; their intensity only
                // feeds the labile test below.
                if (!matchesIon(i, params)) {
                  allPeaks.put(peakMz[i], Math.max(peakIntensities[i], allPeaks.getOrDefault(peakMz[i], 0f)));
                } else {
                  ionIntensity += peakIntensities[i];
                }
              } else {
                allPeaks.put(peakMz[i], Math.max(peakIntensities[i], allPeaks.getOrDefault(peakMz[i], 0f)));
              }
            }
          }
        }
      }
    }
    // Labile mode needs the ion-matched intensity sum to exceed diagnosticIntensityFilter times the
    // largest intensity seen among the candidate peaks. nonIonMax also counts matched peaks,
    // because it is updated before matchesIon.
    glycanLabile = ((params.labileSearchMode == SearchParams.BinMode.NGLYCAN) || (params.labileSearchMode == SearchParams.BinMode.LABILE))
        && ionIntensity > nonIonMax * params.diagnosticIntensityFilter;
    if (params.hasMassOffsetFile) {
      for (int i = 0; i < params.variantGroups.length; i++) {
        // A group with no ion m/z values is always retained; any other group needs its matched
        // intensity sum to exceed the same threshold used for glycanLabile.
        retainedFlags[i] = (params.variantGroups[i].ionMzs.length == 0)
            || (fragmentSums[i] > nonIonMax * params.diagnosticIntensityFilter);
      }
    }
    if (allPeaks.isEmpty()) {
      peakMz = null;
      peakIntensities = null;
      intensityScaled = null;
      return;
    }
    // Cull the least intense peaks
    TreeMap<Float, Float> topPeaks;
    // The base peak is taken from all kept candidates before culling and is also the reference for
    // scaling below, so culling never changes the 100 point.
    List<Float> sortedIntensities = new ArrayList<>(allPeaks.values());
    sortedIntensities.sort(Comparator.reverseOrder());
    float maxIntensity = sortedIntensities.get(0);
    if (params.partitionPeaks) {
      // keep the top useTopNPeaks / 15 peaks in each 100 m/z window
      int numMzWindows = (int) Math.ceil(((float) allPeaks.lastKey() + 10) / 100.0f);
      // Integer division, so a useTopNPeaks below 15 gives 0. The size check below then never passes,
      // and the index used for the floor falls back to the last entry.
      int maxPartitionSize = params.useTopNPeaks / 15;
      topPeaks = new TreeMap<>();
      for (int i = 0; i < numMzWindows; i++) {
        // Each window runs from 100*i inclusive to 100*(i+1) exclusive, so a peak at exactly 200
        // belongs to the third window.
        NavigableMap<Float, Float> subPeaks = allPeaks.subMap(100f * i, true, 100f * (i + 1), false);
        if (subPeaks.isEmpty()) {
          continue;
        }
        // A window holding no more peaks than the quota is kept whole; for example, useTopNPeaks
        // 150 gives a quota of 10.
        if (subPeaks.size() <= maxPartitionSize) {
          topPeaks.putAll(subPeaks);
          continue;
        }
        List<Float> subIntensities = new ArrayList<>(subPeaks.values());
        subIntensities.sort(Comparator.reverseOrder());
        float subMaxIntensity = subIntensities.get(0);
        // The floor is the larger of the k-th highest intensity in this window and minimumRatio times
        // the window's own maximum. Ties at the floor are all kept, so a window can keep more than
        // maxPartitionSize peaks.
        float intensityFloor = Math.max(subIntensities.get(maxPartitionSize > 0
                ? Math.min(subIntensities.size() - 1, maxPartitionSize - 1) : subIntensities.size() - 1),
            (float) (params.minimumRatio * subMaxIntensity));
        for (Map.Entry<Float, Float> peak : subPeaks.entrySet()) {
          if (peak.getValue() >= intensityFloor) {
            topPeaks.put(peak.getKey(), peak.getValue());
          }
        }
      }
    } else {
      // Same rule over the whole spectrum: the useTopNPeaks-th intensity, or the last one if there
      // are fewer peaks, raised to minimumRatio times the base peak if that is higher. For example,
      // with intensities 100, 50, 5, useTopNPeaks 2 and minimumRatio 0.1, the floor is max(50, 10) = 50,
      // so two peaks are kept.
      float intensityFloor = Math.max(sortedIntensities.get(Math.min(sortedIntensities.size() - 1, params.useTopNPeaks - 1)),
          (float) (params.minimumRatio * maxIntensity));
      topPeaks = new TreeMap<>();
      for (Map.Entry<Float, Float> peak : allPeaks.entrySet()) {
        if (peak.getValue() >= intensityFloor) {
          topPeaks.put(peak.getKey(), peak.getValue());
        }
      }
    }
    // Empty only when minimumRatio is above 1, since the floor then lies above every intensity;
    // otherwise the base peak, or each window's maximum, always passes.
    if (topPeaks.isEmpty()) {
      peakMz = null;
      peakIntensities = null;
      intensityScaled = null;
      return;
    }

    // normalize
    // scale intensity

    intensityScaled = new int[topPeaks.size()];
    peakMz = new float[topPeaks.size()];
    peakIntensities = new float[topPeaks.size()];
    int i = 0;
    // Entries come out in ascending m/z, so the rebuilt arrays stay sorted for toScan and for
    // binary search.
    for (Map.Entry<Float, Float> peak : topPeaks.entrySet()) {
      peakMz[i] = peak.getKey();
      //SQRT or LINEAR
      if (params.intensityTransform == 1) {
        peakIntensities[i] = (float) (100.0 * Math.sqrt(peak.getValue() / maxIntensity));
        intensityScaled[i] = (int) (100000.0 * Math.sqrt(peak.getValue() / maxIntensity));
      } else {
        peakIntensities[i] = 100 * peak.getValue() / maxIntensity;
        intensityScaled[i] = (int) (100000 * peak.getValue() / maxIntensity);
      }
      i++;
    }
  }

  /**
   * Lighter cleanup than filterPeaks: it drops peaks at or below 0.001 intensity or at or below 10
   * m/z and keeps the maximum intensity per m/z, with no range, precursor, culling or scaling
   * step. intensityScaled is only touched when nothing is left.
   */
  public void cleanPeaks() {
    TreeMap<Float, Float> allPeaks = new TreeMap<>();
    for (int i = 0; i < peakMz.length; i++) {
      float CurMz = peakMz[i];
      float CurIntensity = peakIntensities[i];
      if (!(CurIntensity > 0.001 && CurMz > 10)) {
        continue;
      }
      allPeaks.put(CurMz, Math.max(CurIntensity, allPeaks.getOrDefault(CurMz, 0f)));
    }
    if (allPeaks.isEmpty()) {
      peakMz = null;
      peakIntensities = null;
      intensityScaled = null;
      return;
    }
    peakMz = new float[allPeaks.size()];
    peakIntensities = new float[allPeaks.size()];
    int i = 0;
    for (Map.Entry<Float, Float> peak : allPeaks.entrySet()) {
      peakMz[i] = peak.getKey();
      peakIntensities[i] = peak.getValue();
      i++;
    }
  }

  /**
   * Orders by retention time, then by scan number, so spectra with equal times still get a stable
   * order.
   */
  public int compareByRetention(PeakSpectrum o) {
    if (retentionTime < o.retentionTime) return -1;
    if (retentionTime > o.retentionTime) return 1;
    return Integer.compare(scanNum, o.scanNum);
  }

  /**
   * With a mass offset file, every ion of every group is checked, and each match adds the peak's
   * intensity to that group's sum, so a peak near two ions of one group is counted twice. Without
   * one, the search stops at the first diagnostic mass within tolerance.
   */
  public boolean matchesIon(int i, SearchParams params) {
    boolean matched = false;
    if (params.hasMassOffsetFile) {
      for (int k = 0; k < params.variantGroups.length; k++) {
        for (float ionMz : params.variantGroups[k].ionMzs) {
          if (withinTolerance(peakMz[i], ionMz, params.fragmentMassTolerance, params.fragmentMassUnits)) {
            fragmentSums[k] += peakIntensities[i];
            matched = true;
          }
        }
      }
    } else {
      for (double ionMz : params.diagnosticIonMasses) {
        if (withinTolerance(peakMz[i], ionMz, params.fragmentMassTolerance, params.fragmentMassUnits)) {
          matched = true;
          break;
        }
      }
    }
    return matched;
  }

  /**
   * Mode 0 keeps every peak. Mode 1 removes peaks near selectedMz when dataType is 0, or inside an
   * isolation window at most 20 m/z wide otherwise. Mode 2 also removes peaks near the precursor
   * at each lower charge, but only when dataType is 0. All bounds are strict.
   */
  private boolean isPrecursorPeak(int i, SearchParams params) {
    if (params.removePrecursorPeak == 0) return false;
    if (params.removePrecursorPeak == 1) {
      if (params.dataType == 0) {
        if (peakMz[i] > selectedMz + params.removePrecursorRangeLow
            && peakMz[i] < selectedMz + params.removePrecursorRangeHigh) return true;
      } else {
        // Do not filter if the isolation window is too wide...
        if ((isolationHigh - isolationLow) <= 20
            && peakMz[i] > isolationLow
            && peakMz[i] < isolationHigh) return true;
      }
    } else if (params.removePrecursorPeak == 2) {
      if (params.dataType == 0) {
        if (peakMz[i] > selectedMz + params.removePrecursorRangeLow
            && peakMz[i] < selectedMz + params.removePrecursorRangeHigh) return true;
        // Neutral precursor mass: the proton mass is subtracted and the result multiplied by the
        // charge. With charge 0 this is 0 and the loop below does not run.
        double allCharges = (selectedMz - 1.0072764158248901) * charge;
        //for each precursor charge up to the highest one
        double curCharge;
        for (int ii = 1; ii <= charge; ii++) {
          // Example: selectedMz 500.5 and charge 2 give allCharges of about 998.9854. Then ii = 2
          // gives (998.9854 + 2.0146) / 2 = 500.5, and ii = 1 gives 1001.0 + 0.00054858, each
          // checked against the removal range.
          curCharge = (allCharges + charge * 1.0072764f + (charge - ii) * 0.00054858f) / ii;
          if (peakMz[i] > curCharge + params.removePrecursorRangeLow
              && peakMz[i] < curCharge + params.removePrecursorRangeHigh) return true;
        }
      }
    }
    return false;
  }

  public static SearchParams.ActivationType activationFromScan(IScan scan) {
    if (scan.getMsLevel() > 1) {
      SearchParams.ActivationType method = SearchParams.ActivationType.UNKNOWN;
      String filterString = filterStringOf(scan);
      if (filterString.contains("@")) {
        filterString = filterString.split("@")[1].substring(0, 3);
        for (SearchParams.ActivationType type : SearchParams.ActivationType.values()) {
          if (filterString.equalsIgnoreCase(type.name())) {
            method = type;
            break;
          }
        }
      } else {
        if (scan.getPrecursor() == null || scan.getPrecursor().getActivationInfo() == null
            || scan.getPrecursor().getActivationInfo().getActivationMethod() == null) {
          return method;
        }
        ActivationCVTerm actM = null;
        try {
          actM = scan.getPrecursor().getActivationInfo().getActivationMethod();
          if (actM.name.equalsIgnoreCase("supplemental beam-type collision-induced dissociation"))
            method = SearchParams.ActivationType.ETD;
          else {
            String name = scan.getPrecursor().getActivationInfo().getActivationMethod().name.toLowerCase();
            // The beam-type test must come before the plain collision-induced test, because the
            // beam-type name contains that phrase and would otherwise map to CID.
            if (name.contains("beam-type collision-induced dissociation")) method = SearchParams.ActivationType.HCD;
            else if (name.contains("collision-induced dissociation")) method = SearchParams.ActivationType.CID;
            else if (name.contains("electron capture dissociation")) method = SearchParams.ActivationType.ECD;
            else if (name.contains("electron transfer dissociation")) method = SearchParams.ActivationType.ETD;
          }
        } catch (IllegalArgumentException ignored) {
          // The first failure in the class throws a NullPointerException naming the term; later
          // ones fall through and return whatever method held. A NullPointerException raised
          // inside the try is swallowed in the same way.
          if (activationWarned) {
            activationWarned = false;
            if (actM != null) {
              throw new NullPointerException(String.format(
                  "Activation type %s not recognized, activation"
                      + " filtering may be inconsistent!"
                      + " Please contact the developers to fix"
                      + " and/or disable activation type filtering.",
                  actM.name));
            } else {
              throw new NullPointerException("Could not get the activation method.");
            }
          }
        } catch (NullPointerException ignored) {
        }
      }
      return method;
    }
    return SearchParams.ActivationType.UNKNOWN;
  }

  /**
   * Returns 2 when the filter string mentions ITMS, which is checked first, 1 for FTMS, and 0 for
   * MS1 scans, empty filter strings or neither marker.
   */
  public static byte analyzerFromScan(IScan scan) {
    if (scan.getMsLevel() > 1) {
      String assemAnalyzer = filterStringOf(scan);
      if (!assemAnalyzer.isEmpty()) {
        if (assemAnalyzer.contains("ITMS")) return 2;
        if (assemAnalyzer.contains("FTMS")) return 1;
      }
    }
    return 0;
  }

  /**
   * Callers can use string methods on the result without checking for null.
   */
  public static String filterStringOf(IScan scan) {
    return (scan.getFilterString() == null) ? "" : scan.getFilterString();
  }

  /**
   * Mode 1 treats tol as ppm of m and any other mode as an absolute m/z window; both bounds are
   * exclusive. Example: m = 1000 with 20 ppm accepts x strictly between 999.98 and 1000.02.
   */
  public static boolean withinTolerance(double x, double m, double tol, int mode) {
    double min, max;
    if (mode == 1) {
      min = (1 - 0.000001 * tol) * m;
      max = (1 + 0.000001 * tol) * m;
    } else {
      min = m - tol;
      max = m + tol;
    }
    return x > min && x < max;
  }

  /**
   * pMZs must be sorted ascending. The lower bound is inclusive when matched exactly and the upper
   * bound exclusive, because indF is the insertion point or the exact index. If no peak in range
   * has positive intensity, defaultMz is returned.
   */
  private static double baseMzInRange(float lower, float upper, double defaultMz, double[] pMZs, double[] pInts) {
    // Not good to search every time, but does not throw errors here.
    if (pMZs == null || pInts == null) {
      return defaultMz;
    }
    int indS = Arrays.binarySearch(pMZs, lower);
    if (indS < 0) {
      // Turns the negative search result into the insertion point, which is the first index whose
      // m/z is above lower.
      indS = (-indS - 1);
    }
    int indF = Arrays.binarySearch(pMZs, upper);
    if (indF < 0) {
      indF = Math.min(pMZs.length, -indF - 1);
    }
    double maxIntensity = 0;
    int bestInd = -1;
    for (int ind = indS; ind < indF; ++ind) {
      if (pInts[ind] > maxIntensity) {
        maxIntensity = pInts[ind];
        bestInd = ind;
      }
    }
    return bestInd < 0 ? defaultMz : pMZs[bestInd];
  }

  /**
   * Any argument that is not a PeakSpectrum fails the cast with ClassCastException.
   */
  @Override
  public int compareTo(Object o) {
    return this.compareByRetention((PeakSpectrum) o);
  }
}
