/*
 * Loads one LC-MS run into MS1 and MS2 peak spectra, builds a FragmentIndex over the MS1 data, and
 * then refines peptide hits in two parallel passes. The constructor reads mzML, mzXML, Thermo RAW
 * or mzBIN input, filters and preprocesses the peaks, and keeps the MS2 spectra in spectraByScan
 * keyed by scan number. computeIsotopes looks up each hit's precursor isotope envelope through
 * fragmentIndex, rewrites the hit's mass fields and prunes hits that fail the precursor filter or
 * are beaten by a nearby m/z. selectMatches rescores hits against the stored MS2 spectra and
 * accepts them greedily, optionally removing claimed peaks between rounds. Both passes split the
 * array of per-scan hit lists into contiguous slices across the executor and overwrite each slot
 * in place, so each slot is touched by exactly one task.
 */
package unnamed;

import com.google.common.collect.TreeMultimap;

import edu.umich.andykong.msfragger.ArrayTrimmer;
import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.NeutralLossFilter;
import edu.umich.andykong.msfragger.PackUtil;
import edu.umich.andykong.msfragger.PeakClusterer;
import edu.umich.andykong.msfragger.PeakSpectrum;
import edu.umich.andykong.msfragger.PeptideHit;
import edu.umich.andykong.msfragger.ScoreModel;
import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.SearchRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import precise.IsotopeDistributionApi;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

public class SpectrumMatcher {
    private final SearchParams params;
    /**
     * Fragment offsets from getFragmentOffsets(true) and getFragmentOffsets(false); passed to
     * SignalUtils whenever selectMatches computes theoretical fragment masses.
     */
    private final double[] bIons, yIons;
    /**
     * One score model per hit-array slot: selectMatches uses scorers[readIndex], so this array
     * must be at least as long as the topPeptides array it is given.
     */
    private final ScoreModel[] scorers;
    /**
     * Built either from a .d path or from the sorted MS1 spectra; computeIsotopes queries it for
     * precursor isotope peaks.
     */
    public final FragmentIndex fragmentIndex;
    /**
     * Always in ppm, because a Da setting is converted with daToPpm in the constructor; used for
     * isotope lookups and for the redundancy window in removeRedundant.
     */
    private final double precursorTolerance;
    /**
     * MS2 spectra with at least one peak, keyed by scan number; a later spectrum with the same
     * number replaces an earlier one.
     */
    private final Map<Integer, PeakSpectrum> spectraByScan;

    /**
     * Set only for _calibrated inputs with a readable .ms1bin file beside them and null otherwise;
     * when null, altMass simply equals the corrected mass.
     */
    private final MassCalibrator.Calibration calibration;

    /**
     * Reads and preprocesses every spectrum at construction time. SneakyThrows lets checked
     * exceptions from the readers escape unchecked, while several bad-input cases end the JVM with
     * System.exit(1) instead of throwing.
     */
    @SneakyThrows
    public SpectrumMatcher(ExecutorService executorService, SearchRunner.SpectrumFile spectrumFile, SearchParams searchParams, ScoreModel[] scoreModels) {
        this.params = searchParams; this.scorers = scoreModels;
        this.bIons = searchParams.getFragmentOffsets(true);
        this.yIons = searchParams.getFragmentOffsets(false);

        // fileIndex, the lowercased second element from splitFileName, chooses the reader;
        // sampleGroup, the first element, is stamped on every PeakSpectrum.
        String fileIndex = MSFragger.splitFileName(spectrumFile.file.getAbsolutePath(), false)[1].toLowerCase();
        String sampleGroup = MSFragger.splitFileName(spectrumFile.file.getAbsolutePath(), false)[0];
        ArrayList<PeakSpectrum> ms1Peaks = new ArrayList<>(); ArrayList<PeakSpectrum> ms2Peaks = new ArrayList<>();

        // Any value other than the three scan-collection formats lands here; it is read only if it
        // contains mzbin, otherwise both peak lists stay empty.
        if (!fileIndex.contentEquals("mzml") && !fileIndex.contentEquals("mzxml") && !fileIndex.contentEquals("raw")) {
            if (fileIndex.contains("mzbin")) {
                MZBINFile mzbinFile = new MZBINFile(searchParams.numThreads, spectrumFile.file.getAbsolutePath(), true);
                for (MZBINFile.MZBINSpectrum currentSpec : mzbinFile.specs) {
                    // MS2 spectra are kept only when their activation passes the filter, MS1
                    // spectra are kept unconditionally, and other levels are ignored.
                    if (currentSpec.msLevel == 2) {
                        // activationMethod is used as an index into values().
                        if (SearchParams.isActivationAllowed(searchParams.activationFilter, SearchParams.ActivationType.values()[currentSpec.activationMethod], currentSpec.msLevel))
                            ms2Peaks.add(new PeakSpectrum(currentSpec, sampleGroup));
                    }
                    else if (currentSpec.msLevel == 1)
                        ms1Peaks.add(new PeakSpectrum(currentSpec, sampleGroup));
                }
            }
        }
        else {
            // STRONG storage with autoload keeps every loaded spectrum in memory, so fetchSpectrum
            // below returns data without another read.
            ScanCollectionDefault scans = new ScanCollectionDefault();
            scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
            scans.isAutoloadSpectra(true);
            AbstractLCMSDataSource<?> source;
            switch(fileIndex) {
                case "mzml":
                    source = new MZMLFile(spectrumFile.file.getAbsolutePath()); break;
                case "mzxml":
                    source = new MZXMLFile(spectrumFile.file.getAbsolutePath()); break;
                case "raw":
                    source = new ThermoRawFile(spectrumFile.file.getAbsolutePath()); break;
                default:
                    throw new RuntimeException("Unrecognized file extension: " + fileIndex);
            }

            // The reader drops empty scans itself and parses with the configured thread count.
            source.setExcludeEmptyScans(true);
            source.setNumThreadsForParsing(searchParams.numThreads);
            scans.setDataSource(source);
            scans.loadData(LCMSDataSubset.WHOLE_RUN);

            // Skips scans above MS2, scans without a level, empty spectra, and scans whose
            // activation or analyzer fails the configured filters.
            for (IScan currentScan : scans.getMapNum2scan().values()) {
                if (currentScan == null || currentScan.getMsLevel() == null) continue;
                if (currentScan.getMsLevel() > 2) continue;

                ISpectrum currentSpectrum = currentScan.fetchSpectrum();

                if (currentSpectrum == null || currentSpectrum.getMZs() == null || currentSpectrum.getMZs().length == 0) continue;

                SearchParams.ActivationType activation = PeakSpectrum.activationFromScan(currentScan);

                if (!SearchParams.isActivationAllowed(searchParams.activationFilter, activation, currentScan.getMsLevel().intValue())) continue;

                byte analyzerID = PeakSpectrum.analyzerFromScan(currentScan);

                if (!SearchParams.isAnalyzerAllowed(searchParams.analyzerFilter, analyzerID, currentScan.getMsLevel().intValue())) continue;

                // Compacts peaks in place, keeping only those with intensity above 0.001 and m/z
                // above 10; writeIndex ends as the kept count. Example: peaks (5, 100), (300, 0),
                // (450, 20) keep only (450, 20), so writeIndex is 1.
                int writeIndex = 0;
                float[] peakMzs = new float[currentSpectrum.getMZs().length];
                float[] peakIntensities = new float[peakMzs.length];

                for (int readIndex = 0; readIndex < currentSpectrum.getMZs().length; ++readIndex) {
                    double peakMz = currentSpectrum.getMZs()[readIndex];
                    double peakIntensity = currentSpectrum.getIntensities()[readIndex];

                    if (peakIntensity > 0.001 && peakMz > 10) {
                        peakMzs[writeIndex] = (float) peakMz;
                        peakIntensities[writeIndex] = (float) peakIntensity;
                        ++writeIndex;
                    }
                }

                // Arrays are shrunk only when something was dropped, so spectra that lost no peaks
                // keep their original arrays.
                if (writeIndex < currentSpectrum.getMZs().length) {
                    peakMzs = ArrayTrimmer.truncate(peakMzs, writeIndex);
                    peakIntensities = ArrayTrimmer.truncate(peakIntensities, writeIndex);
                }

                // Spectra without a retention time are discarded, even after their peaks were
                // filtered.
                Double rt = currentScan.getRt();
                if (rt == null) continue;

                int compensationVoltage;

                // Only the first compensation voltage is used, rounded to an int; scans that
                // report none get 0.
                if (currentScan.getCompensationVoltages() != null && !currentScan.getCompensationVoltages().isEmpty())
                    compensationVoltage = (int) Math.round(currentScan.getCompensationVoltages().get(0));
                else
                    compensationVoltage = 0;
                // MS1 spectra get parent scan 0, precursor m/z 0, activation UNKNOWN and a zero
                // isolation window.
                if (currentScan.getMsLevel() == 1)
                    ms1Peaks.add(new PeakSpectrum(sampleGroup, currentScan.getNum(), currentScan.getId(), 0, (byte) 0, (byte) 1, (float) (double) rt,
                            0, 0, 0, -1, SearchParams.ActivationType.UNKNOWN, (byte) 0, PeakSpectrum.filterStringOf(currentScan),
                            currentScan.getFrameId(), peakMzs, peakIntensities, 0, 0, compensationVoltage));
                else {
                    int parentScan;
                    double precursorMz;
                    float isolationStart = 0, isolationEnd = 0;

                    // A missing parent scan number defaults to 0.
                    if (currentScan.getPrecursor() != null && currentScan.getPrecursor().getParentScanNum() != null)
                        parentScan = currentScan.getPrecursor().getParentScanNum();
                    else
                        parentScan = 0;

                    // The target m/z is preferred over the monoisotopic target; a scan with
                    // neither aborts loading with an exception.
                    if (currentScan.getPrecursor().getMzTarget() != null)
                        precursorMz = currentScan.getPrecursor().getMzTarget();
                    else if (currentScan.getPrecursor().getMzTargetMono() != null)
                        precursorMz = currentScan.getPrecursor().getMzTargetMono();
                    else
                        throw new IllegalStateException("No isolated mz information found");

                    // Isolation bounds are rounded to two decimals; if they are absent they stay
                    // 0, which is accepted only when dataType is 0 or less, otherwise the program
                    // exits.
                    if (currentScan.getPrecursor() != null && currentScan.getPrecursor().getMzRangeStart() != null && currentScan.getPrecursor().getMzRangeEnd() != null) {
                        isolationStart = SearchParams.roundToPlaces(currentScan.getPrecursor().getMzRangeStart(), 2);
                        isolationEnd = SearchParams.roundToPlaces(currentScan.getPrecursor().getMzRangeEnd(), 2);
                    }
                    else if (searchParams.dataType > 0) {
                        System.err.println("Could not get isolation window info from scan " + currentScan.getNum() + ".");
                        System.exit(1);
                    }

                    ms2Peaks.add(new PeakSpectrum(sampleGroup, currentScan.getNum(), currentScan.getId(), parentScan, (byte) 0, (byte) 2, (float) (double) rt,
                            precursorMz, 0, 0, -1, activation, analyzerID, PeakSpectrum.filterStringOf(currentScan),
                            currentScan.getFrameId(), peakMzs, peakIntensities, isolationStart, isolationEnd, compensationVoltage));
                }
            }

            // The data source is closed only after every scan has been converted into a
            // PeakSpectrum.
            source.close();
        }

        // For _calibrated inputs the peaks are used as loaded, with no sorting, deisotoping or
        // neutral-loss filtering; only the calibration is read.
        if (fileIndex.endsWith("_calibrated")) {
            // The .ms1bin path is the first element of splitFileName with its second argument
            // true, plus the .ms1bin suffix.
            Path ms1binPath = Paths.get(MSFragger.splitFileName(spectrumFile.file.getAbsolutePath(), true)[0] + ".ms1bin");
            if (Files.exists(ms1binPath) && Files.isReadable(ms1binPath) && Files.isRegularFile(ms1binPath)) {
                this.calibration = MassCalibrator.load(ms1binPath);
            } else {
                this.calibration = null;
            }
        } else {
            // sortPeaksByMz runs over both lists before any clustering or filtering, over the MS1
            // list only when it is non-empty.
            if (!ms1Peaks.isEmpty())
                ArrayTrimmer.sortPeaksByMz(ms1Peaks, executorService, searchParams.numThreads);
            ArrayTrimmer.sortPeaksByMz(ms2Peaks, executorService, searchParams.numThreads);
            // PeakClusterer gets its tolerance in ppm: a ppm setting (units 1) passes through
            // unchanged and a Da setting is converted with daToPpm. Only MS2 spectra are
            // deisotoped, and the remaining arguments are fixed for every run.
            if (searchParams.deisotope > 0) {
                double tolerance;
                if (searchParams.fragmentMassUnits == 1)
                    tolerance = searchParams.fragmentMassTolerance;
                else
                    tolerance = SearchParams.daToPpm(searchParams.fragmentMassTolerance);
                PeakClusterer.filterParallel(executorService, searchParams.numThreads, ms2Peaks, searchParams.deisotope, (float) tolerance, (byte) 6, new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f},
                        new float[]{0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f}, 5.0, searchParams.precursorChargeHigh, 3000, true);
            }
            // The neutral-loss filter works in Da: a ppm setting is converted with ppmToDa, and
            // the tolerance used is half the setting with a 0.005 floor, so 0.02 Da gives
            // max(0.005, 0.01) = 0.01.
            if (searchParams.deneutralloss) {
                double tolerance;
                if (searchParams.fragmentMassUnits == 1)
                    tolerance = SearchParams.ppmToDa(searchParams.fragmentMassTolerance);
                else tolerance = searchParams.fragmentMassTolerance;
                new NeutralLossFilter(executorService, searchParams.numThreads, (float) Math.max(0.005, 0.5 * tolerance), ms2Peaks);
            }
            this.calibration = null;
        }

        // precursorTrueUnits 0 means Da and is converted to ppm, so precursorTolerance always
        // holds ppm.
        if (searchParams.precursorTrueUnits == 0)
            this.precursorTolerance = SearchParams.daToPpm(searchParams.precursorTrueTolerance);
        else
            this.precursorTolerance = searchParams.precursorTrueTolerance;
        // A spectrum file named d builds the index from the .d path beside the input; every other
        // input must contain MS1 spectra.
        if (spectrumFile.name.contentEquals("d")) {
            this.fragmentIndex = new FragmentIndex(executorService, MSFragger.splitFileName(spectrumFile.file.getAbsolutePath(), true)[0] + ".d", searchParams.numThreads);
        } else {
            // Without MS1 spectra no index can be built, so the program reports the file and
            // exits.
            if (ms1Peaks.isEmpty()) {
                this.fragmentIndex = null;
                System.err.println("There is no MS1 in " + spectrumFile.file.getAbsolutePath() + ". DDA+ data search requires MS1 data.");
                System.exit(1);
            }
            else {
                // MS1 spectra are put into their natural PeakSpectrum order before indexing.
                PeakSpectrum[] ms1Array = ms1Peaks.toArray(new PeakSpectrum[0]);
                Arrays.parallelSort(ms1Array);
                this.fragmentIndex = new FragmentIndex(executorService, searchParams.numThreads, ms1Array, precursorTolerance);

                // Peak arrays are cleared only after FragmentIndex has been built from them.
                for (PeakSpectrum ms1Spec : ms1Array)
                    ms1Spec.clearPeaks();

                // Requests a collection once the MS1 peak arrays have been released.
                System.gc();
            }
        }

        // Each entry is built with new PeakSpectrum(spec); spectra with no peaks are left out, so
        // lookups for them return null and selectMatches drops their hits.
        this.spectraByScan = new HashMap<>(ms2Peaks.size());

        for (PeakSpectrum spec : ms2Peaks) {
            PeakSpectrum specCopy = new PeakSpectrum(spec);

            if (specCopy.peakMz == null || specCopy.peakMz.length <= 0)
                continue;

            this.spectraByScan.put(specCopy.scanNum, specCopy);
        }
    }

    /**
     * Matches two theoretical ion series, theoreticalMasses[0] and [1], against the peaks in
     * peakSubset. For each mass the tolerance is fragmentMassTolerance ppm of that mass when units
     * are 1 (20 ppm at 500 gives 0.01) or else a fixed Da value, and the most intense peak
     * strictly inside it is taken; zero-intensity peaks never match. Each matched mass adds one
     * ion and that peak's intensity to its series. Returns {usedPeaks, xIons, yIons, xIntensity,
     * yIntensity}; a peak matched by several masses counts each time but is stored once.
     */
    private Object[] matchPeaks(double[][] theoreticalMasses, float[] peakMzs, int[] peakIntensities, Set<Integer> peakSubset) {
        Set<Integer> usedPeaks = new HashSet<>();
        float maxPeakIntensity;
        int bestPeakIndex;
        double massTolerance;
        int xIons = 0, yIons = 0, xIntensity = 0, yIntensity = 0;

        for (double currentMass : theoreticalMasses[0]) {
            if (params.fragmentMassUnits == 1)
                massTolerance = params.fragmentMassTolerance * 0.000001 * currentMass;
            else
                massTolerance = params.fragmentMassTolerance;
            maxPeakIntensity = 0;
            bestPeakIndex = -1;

            // The strict greater-than keeps the first peak in set iteration order when intensities
            // tie.
            for (int peakIndex : peakSubset) {
                if (Math.abs(currentMass-peakMzs[peakIndex]) < massTolerance && peakIntensities[peakIndex] > maxPeakIntensity) {
                    maxPeakIntensity = peakIntensities[peakIndex];
                    bestPeakIndex = peakIndex;
                }
            }

            // maxPeakIntensity stays 0 when nothing matched, so the index -1 is never added to
            // usedPeaks.
            if (maxPeakIntensity > 0) {
                ++xIons; xIntensity += maxPeakIntensity;
                usedPeaks.add(bestPeakIndex);
            }
        }

        // Same search for the second series, with counts and intensities going to yIons and
        // yIntensity.
        for (double currentMass : theoreticalMasses[1]) {
            if (params.fragmentMassUnits == 1)
                massTolerance = params.fragmentMassTolerance * 0.000001 * currentMass;
            else
                massTolerance = params.fragmentMassTolerance;
            maxPeakIntensity = 0;
            bestPeakIndex = -1;

            for (int peakIndex : peakSubset) {
                if (Math.abs(currentMass-peakMzs[peakIndex]) < massTolerance && peakIntensities[peakIndex] > maxPeakIntensity) {
                    maxPeakIntensity = peakIntensities[peakIndex];
                    bestPeakIndex = peakIndex;
                }
            }

            if (maxPeakIntensity > 0) {
                ++yIons; yIntensity += maxPeakIntensity;
                usedPeaks.add(bestPeakIndex);
            }
        }

        return new Object[] {usedPeaks, xIons, yIons, xIntensity, yIntensity};
    }

    /**
     * Refines each hit's precursor mass from the observed isotope envelope and filters the hits,
     * in place. The array is split into min(numThreads*8, length) contiguous slices with one task
     * each; an empty array submits no tasks. The call returns only after every task has finished,
     * and an exception inside a task prints a trace and exits the JVM.
     */
    @SneakyThrows
    public void computeIsotopes(ExecutorService executorService, final List<PeptideHit>[] sortedPeptides) {
        final int testCount = Math.min(params.numThreads * 8, sortedPeptides.length);
        List<Future<?>> tasks = new ArrayList<>(testCount);
        int taskIndex = 0;

        while (true) {
            if (taskIndex >= testCount) break;
            final int taskIndexCopy = taskIndex;
            Runnable task = () -> {
                try {
                    // Slice bounds use long arithmetic so that index times length cannot overflow;
                    // with 10 slots and 8 tasks, task 2 covers 20/8=2 up to 30/8=3, and the slices
                    // tile 0..10 without gaps or overlap.
                    int taskStart = (int) ((long) taskIndexCopy * sortedPeptides.length / testCount);
                    int taskFinish = (int) ((long) (taskIndexCopy + 1) * sortedPeptides.length / testCount);
                    // Each task creates its own IsotopeDistributionApi, so none is shared between
                    // threads.
                    IsotopeDistributionApi isotopeApi = new IsotopeDistributionApi();

                    for (int readIndex = taskStart; readIndex < taskFinish; ++readIndex) {
                        List<PeptideHit> scanPeptides = sortedPeptides[readIndex];

                        if (scanPeptides == null || scanPeptides.isEmpty()) continue;

                        ArrayList<PeptideHit> passedHits = new ArrayList<>(scanPeptides.size());
                        for (PeptideHit peptideHit : scanPeptides) {
                            FragmentIndex.PrecursorResult ms2Mass = null;

                            // baseScore is used as the neutral peptide mass here; adding terminus
                            // masses, dividing by charge and adding one proton gives the m/z, so
                            // 1000.0 at charge 2 gives 500.0 + 1.00728 = 501.00728.
                            double actualMass = peptideHit.baseScore + params.nTermMass + params.cTermMass;
                            double selectedMz = actualMass / peptideHit.charge + 1.0072764158248901;
                            double[] isotopeDistribution = isotopeApi.getTheoIsotopeDistribution(actualMass);
                            double[] isotopeAbundance = new double[isotopeDistribution.length];
                            FragmentIndex.PrecursorResult[] isotopePeaks = new FragmentIndex.PrecursorResult[isotopeDistribution.length];
                            // Without frame data each isotope is looked up by apex at selectedMz
                            // plus i times 1.0033548/charge; with frame data quantifyPrecursors
                            // returns the whole envelope in one call.
                            if (fragmentIndex.framePeaks == null) {
                                for (int isotopeIndex = 0; isotopeIndex < isotopeDistribution.length; ++isotopeIndex) {
                                    isotopePeaks[isotopeIndex] = fragmentIndex.findPrecursorByApex(selectedMz + isotopeIndex * 1.0033548f / peptideHit.charge, peptideHit.observedMass, peptideHit.scanIndex, precursorTolerance, 0.4f, 1);
                                    isotopeAbundance[isotopeIndex] = isotopePeaks[isotopeIndex].intensity;
                                }
                            }
                            else {
                                isotopePeaks = fragmentIndex.quantifyPrecursors(peptideHit.dataIndex, selectedMz, peptideHit.massOffset, peptideHit.charge, precursorTolerance, 0.01f, isotopeDistribution.length);
                                for (int isotopeIndex = 0; isotopeIndex < isotopeDistribution.length; ++isotopeIndex) {
                                    isotopeAbundance[isotopeIndex] = isotopePeaks[isotopeIndex].intensity;
                                }
                            }

                            // Walks the envelope from the first isotope and stops at the first
                            // zero, so observedIsotopes counts only the leading run of detected
                            // peaks; totalIntensity tracks the largest intensity, whose position
                            // and result become monoPeakIndex and ms2Mass.
                            int observedIsotopes = 0; double totalIntensity = 0; int monoPeakIndex = 0;
                            for (int observedIndex = 0; observedIndex < isotopeAbundance.length; ++observedIndex) {
                                double peakIntensity = isotopeAbundance[observedIndex];
                                if (peakIntensity > 0) {
                                    ++observedIsotopes;
                                    if (peakIntensity > totalIntensity) {
                                        totalIntensity = peakIntensity;
                                        monoPeakIndex = observedIndex;
                                        ms2Mass = isotopePeaks[observedIndex];
                                    }
                                }
                                else break;
                            }
                            // With nothing detected a new PrecursorResult is used; otherwise its
                            // charge field is set to the isotope count, its quality score to the
                            // KL divergence of observed versus theoretical envelope, and rawMass
                            // is shifted back to the first isotope: charge 2, most intense at
                            // index 1 with m/z 501.5089, gives 501.5089 - 0.5017 = 501.0072.
                            if (ms2Mass == null)
                                ms2Mass = new FragmentIndex.PrecursorResult();
                            else {
                                ms2Mass.qualityScore = SignalUtils.klDivergenceRange(isotopeAbundance, 0, isotopeAbundance.length, isotopeDistribution);
                                ms2Mass.charge = observedIsotopes;
                                ms2Mass.rawMass = ms2Mass.precursorMz - monoPeakIndex * 1.0033548f / peptideHit.charge;
                            }
                            if (observedIsotopes > 0)
                                ms2Mass.selected = true;
                            // Hits failing passesFilter are dropped from the slot entirely.
                            if (passesFilter(params.requirePrecursor, ms2Mass.intensity, ms2Mass.selected)) {
                                double correctedMass;
                                // With a detected precursor the neutral mass comes from rawMass;
                                // otherwise the theoretical mass is pushed to the edge of the
                                // precursor tolerance, so 1000 Da becomes 1000.01 at 10 ppm or
                                // 1000.02 at 0.02 Da.
                                if (ms2Mass.intensity > 0)
                                    correctedMass = (ms2Mass.rawMass - 1.0072764158248901) * peptideHit.charge;
                                else {
                                    if (params.precursorTrueUnits == 1) correctedMass = (peptideHit.baseScore + params.nTermMass + params.cTermMass) * (1 + 0.000001 * params.precursorTrueTolerance);
                                    else correctedMass = peptideHit.baseScore + params.nTermMass + params.cTermMass + params.precursorTrueTolerance;
                                }
                                // massError is corrected minus theoretical mass; bias falls back
                                // to observedMass when no positive apexRt was found.
                                peptideHit.mass = (float) correctedMass;
                                peptideHit.massError = correctedMass - peptideHit.baseScore - params.nTermMass - params.cTermMass;
                                peptideHit.priority = ms2Mass.qualityScore;
                                peptideHit.ratio = ms2Mass.purityScore;
                                peptideHit.factor = ms2Mass.correlation;
                                peptideHit.deltaMass = ms2Mass.mzErrorPpm;
                                peptideHit.expect = ms2Mass.intensity;
                                peptideHit.bias = ms2Mass.apexRt > 0 ? ms2Mass.apexRt : peptideHit.observedMass;
                                peptideHit.intensityScale = ms2Mass.startRt;
                                peptideHit.offset = ms2Mass.endRt;
                                peptideHit.tieBreak = ms2Mass.charge;

                                // Calibration converts the corrected mass to m/z, applies
                                // MassCalibrator with bias and the hit's index, then converts back
                                // to a neutral mass at the same charge.
                                if (calibration == null)
                                    peptideHit.altMass = (float) correctedMass;
                                else {
                                    peptideHit.altMass = (float) ((MassCalibrator.calibrateMass(peptideHit.bias, correctedMass / peptideHit.charge + 1.0072764158248901, peptideHit.index, calibration.flag, calibration.matrix, calibration.offsets) - 1.0072764158248901) * peptideHit.charge);
                                }

                                passedHits.add(peptideHit);
                            }
                        }
                        // Hits are sorted before removeRedundant runs, and the slot is then
                        // replaced with the survivors.
                        Collections.sort(passedHits);
                        removeRedundant(passedHits);
                        passedHits.trimToSize();
                        sortedPeptides[readIndex] = passedHits;
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    System.exit(1);
                }
            };
            tasks.add(executorService.submit(task));
            ++taskIndex;
        }

        // Blocks until every slice is done, so callers see all slots rewritten.
        for (Future<?> task : tasks) {
            task.get(); // wait for the task to complete
        }
    }

    /**
     * Greedy re-ranking of each slot's hits against its MS2 spectrum. In each round every
     * candidate not yet excluded is scored on the peaks still available, the best one is accepted
     * and excluded, and unless reuseDiaFragmentPeaks is set its matched peaks are removed before
     * the next round. The slot is replaced by the accepted hits, sorted, or set to null when its
     * spectrum is missing. Slicing, waiting and exception handling follow computeIsotopes.
     */
    @SneakyThrows
    public void selectMatches(ExecutorService executorService, final List<PeptideHit>[] topPeptides) {
        final int testCount = Math.min(params.numThreads * 8, topPeptides.length);
        List<Future<?>> tasks = new ArrayList<>(testCount);
        int taskIndex = 0;

        while (true) {
            if (taskIndex >= testCount) break;
            final int taskIndexCopy = taskIndex;
            Runnable task = () -> {
                try {
                    int taskStart = (int) ((long) taskIndexCopy * topPeptides.length / testCount);
                    int taskFinish = (int) ((long) (taskIndexCopy + 1) * topPeptides.length / testCount);

                    // Positions of hits no longer eligible in this slot, both accepted ones and
                    // those failing a threshold; reused across slots and cleared for each one.
                    Set<Integer> unrankedPeptides = new HashSet<>(Math.max(128, params.outputReportTopN * 4));

                    peptideLoop:
                    for (int readIndex = taskStart; readIndex < taskFinish; ++readIndex) {
                        List<PeptideHit> scanPeptides = topPeptides[readIndex];

                        if (scanPeptides == null || scanPeptides.isEmpty()) continue;

                        // Every hit in the slot is scored against the spectrum found through the
                        // first hit's index.
                        PeakSpectrum observedSpectrum = spectraByScan.get(scanPeptides.get(0).index);
                        if (observedSpectrum == null || observedSpectrum.peakMz == null)
                            {topPeptides[readIndex] = null; continue;}
                        // filterPeaks acts on the stored spectrum, while peakMzs is a separate
                        // array, so zeroing claimed peaks below leaves the stored m/z values
                        // intact.
                        observedSpectrum.filterPeaks(params, false);
                        ArrayList<PeptideHit> ms2Hits = new ArrayList<>(scanPeptides.size());
                        unrankedPeptides.clear();
                        float[] peakMzs = new float[observedSpectrum.peakMz.length];
                        int[] peakIntensities = new int[observedSpectrum.intensityScaled.length];
                        System.arraycopy(observedSpectrum.peakMz, 0, peakMzs, 0, peakMzs.length);

                        // At most one hit is accepted per round, so the number of rounds is
                        // bounded by the hit count.
                        for (int hitIndex = 0; hitIndex < scanPeptides.size(); ++hitIndex) {
                            TreeMultimap<Float, MatchCandidate> alternativeHits = TreeMultimap.create();
                            for (int alternative = 0; alternative < scanPeptides.size(); ++alternative) {
                                if (unrankedPeptides.contains(alternative)) continue;

                                PeptideHit peptideHit = scanPeptides.get(alternative);

                                // First collects every peak within tolerance of any theoretical
                                // fragment; this subset bounds both the intensity scaling and the
                                // matching in matchPeaks.
                                double[] theoreticalMasses = SignalUtils.fragmentMasses(peptideHit.sequence, peptideHit.fragmentMasses, peptideHit.nTermMod, peptideHit.cTermMod, 1, bIons, yIons, params.minForwardIonIndex, params.minReverseIonIndex);
                                Set<Integer> peakSubset = new HashSet<>();
                                double massTolerance;

                                for (double currentMass : theoreticalMasses) {
                                    if (params.fragmentMassUnits == 1)
                                        massTolerance = params.fragmentMassTolerance * 0.000001 * currentMass;
                                    else
                                        massTolerance = params.fragmentMassTolerance;

                                    for (int peakIndex = 0; peakIndex < peakMzs.length; ++peakIndex) {
                                        if (Math.abs(currentMass - peakMzs[peakIndex]) < massTolerance)
                                            peakSubset.add(peakIndex);
                                    }
                                }
                                // Too few nearby peaks excludes the hit for the rest of this slot.
                                if (peakSubset.size() < params.minMatchedFragments)
                                    unrankedPeptides.add(alternative);
                                else {
                                    // Intensities outside the subset are zeroed and those inside
                                    // scaled so the subset maximum becomes 100000; subset
                                    // intensities 200 and 50 become 100000 and 25000.
                                    int maxSelectedIntensity = 0;
                                    Arrays.fill(peakIntensities, 0);
                                    for (int peakIndex : peakSubset) {
                                        peakIntensities[peakIndex] = observedSpectrum.intensityScaled[peakIndex];
                                        if (peakIntensities[peakIndex] > maxSelectedIntensity)
                                            maxSelectedIntensity = peakIntensities[peakIndex];
                                    }
                                    for (int peakIndex = 0; peakIndex < peakIntensities.length; ++peakIndex)
                                        peakIntensities[peakIndex] = (int) (100000.0 * peakIntensities[peakIndex] / maxSelectedIntensity);

                                    // matchPeaks receives the two ion series from
                                    // fragmentMassPair, scored only on the subset peaks.
                                    Object[] matchInfo = matchPeaks(SignalUtils.fragmentMassPair(peptideHit.sequence, peptideHit.fragmentMasses, peptideHit.nTermMod, peptideHit.cTermMod, 1, bIons, yIons, params.minForwardIonIndex, params.minReverseIonIndex), peakMzs, peakIntensities, peakSubset);
                                    Set<Integer> usedPeaks = (Set<Integer>) matchInfo[0];
                                    int xIons = (Integer) matchInfo[1], yIons = (Integer) matchInfo[2], xIntensity = (Integer) matchInfo[3], yIntensity = (Integer) matchInfo[4];
                                    if (xIons + yIons < params.minMatchedFragments) {
                                        unrankedPeptides.add(alternative);
                                        continue;
                                    }

                                    // The slot's own score model turns the fragment score into an
                                    // expectation value; hits above outputMaxExpect are excluded
                                    // for the rest of this slot.
                                    float baseScore = ScoreModel.scoreFragments(xIons, yIons, xIntensity, yIntensity);
                                    float expect = scorers[readIndex].expectScore(baseScore, PackUtil.unpackFlags(peptideHit.packedInfo) > 0, peptideHit.passed);
                                    if (expect > params.outputMaxExpect) {
                                        unrankedPeptides.add(alternative);
                                        continue;
                                    }

                                    // Keys are scores in ascending order and values follow
                                    // MatchCandidate ordering, higher match count first; a
                                    // candidate whose count equals one already stored under the
                                    // same score is not added, so the earlier alternative wins
                                    // that tie.
                                    alternativeHits.put(baseScore, new MatchCandidate(alternative, xIons + yIons, usedPeaks, expect));
                                }
                            }

                            // No eligible candidate left ends the slot with the hits accepted so
                            // far.
                            if (alternativeHits.isEmpty()) {
                                ms2Hits.trimToSize(); Collections.sort(ms2Hits);
                                topPeptides[readIndex] = ms2Hits;
                                continue peptideLoop;
                            }

                            // The highest score wins, and among its candidates the one with the
                            // most matched ions.
                            float topScore = alternativeHits.keySet().last();
                            MatchCandidate topMatch = alternativeHits.get(topScore).first();
                            int scanIndex = topMatch.index; int matchCount = topMatch.count;
                            // Layout: score times 1000 capped at 0x3FFFF from bit 45, match count
                            // capped at 127 in bits 38 to 44, charge from bit 32, tableIndex in
                            // the low bits; score 12.345 with 9 matches gives 12345 << 45 | 9 <<
                            // 38 plus charge and index.
                            PeptideHit matchedHit = scanPeptides.get(scanIndex);
                            // pack score, match count, charge and table index into one sortable key
                            matchedHit.packed = (Math.min((long) (topScore * 1000f), 0x3FFFFL) << 45)
                                    | (Math.min(matchCount, 127L) << 38)
                                    | (((long) matchedHit.charge) << 32) | matchedHit.tableIndex;
                            matchedHit.score = topScore;
                            matchedHit.hits = matchCount;
                            // sortKey holds the candidate's expectation value, which
                            // MatchCandidate stores in its score field.
                            matchedHit.sortKey = topMatch.score;
                            ms2Hits.add(matchedHit);
                            // The slot closes once it holds more than outputReportTopN hits.
                            if (ms2Hits.size() > params.outputReportTopN) {
                                ms2Hits.trimToSize(); Collections.sort(ms2Hits);
                                topPeptides[readIndex] = ms2Hits;
                                continue peptideLoop;
                            }

                            // The accepted hit is excluded from all later rounds of this slot.
                            unrankedPeptides.add(scanIndex);

                            // Claimed peaks get m/z 0 in the working array so later candidates do
                            // not match them; when fewer than minMatchedFragments peaks remain
                            // nonzero, the slot closes.
                            if (!params.reuseDiaFragmentPeaks) {
                                topMatch.matchedPeaks.forEach((peak) -> peakMzs[peak] = 0);
                                int peakCount = 0;
                                for (float peak : peakMzs)
                                    if (peak > 0) ++peakCount;
                                if (peakCount < params.minMatchedFragments) {
                                    ms2Hits.trimToSize(); Collections.sort(ms2Hits);
                                    topPeptides[readIndex] = ms2Hits;
                                    continue peptideLoop;
                                }
                            }
                        }
                        // Reached when every round accepted a hit; the slot gets its sorted hits.
                        ms2Hits.trimToSize(); Collections.sort(ms2Hits);
                        topPeptides[readIndex] = ms2Hits;
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    System.exit(1);
                }
            };
            tasks.add(executorService.submit(task));
            ++taskIndex;
        }

        for (Future<?> task : tasks) {
            task.get(); // wait for the task to complete
        }
    }

    /**
     * Receives the precursor intensity as massError. With the filter on, a hit needs a positive
     * value and a selected precursor; with it off, only a positive value without selection fails,
     * so intensity 0 passes only when the filter is off.
     */
    private static boolean passesFilter(boolean filter, float massError, boolean selected) {
        if (filter)
            return massError > 0 && selected;
        else
            return massError <= 0 || massError > 0 && selected;
    }

    /**
     * Drops hits outscored by another hit whose m/z lies within ±precursorTolerance ppm. The first
     * pass keeps the best score per exact m/z (mass/charge plus proton); the second takes the best
     * score in the window around each hit, where 500.0 at 10 ppm spans 499.995 to 500.005, and
     * removes the hit when its score is lower. Hits tied with the window maximum all stay.
     */
    private void removeRedundant(List<PeptideHit> ms2Hits) {
        if (ms2Hits.isEmpty()) return;

        TreeMap<Double, Float> peptideScores = new TreeMap<>();

        for (PeptideHit ph : ms2Hits) {
            double mass = ph.mass / ph.charge + 1.0072764f;
            Float existingScore = peptideScores.get(mass);
            if (existingScore == null || existingScore < ph.score)
                peptideScores.put(mass, ph.score);
        }

        List<PeptideHit> redundantHits = new ArrayList<>();

        for (PeptideHit ph: ms2Hits) {
            double mass = ph.mass / ph.charge + 1.0072764f;
            float maxScore = 0;
            for (Float score : peptideScores.subMap(mass * (1 - 0.000001 * precursorTolerance), true, mass * (1 + 0.000001 * precursorTolerance), true).values())
                if (score > maxScore) maxScore = score;
            if (ph.score < maxScore) redundantHits.add(ph);
        }

        // Removal happens after both passes, so every window is judged against the full original
        // list.
        ms2Hits.removeAll(redundantHits);
    }

    /**
     * One scored alternative in a selectMatches round: its position in the slot's hit list, its
     * ion match count, the peaks it claimed, and its expectation value in score. Ordering and
     * equality use only the count, which is what makes TreeMultimap keep a single candidate per
     * count under each score.
     */
    private static class MatchCandidate implements Comparable {
        final int index, count;
        final Set<Integer> matchedPeaks;
        final double score;

        public MatchCandidate(int peptideInfo, int matchCount, Set<Integer> peaks, double qualityScore) {
            this.index = peptideInfo; this.count = matchCount;
            this.matchedPeaks = peaks; this.score = qualityScore;
        }

        /**
         * The negated compare puts larger counts first, so 12 matches sorts before 9.
         */
        private static final Comparator<MatchCandidate> BY_COUNT = (MatchCandidate o1, MatchCandidate o2) -> -1 * Integer.compare(o1.count, o2.count);

        public int compareCount(MatchCandidate other) {
            return BY_COUNT.compare(this, other);
        }

        /**
         * Equality means equal match counts, consistent with compareTo returning 0.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MatchCandidate) return compareCount((MatchCandidate) obj) == 0;
            return false;
        }

        @Override
        public int compareTo(Object o) {
            return compareCount((MatchCandidate) o);
        }
    }
}
