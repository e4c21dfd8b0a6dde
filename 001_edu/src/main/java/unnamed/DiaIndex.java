/*
 * Reads one DIA run from mzML, mzXML, Thermo raw or mzBIN, keeps its MS1 and MS2 scans, and builds
 * a FragmentIndex over all MS1 scans plus, when dataType is 1, one index per isolation window. The
 * constructor must finish before any refine method runs. Each public method reworks the results
 * array in place, splitting it into contiguous slices that run as pool jobs. refineSearchResults
 * rebuilds and rescores spectra from co-eluting fragment traces, refineSimple only attaches MS1
 * precursor evidence, refineGreedy hands MS2 peaks to hits round by round, and
 * pickBestPerPrecursor keeps the best hit per precursor. The jobs share scansById, both indexes,
 * the sorted isolation windows, the tolerances and an optional mass calibration.
 */
package unnamed;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeBasedTable;
import com.google.common.collect.TreeMultimap;
import com.google.common.primitives.Floats;

import edu.umich.andykong.msfragger.ArrayTrimmer;
import edu.umich.andykong.msfragger.MSFragger;
import edu.umich.andykong.msfragger.NeutralLossFilter;
import edu.umich.andykong.msfragger.PackUtil;
import edu.umich.andykong.msfragger.PeakClusterer;
import edu.umich.andykong.msfragger.PeakSpectrum;
import edu.umich.andykong.msfragger.PeptideHit;
import edu.umich.andykong.msfragger.PsmFactory;
import edu.umich.andykong.msfragger.ResultWriter;
import edu.umich.andykong.msfragger.ScoreModel;
import edu.umich.andykong.msfragger.SearchParams;
import edu.umich.andykong.msfragger.SearchRunner.SpectrumFile;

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
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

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

/**
 * All fields are assigned once in the constructor. A run that cannot fill them ends the process or
 * throws, so a finished instance always has an MS1 index, a scan map and a window array.
 */
public class DiaIndex {
    // Proton mass in Da.
    private static final float PROTON_MASS = 1.0072764f;

    final private SearchParams config;
    /**
     * These are the fragment offset tables from config.getFragmentOffsets(true) and (false). Every
     * fragment-mass call below passes them as the forward and reverse bins.
     */
    final private double[] forwardBins;
    final private double[] reverseBins;
    /**
     * refineSearchResults and refineGreedy index this as scorers[resultIndex], so it must have at
     * least as many entries as the results array those methods receive.
     */
    final private ScoreModel[] scorers;
    /**
     * Index over every accepted MS1 scan, queried by m/z, retention time and compensation voltage.
     * The constructor exits the process rather than leave it null, so refine code dereferences it
     * without checks.
     */
    final public FragmentIndex ms1Index;
    /**
     * Holds one index per entry of isolationWindows, position for position. The whole array is
     * null unless dataType is 1, and a window that received no spectrum keeps a null slot.
     */
    final private FragmentIndex[] ms2Indexes;
    /**
     * Both tolerance fields are held in ppm. A Da setting is passed through daToPpm once in the
     * constructor, and later windows are built as m/z times (1 ± tolerance * 1e-6).
     */
    final private double ms1Tolerance;
    final private double ms2Tolerance;
    /**
     * Maps MS2 scan number to spectrum. The refine methods find a list's spectrum through
     * hits.get(0).index, so the first hit of each result list must carry that scan number.
     */
    final private Map<Integer, PeakSpectrum> scansById;
    /**
     * Sorted by window start, with starts less than 0.05 apart collapsed into one entry.
     * findWindowIndex and ms2Indexes both address windows by their position in this array.
     */
    final private MzWindow[] isolationWindows;
    /**
     * Loaded only for a file type ending in _calibrated. When it is null, altMass simply repeats
     * the measured mass.
     */
    final private MassCalibrator.Calibration calibration;

    /**
     * Loads every usable scan, collects isolation windows, optionally filters MS2 peaks, then
     * builds the indexes. The order of steps matters because clearPeaks empties buffered spectra
     * as soon as an index holds them. Several data problems end the process with System.exit(1),
     * and any other Throwable is rethrown unchanged.
     */
    public DiaIndex(ExecutorService pool, SpectrumFile spectrumFile, SearchParams config, ScoreModel[] scorers) {
        try {
            this.config = config;
            this.scorers = scorers;
            forwardBins = config.getFragmentOffsets(true);
            reverseBins = config.getFragmentOffsets(false);
            TreeSet<MzWindow> isolationWindows = new TreeSet<>();

            // Read in spectra for indexing.
            String fileType = MSFragger.splitFileName(spectrumFile.file.getAbsolutePath(), false)[1].toLowerCase();
            // Index 1 of splitFileName's result, lowercased just above, is the extension that
            // picks the reader and decides whether calibration is loaded. Index 0 is the base name
            // stored in every PeakSpectrum.
            String file = MSFragger.splitFileName(spectrumFile.file.getAbsolutePath(), false)[0];
            ArrayList<PeakSpectrum> ms1Buffer = new ArrayList<>();
            ArrayList<PeakSpectrum> ms2Buffer = new ArrayList<>();

            // These three formats go through an LCMS data source, and names containing mzbin use
            // their own reader below. Any other extension leaves both buffers empty, which ends
            // the process at the MS1 check.
            if (fileType.contentEquals("mzml") || fileType.contentEquals("mzxml") || fileType.contentEquals("raw")) {
                ScanCollectionDefault scans = new ScanCollectionDefault();
                // STRONG storage with autoload keeps each spectrum in memory once it is read,
                // while its peaks are copied into float arrays below.
                scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
                scans.isAutoloadSpectra(true);
                AbstractLCMSDataSource<?> ds;

                switch (fileType) {
                    case "mzml":
                        ds = new MZMLFile(spectrumFile.file.getAbsolutePath());
                        break;
                    case "mzxml":
                        ds = new MZXMLFile(spectrumFile.file.getAbsolutePath());
                        break;
                    case "raw":
                        ds = new ThermoRawFile(spectrumFile.file.getAbsolutePath());
                        break;
                    default:
                        // Unreachable for the three extensions admitted above. It keeps ds
                        // definitely assigned for the compiler.
                        throw new RuntimeException("Unrecognized file extension: " + fileType);
                }

                // The reader skips empty scans and parses with the configured thread count. The
                // whole run is loaded in one call before the scan loop.
                ds.setExcludeEmptyScans(true);
                ds.setNumThreadsForParsing(config.numThreads);
                scans.setDataSource(ds);
                scans.loadData(LCMSDataSubset.WHOLE_RUN);

                for (IScan scan : scans.getMapNum2scan().values()) {
                    // Only MS1 and MS2 scans are kept. Scans with no level, and MS3 or higher, are
                    // ignored.
                    if (scan != null && scan.getMsLevel() != null && scan.getMsLevel() < 3) {

                        ISpectrum spec = scan.fetchSpectrum();
                        if (spec == null || spec.getMZs() == null || spec.getMZs().length == 0)
                            continue;

                        SearchParams.ActivationType activationType = PeakSpectrum.activationFromScan(scan);
                        // Scans whose activation type or analyzer type the configured filters
                        // reject are dropped before any peak work.
                        if (!SearchParams.isActivationAllowed(config.activationFilter, activationType, scan.getMsLevel())) {
                            continue;
                        }

                        byte analyzerType = PeakSpectrum.analyzerFromScan(scan);
                        if (!SearchParams.isAnalyzerAllowed(config.analyzerFilter, analyzerType, scan.getMsLevel())) {
                            continue;
                        }

                        // Peaks are compacted in place, with kept peaks moved to the front and
                        // thisPeak counting them. A peak survives only with intensity above 1e-3
                        // and m/z above 10, so a 5-peak scan with one zero-intensity peak ends
                        // with arrays of length 4.
                        int thisPeak = 0;
                        float[] tempMz = new float[spec.getMZs().length];
                        float[] tempIntensity = new float[tempMz.length];
                        for (int k = 0; k < spec.getMZs().length; k++) {
                            double aMz = spec.getMZs()[k];
                            double aIntensity = spec.getIntensities()[k];
                            // Both bounds are strict. A peak at exactly m/z 10, or with intensity
                            // exactly 1e-3, is dropped.
                            if (aIntensity > 1e-3 && aMz > 10) {
                                tempMz[thisPeak] = (float) aMz;
                                tempIntensity[thisPeak] = (float) aIntensity;
                                ++thisPeak;
                            }
                        }

                        // The arrays are truncated only when at least one peak was dropped, so
                        // scans that lose nothing are not copied again.
                        if (thisPeak < spec.getMZs().length) {
                            tempMz = ArrayTrimmer.truncate(tempMz, thisPeak);
                            tempIntensity = ArrayTrimmer.truncate(tempIntensity, thisPeak);
                        }

                        // Scans with no retention time are skipped, because every index lookup
                        // below is keyed on retention time.
                        Double rt = scan.getRt();
                        if (rt == null)
                            continue;
                        // The compensation voltage is the first listed value rounded to an int, or
                        // 0 when the scan lists none. The index lookups later use it to choose the
                        // matching voltage slice.
                        int cv = 0;
                        if (scan.getCompensationVoltages() != null && !scan.getCompensationVoltages().isEmpty()) {
                            // Math.round on a double returns a long, and the cast narrows it to
                            // int, so for example -45.6 becomes -46.
                            cv = (int) Math.round(scan.getCompensationVoltages().get(0));
                        }

                        if (scan.getMsLevel() == 1) {

                            // MS1 spectra carry no precursor, activation, analyzer or isolation
                            // data. Only the identifiers, retention time, filter string, frame,
                            // peaks and voltage are recorded.
                            ms1Buffer.add(new PeakSpectrum(
                                    file, scan.getNum(), scan.getId(), 0, (byte) 0, (byte) 1, rt.floatValue(),
                                    0, 0, 0, -1, SearchParams.ActivationType.UNKNOWN, (byte) 0, PeakSpectrum.filterStringOf(scan),
                                    scan.getFrameId(), tempMz, tempIntensity, 0, 0, cv
                            ));

                        } else {

                            // The parent scan number stays 0 when the precursor or its parent
                            // number is not recorded.
                            int parentScanNum = 0;
                            if (scan.getPrecursor()!=null && scan.getPrecursor().getParentScanNum()!=null) {
                                parentScanNum = scan.getPrecursor().getParentScanNum();
                            }

                            // The isolated m/z prefers the target value and falls back to the
                            // monoisotopic target. It stays 0, with a warning, when the scan has
                            // no precursor at all.
                            double isolatedMz = 0;
                            if (scan.getPrecursor() != null) {
                                if (scan.getPrecursor().getMzTarget() != null)
                                    isolatedMz = scan.getPrecursor().getMzTarget();
                                else if (scan.getPrecursor().getMzTargetMono() != null)
                                    isolatedMz = scan.getPrecursor().getMzTargetMono();
                            } else {
                                System.err.println("No isolated mz information found");
                            }

                            float isolationLow = 0, isolationHigh = 0;
                            if (scan.getPrecursor() != null && scan.getPrecursor().getMzRangeStart() != null &&
                                    scan.getPrecursor().getMzRangeEnd() != null) {
                                // Edges are rounded to 2 decimals. Without them, dataType above
                                // 0 ends the process; otherwise the window is [0, 0].
                                isolationLow = SearchParams.roundToPlaces(scan.getPrecursor().getMzRangeStart().doubleValue(), 2);
                                isolationHigh = SearchParams.roundToPlaces(scan.getPrecursor().getMzRangeEnd().doubleValue(), 2);
                            } else if (config.dataType > 0) {
                                // Isolation edges are required whenever dataType is positive,
                                // because windows drive the per-window indexes.
                                System.err.println("Could not get isolation window info from scan " + scan.getNum() + ".");
                                System.exit(1);
                            }
                            // Every MS2 scan offers its window to the TreeSet. A window whose
                            // start lies within 0.05 of one already present compares equal and is
                            // not added, so 400.00 and 400.03 keep only the one seen first.
                            isolationWindows.add(new MzWindow(isolationLow, isolationHigh));

                            ms2Buffer.add(new PeakSpectrum(
                                    file, scan.getNum(), scan.getId(), parentScanNum, (byte) 0, (byte) 2, rt.floatValue(),
                                    isolatedMz, 0, 0, -1, activationType, analyzerType, PeakSpectrum.filterStringOf(scan),
                                    scan.getFrameId(), tempMz, tempIntensity, isolationLow, isolationHigh, cv
                            ));
                        }
                    }
                }
                // The source is closed only after the loop, once every kept peak list has been
                // copied into float arrays.
                ds.close();
            } else if (fileType.contains("mzbin")) {

                // The mzBIN branch reads precomputed spectra. Only MS2 spectra go through the
                // activation filter, no analyzer filter is applied here, and levels other than 1
                // and 2 are ignored.
                MZBINFile f = new MZBINFile(config.numThreads, spectrumFile.file.getAbsolutePath(), true);
                for (MZBINFile.MZBINSpectrum spec : f.specs) {
                    if (spec.msLevel == 2) {

                        // activationMethod indexes values() directly, so it must lie within
                        // that array.
                        if (!SearchParams.isActivationAllowed(config.activationFilter,
                                SearchParams.ActivationType.values()[spec.activationMethod], spec.msLevel)) {
                            continue;
                        }

                        // The PeakSpectrum built from an mzBIN spectrum supplies isolationLow and
                        // isolationHigh, which are read back on the next lines.
                        PeakSpectrum sp = new PeakSpectrum(spec, file);
                        ms2Buffer.add(sp);

                        // Window edges are rounded to 2 decimals here as well, so windows from
                        // both readers compare alike in the TreeSet.
                        float lowMass = SearchParams.roundToPlaces(sp.isolationLow, 2);
                        float highMass = SearchParams.roundToPlaces(sp.isolationHigh, 2);
                        isolationWindows.add(new MzWindow(lowMass, highMass));

                    } else if (spec.msLevel == 1) {
                        // MS1 spectra from mzBIN are taken without any activation or analyzer
                        // check.
                        ms1Buffer.add(new PeakSpectrum(spec, file));
                    }
                }
            }

            // Converting the TreeSet fixes each window's position in ascending order of start.
            // ms2Indexes and findWindowIndex both depend on that order.
            this.isolationWindows = isolationWindows.toArray(new MzWindow[] {});

            // MS1 calibration model
            if (fileType.endsWith("_calibrated")) {
                // For a type ending in _calibrated, the sorting and peak filters in the else
                // branch are skipped. Instead a model is read from a .ms1bin file named after the
                // input, and calibration is null when that file is missing, unreadable or not a
                // regular file.
                Path calibrationFile = Paths.get(MSFragger.splitFileName(spectrumFile.file.getAbsolutePath(), true)[0] + ".ms1bin");
                // The three checks are all needed before MassCalibrator.load is called. A
                // directory or unreadable path falls through to a null calibration instead of an
                // exception.
                if (Files.exists(calibrationFile) && Files.isReadable(calibrationFile) && Files.isRegularFile(calibrationFile)) {
                    calibration = MassCalibrator.load(calibrationFile);
                } else {
                    calibration = null;
                }
            } else {

                // Sort peaks by m/z and then apply all filters.
                if (!ms1Buffer.isEmpty()) {
                    // MS1 is sorted only when some MS1 scans exist. MS2 is always sorted, before
                    // the filters that follow receive the buffer.
                    ArrayTrimmer.sortPeaksByMz(ms1Buffer, pool, config.numThreads);
                }
                ArrayTrimmer.sortPeaksByMz(ms2Buffer, pool, config.numThreads);

                // Deisotoping runs only when config.deisotope is positive and takes its tolerance
                // in ppm, so a Da setting (units 0) is converted first. The remaining arguments
                // are fixed values handed straight to PeakClusterer.
                if (config.deisotope > 0) {
                    double tolerancePpm;
                    if (config.fragmentMassUnits == 1) {
                        tolerancePpm = config.fragmentMassTolerance;
                    } else {
                        // fragmentMassUnits 1 means ppm, the same encoding the tolerance code in
                        // the refine methods uses when it scales by 1e-6 * m/z.
                        tolerancePpm = SearchParams.daToPpm(config.fragmentMassTolerance);
                    }
                    PeakClusterer.filterParallel(
                            pool,
                            config.numThreads,
                            ms2Buffer,
                            config.deisotope,
                            (float)tolerancePpm,
                            (byte)6,
                            new float[] {0.05f, 0.1f, 0.2f, 0.4f, 0.6f},
                            new float[] {0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f},
                            5.0,
                            config.precursorChargeHigh,
                            3000,
                            true
                    );
                }

                // Neutral-loss filtering works in Da, so a ppm setting is converted first. Half
                // the tolerance is then used, with a floor of 0.005 Da: 0.02 Da gives 0.01, and
                // 0.006 Da gives 0.005.
                if (config.deneutralloss) {
                    double tolDa;
                    if (config.fragmentMassUnits == 1) {
                        tolDa = SearchParams.ppmToDa(config.fragmentMassTolerance);
                    } else {
                        tolDa = config.fragmentMassTolerance;
                    }
                    new NeutralLossFilter(pool, config.numThreads, (float)Math.max(0.005, 0.5 * tolDa), ms2Buffer);
                }

                calibration = null;
            }

            // Pre-calculate tolerance for MS1
            if (config.precursorTrueUnits == 0) {
                // precursorTrueUnits 0 means Da, which is converted to ppm once here. A value of 1
                // is already in ppm.
                ms1Tolerance = SearchParams.daToPpm(config.precursorTrueTolerance);
            } else {
                ms1Tolerance = config.precursorTrueTolerance;
            }

            // Build the MS1 index
            if (ms1Buffer.isEmpty()) {
                // DIA refinement needs MS1 precursor lookups, so a run without MS1 ends the
                // process. The null assignment only satisfies definite assignment of the final
                // field, since the compiler does not treat System.exit as terminating.
                ms1Index = null;
                System.err.println("There is no MS1 in "+spectrumFile.file.getAbsolutePath()+". DIA data search requires MS1 data.");
                System.exit(1);
            } else {
                PeakSpectrum[] ms1Spectra = ms1Buffer.toArray(new PeakSpectrum[] {});
                // MS1 spectra are sorted by PeakSpectrum's natural order, and FragmentIndex
                // receives them in that order.
                Arrays.parallelSort(ms1Spectra);
                // ms1Tolerance is in ppm at this point, as the index and every later lookup
                // expect.
                ms1Index = new FragmentIndex(pool, config.numThreads, ms1Spectra, ms1Tolerance);
                // Once the index is built, the MS1 peak arrays are cleared and a collection is
                // requested, because from here on only the index is queried.
                for (PeakSpectrum sp : ms1Spectra) {
                    sp.clearPeaks();
                }
                System.gc();
            }

            // Create the MS2 scan map
            scansById = new HashMap<>(ms2Buffer.size());
            // The map is filled from the PeakSpectrum copy constructor while the MS2 buffers still
            // hold their peaks, before they are indexed and cleared below. A lookup that later
            // returns null therefore means an unknown or empty scan.
            for (PeakSpectrum sp : ms2Buffer) {
                PeakSpectrum psNoPeaks = new PeakSpectrum(sp);
                if (psNoPeaks.peakMz != null && psNoPeaks.peakMz.length > 0) {
                    // Scan numbers act as keys, so if two kept spectra share a scan number, the
                    // later one replaces the earlier.
                    scansById.put(psNoPeaks.scanNum, psNoPeaks);
                }
            }

            // Pre-calculate tolerance for MS2
            if (config.fragmentMassUnits == 0) {
                // fragmentMassUnits 0 is Da, converted to ppm here. A value of 1 is used as ppm
                // directly.
                ms2Tolerance = SearchParams.daToPpm(config.fragmentMassTolerance);
            } else {
                ms2Tolerance = config.fragmentMassTolerance;
            }

            // Build MS2 indexes
            if (config.dataType == 1) {
                // TreeMultimap groups MS2 spectra by window index in ascending order.
                // findWindowIndex already exits when no window fits, so the negative check is a
                // second guard.
                Multimap<Integer, PeakSpectrum> pseudoMs2 = TreeMultimap.create();
                for (PeakSpectrum sp : ms2Buffer) {
                    int windowIndex = findWindowIndex(sp.isolationLow);
                    // A negative index would also make put below misuse the window slot, so the
                    // process stops here first.
                    if (windowIndex < 0) {
                        System.err.println("Could not locate the isolation window [" +
                                sp.isolationLow + ", " + sp.isolationHigh + "]");
                        System.exit(1);
                    }
                    pseudoMs2.put(windowIndex, sp);
                }

                // The array is sized to all windows so that ms2Indexes[i] lines up with
                // isolationWindows[i]. A window with no spectra keeps a null slot.
                this.ms2Indexes = new FragmentIndex[this.isolationWindows.length];
                // Only windows that received spectra get an index. Each index is built from that
                // window's spectra in the multimap's value order.
                for (int windowIndex : pseudoMs2.keySet()) {
                    this.ms2Indexes[windowIndex] = new FragmentIndex(pool, config.numThreads,
                            pseudoMs2.get(windowIndex).toArray(new PeakSpectrum[]{}),
                            ms2Tolerance);
                    // Each window's index must report the same compensation voltage set as MS1,
                    // because refineSearchResults queries both indexes with the spectrum's single
                    // voltage. Any mismatch ends the process.
                    if (!Arrays.equals(ms1Index.cvs, ms2Indexes[windowIndex].cvs)) {
                        System.err.println("In isolation window [" +
                                this.isolationWindows[windowIndex].mzStart + ", " +
                                this.isolationWindows[windowIndex].mzEnd +
                                "], MS1 and MS2 have different compensation voltage sets: " +
                                Arrays.toString(ms1Index.cvs) + " vs " +
                                Arrays.toString(ms2Indexes[windowIndex].cvs));
                        System.exit(1);
                    }
                }
                // The peaks of indexed MS2 spectra are then released, as the MS1 peaks were.
                for (PeakSpectrum sp : pseudoMs2.values()) {
                    sp.clearPeaks();
                }
                System.gc();
            } else {
                // Other data types leave ms2Indexes null, so refineSearchResults needs
                // dataType 1.
                this.ms2Indexes = null;
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged. The constructor needs no throws clause,
            // yet checked exceptions from the readers still reach the caller as themselves.
            throw sneakyThrow(t);
        }
    }

    /**
     * Holds the result of scoreMatches: forward and reverse fragment matches and their summed
     * intensities, plus an intensity-weighted mean ppm error and an intensity-weighted mean apexRt
     * distance.
     */
    static class MatchStats {
        final int forwardMatches;
        final int reverseMatches;
        final int forwardIntensity;
        final int reverseIntensity;
        final double meanPpmError;
        final double meanDelta;

        /**
         * A plain holder whose values are fixed at construction. refineSearchResults copies them
         * into the final hit.
         */
        public MatchStats(int forwardMatches, int reverseMatches,
                          int forwardIntensity, int reverseIntensity,
                          double meanPpmError, double meanDelta) {
            this.forwardMatches = forwardMatches;
            this.reverseMatches = reverseMatches;
            this.forwardIntensity = forwardIntensity;
            this.reverseIntensity = reverseIntensity;
            this.meanPpmError = meanPpmError;
            this.meanDelta = meanDelta;
        }
    }

    /**
     * For each forward fragment, then each reverse fragment, picks the most intense peak within
     * tolerance among matchIndices. Each pick adds a match, its intensity, and intensity-weighted
     * ppm error and |meanErrorPpm − apexRt| terms. pfResults must be indexed like peakMz. Example:
     * picks of intensity 60000 at 2 ppm and 40000 at 7 ppm give a mean error of (120000 + 280000)
     * / 100000 = 4 ppm.
     */
    private MatchStats scoreMatches(double[][] frags, float[] peakMz, int[] peakIntensity,
                                    List<Integer> matchIndices, double meanErrorPpm, FragmentIndex.PrecursorResult[] pfResults) {
        // This set collects the chosen peak indices, but only the counts and sums are returned.
        Set<Integer> peakMatchedFrag = new HashSet<>();
        int forwardHits = 0;
        int reverseHits = 0;
        int forwardIntensity = 0;
        int reverseIntensity = 0;
        double ppmErrorAccumulator = 0;
        double deltaAccumulator = 0;

        // frags[0] holds the forward series and frags[1] the reverse series, as returned by
        // SignalUtils.fragmentMassPair.
        for (double fragMz : frags[0]) {
            double tolerance;
            // fragmentMassUnits 1 scales the tolerance with each fragment's m/z, so 10 ppm at m/z
            // 800 gives 0.008. Otherwise the tolerance is a fixed window in Da.
            if (config.fragmentMassUnits == 1) {
                tolerance = config.fragmentMassTolerance * 1e-6 * fragMz;
            } else {
                tolerance = config.fragmentMassTolerance;
            }
            // Because bestIntensity starts at 0 and the test below is strict, a peak with zero
            // scaled intensity never counts as a match.
            float bestIntensity = 0.0f;
            int bestIndex = -1;
            double bestPpmError = 0;
            double bestDelta = 0;
            for (int idx : matchIndices) {
                float peakMzValue = peakMz[idx];
                int peakIntensityValue = peakIntensity[idx];
                if (Math.abs(fragMz - peakMzValue) < tolerance) {
                    // The strict comparison keeps the first index seen when two peaks have equal
                    // intensity, so ties follow the iteration order of matchIndices.
                    if (peakIntensityValue > bestIntensity) {
                        bestIntensity = peakIntensityValue;
                        bestIndex = idx;
                        // The ppm error is relative to the theoretical fragment: a 0.004 gap at
                        // m/z 800 gives 5 ppm.
                        bestPpmError = Math.abs(fragMz - peakMzValue) * 1e6 / fragMz;
                        // The distance term compares the caller's median value with the chosen
                        // peak's apexRt.
                        bestDelta = Math.abs(meanErrorPpm - pfResults[idx].apexRt);
                    }
                }
            }
            // Only fragments with a positive best intensity contribute, so the weighted sums and
            // the divisor grow together.
            if (bestIntensity > 0) {
                ++forwardHits;
                forwardIntensity += bestIntensity;
                peakMatchedFrag.add(bestIndex);
                ppmErrorAccumulator += bestIntensity * bestPpmError;
                deltaAccumulator += bestIntensity * bestDelta;
            }
        }

        // The reverse series is scored the same way. A peak already picked by a forward fragment
        // can be picked again here, since nothing excludes it.
        for (double fragMz : frags[1]) {
            double tolerance;
            if (config.fragmentMassUnits == 1) {
                tolerance = config.fragmentMassTolerance * 1e-6 * fragMz;
            } else {
                tolerance = config.fragmentMassTolerance;
            }
            float bestIntensity = 0.0f;
            int bestIndex = -1;
            double bestPpmError = 0;
            double bestDelta = 0;
            for (int idx : matchIndices) {
                float peakMzValue = peakMz[idx];
                int peakIntensityValue = peakIntensity[idx];
                if (Math.abs(fragMz - peakMzValue) < tolerance) {
                    if (peakIntensityValue > bestIntensity) {
                        bestIntensity = peakIntensityValue;
                        bestIndex = idx;
                        bestPpmError = Math.abs(fragMz - peakMzValue) * 1e6 / fragMz;
                        bestDelta = Math.abs(meanErrorPpm - pfResults[idx].apexRt);
                    }
                }
            }
            if (bestIntensity > 0) {
                ++reverseHits;
                reverseIntensity += bestIntensity;
                peakMatchedFrag.add(bestIndex);
                ppmErrorAccumulator += bestIntensity * bestPpmError;
                deltaAccumulator += bestIntensity * bestDelta;
            }
        }

        // Both means divide by the total matched intensity. When nothing matched, each evaluates
        // to 0.0/0.0, which is NaN.
        return new MatchStats(forwardHits, reverseHits, forwardIntensity, reverseIntensity,
                ppmErrorAccumulator / (reverseIntensity + forwardIntensity),
                deltaAccumulator / (reverseIntensity + forwardIntensity));
    }

    /**
     * Uses the same best-peak matching as scoreMatches, without the error terms. It returns an
     * Object array holding the matched peak index set, forward hits, reverse hits, forward
     * intensity and reverse intensity, in that order, which refineGreedy unpacks by position and
     * casts.
     */
    private Object[] countWindowMatches(double[][] frags, float[] peakMz, int[] peakIntensity, Set<Integer> candidates) {
        Set<Integer> peakMatchedFrag = new HashSet<>();
        int forwardHits = 0;
        int reverseHits = 0;
        int forwardIntensity = 0;
        int reverseIntensity = 0;

        // Candidates here are the peaks that refineGreedy already found within range of some
        // fragment, so each fragment scans only that subset.
        for (double fragMz : frags[0]) {
            double tolerance;
            if (config.fragmentMassUnits == 1) {
                tolerance = config.fragmentMassTolerance * 1e-6 * fragMz;
            } else {
                tolerance = config.fragmentMassTolerance;
            }
            float bestIntensity = 0.0f;
            int bestIndex = -1;
            for (int idx : candidates) {
                float peakMzValue = peakMz[idx];
                int peakIntensityValue = peakIntensity[idx];
                if (Math.abs(fragMz - peakMzValue) < tolerance) {
                    if (peakIntensityValue > bestIntensity) {
                        bestIntensity = peakIntensityValue;
                        bestIndex = idx;
                    }
                }
            }
            if (bestIntensity > 0) {
                ++forwardHits;
                forwardIntensity += bestIntensity;
                peakMatchedFrag.add(bestIndex);
            }
        }

        for (double fragMz : frags[1]) {
            double tolerance;
            if (config.fragmentMassUnits == 1) {
                tolerance = config.fragmentMassTolerance * 1e-6 * fragMz;
            } else {
                tolerance = config.fragmentMassTolerance;
            }
            float bestIntensity = 0.0f;
            int bestIndex = -1;
            for (int idx : candidates) {
                float peakMzValue = peakMz[idx];
                int peakIntensityValue = peakIntensity[idx];
                if (Math.abs(fragMz - peakMzValue) < tolerance) {
                    if (peakIntensityValue > bestIntensity) {
                        bestIntensity = peakIntensityValue;
                        bestIndex = idx;
                    }
                }
            }
            if (bestIntensity > 0) {
                ++reverseHits;
                reverseIntensity += bestIntensity;
                peakMatchedFrag.add(bestIndex);
            }
        }

        // The index set is returned as its own object. The caller keeps it in a Candidate and
        // later zeroes exactly those peaks.
        return new Object[] {peakMatchedFrag, forwardHits, reverseHits, forwardIntensity, reverseIntensity};
    }

    /**
     * Takes the median of apexRt over candidate peaks with positive intensity, plus extraShift
     * when it is given. It returns 0 when nothing qualifies. Example: apexRt values 10.0 and 10.2
     * with extraShift 10.1 give the sorted values 10.0, 10.1, 10.2 and a median of 10.1.
     */
    private double medianShift(Float extraShift, FragmentIndex.PrecursorResult[] mzBestResults, Set<Integer> candidates) {
        List<Float> shifts = new ArrayList<>();
        for (int idx : candidates) {
            // Indices come from peak matching on the trimmed array, so mzBestResults must be that
            // same trimmed array.
            if (mzBestResults[idx].intensity > 0) {
                shifts.add(mzBestResults[idx].apexRt);
            }
        }
        if (extraShift != null) {
            shifts.add(extraShift);
        }
        if (shifts.isEmpty())
            return 0;
        return SignalUtils.medianFloat(shifts);
    }

    /**
     * Keeps candidate peaks with positive intensity whose apexRt lies strictly within 0.1 of the
     * median. With a median of 10.1, an apex at 10.19 is kept and one at 10.25 is not.
     */
    private List<Integer> selectNearbyIndices(double medianShift, FragmentIndex.PrecursorResult[] mzBestResults, Set<Integer> candidates) {
        List<Integer> usedIndices = new ArrayList<>();
        for (int idx : candidates) {
            // The same 0.1 limit is used in refineSearchResults to reject a precursor whose apex
            // strays from the median.
            if (mzBestResults[idx].intensity > 0 && Math.abs(mzBestResults[idx].apexRt - medianShift) < 0.1) {
                usedIndices.add(idx);
            }
        }
        return usedIndices;
    }

    /**
     * A candidate hit within one refineGreedy round. Ordering and equality use only peakCount, in
     * descending order. Under one TreeMultimap key, the candidate with the most matched peaks
     * comes first, and two candidates with the same score and peak count are stored as one.
     */
    private static class Candidate implements Comparable {
        final int scanIndex;
        final int peakCount;
        final Set<Integer> matchedIndices;
        final double errorScore;
        /**
         * Negating peakCount makes larger counts sort first. For example, counts 7 and 5 map to −7
         * and −5.
         */
        private static final Comparator<Candidate> BY_PEAK_COUNT = Comparator.comparingInt(c -> (-1) * c.peakCount);

        /**
         * matchedIndices is the set countWindowMatches returned. It is read only when this
         * candidate wins and its peaks are claimed.
         */
        public Candidate(int scanIndex, int peakCount, Set<Integer> matchedIndices, double errorScore) {
            this.scanIndex = scanIndex;
            this.peakCount = peakCount;
            this.matchedIndices = matchedIndices;
            this.errorScore = errorScore;
        }

        /**
         * A negative result means this candidate has more matched peaks than the other.
         */
        public int compareByPeakCount(Candidate other) {
            return BY_PEAK_COUNT.compare(this, other);
        }

        /**
         * Equality follows the peak-count order, so candidates for different hits with equal
         * counts are equal here.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Candidate)
                return this.compareByPeakCount((Candidate) obj) == 0;
            return false;
        }

        /**
         * The raw Comparable takes an Object and casts it, so comparing with a non-Candidate
         * throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return this.compareByPeakCount((Candidate) o);
        }
    }

    /**
     * Rescores hits for dataType 1 runs. For each hit it checks MS1 precursor evidence per allowed
     * mass shift, rebuilds the spectrum from MS2 peaks whose index traces match the peptide's
     * fragments, rescores, and keeps the best shift. Each slot gets a new list, and a slot whose
     * spectrum is missing or empty becomes null. An exception inside a job prints its trace and
     * ends the process.
     */
    public void refineSearchResults(ExecutorService pool, List<PeptideHit>[] results) {
        // Creates up to eight jobs per thread, never more than there are results. With 10 results
        // and 1 thread there are 8 jobs, whose bounds are floor(id * 10 / 8), so job 0 covers [0,
        // 1) and job 7 covers [8, 10).
        final int totalJobCount = Math.min(config.numThreads * 8, results.length);
        // The Future list lets the caller wait for every slice below before returning.
        final List<Future<?>> jobs = new ArrayList<>(totalJobCount);
        for (int i = 0; i < totalJobCount; ++i) {
            final int thisJobId = i;
            // Each job writes only the result slots in its own slice, so jobs never write the same
            // slot.
            Future<?> job = pool.submit(() -> {
                try {
                    // The long casts keep id * results.length from overflowing int before the
                    // division.
                    final int from = (int)((long)thisJobId * results.length / totalJobCount);
                    final int to = (int)((long)(thisJobId + 1) * results.length / totalJobCount);
                    for (int resultIndex = from; resultIndex < to; ++resultIndex) {
                        List<PeptideHit> hits = results[resultIndex];

                        // No search result?
                        if (hits == null || hits.isEmpty())
                            continue;

                        // Find the current spectrum
                        PeakSpectrum spec = scansById.get(hits.get(0).index);
                        // All hits in a list share one spectrum, found through the first hit's
                        // index. A missing or empty spectrum clears the whole slot.
                        if (spec == null || spec.peakMz == null || spec.peakMz.length == 0) {
                            results[resultIndex] = null;
                            continue;
                        }

                        // finalHits gains at most one hit per input hit, namely the best shift's
                        // rescored copy.
                        ArrayList<PeptideHit> finalHits = new ArrayList<>(hits.size());
                        for (PeptideHit hit : hits) {
                            // allFrags collects, as a sorted set, every theoretical fragment m/z
                            // from shifts whose precursor check passes. Its range queries later
                            // decide which MS2 peaks are looked up.
                            TreeSet<Double> allFrags = new TreeSet<>();
                            byte charge = hit.charge;
                            int index = hit.tableIndex;
                            String peptide = hit.sequence;
                            float monoMass = hit.baseScore;
                            int flags = hit.packedInfo;
                            float[] massMods = hit.fragmentMasses;
                            float nTermMod = hit.nTermMod;
                            float cTermMod = hit.cTermMod;

                            // neutralMassLoss holds the mass shifts to try. Without isotopeCorrection
                            // only 0 is tried.
                            float[] neutralMassLoss;
                            // With isotopeCorrection on, candidateFragmentMasses keeps only those
                            // config.isotopeSteps values that place this charge's precursor inside
                            // the spectrum's isolation window. It returns just 0 when the
                            // unshifted mass already fits.
                            if (config.isotopeCorrection) {
                                neutralMassLoss = candidateFragmentMasses(config.isotopeSteps,
                                        monoMass + config.nTermMass + config.cTermMass,
                                        spec.isolationLow,
                                        spec.isolationHigh,
                                        charge);
                            } else {
                                // Without isotopeCorrection, the single zero shift makes every
                                // later loop run once, on unshifted masses.
                                neutralMassLoss = new float[] {0};
                            }

                            // An empty shift list means no tried shift fits the window, and the
                            // hit is dropped.
                            if (neutralMassLoss == null || neutralMassLoss.length == 0)
                                continue;
                            // pfResults holds the MS1 result per shift, and mzBestResults holds
                            // the MS2 trace per observed peak. Both start as default
                            // PrecursorResult objects, so later reads of intensity never meet
                            // null.
                            FragmentIndex.PrecursorResult[] pfResults = new FragmentIndex.PrecursorResult[neutralMassLoss.length];
                            for (int i2 = 0; i2 < pfResults.length; ++i2) {
                                pfResults[i2] = new FragmentIndex.PrecursorResult();
                            }
                            FragmentIndex.PrecursorResult[] mzBestResults = new FragmentIndex.PrecursorResult[spec.peakMz.length];
                            for (int i3 = 0; i3 < mzBestResults.length; ++i3) {
                                mzBestResults[i3] = new FragmentIndex.PrecursorResult();
                            }

                            boolean firstRun = true;
                            for (int shiftIndex = 0; shiftIndex < neutralMassLoss.length; ++shiftIndex) {

                                // Precursor m/z for this shift is (mass + terminal masses + shift)
                                // / charge + proton. Example: a 1500.0 Da total at charge 2 gives
                                // 750.0 + 1.0072764 = 751.0072764.
                                double mz = (double) (monoMass + config.nTermMass + config.cTermMass + neutralMassLoss[shiftIndex]) / charge + PROTON_MASS;

                                // Attempt to match to peak corresponding to the peptide-ion precursor
                                FragmentIndex.PrecursorResult pfResult = ms1Index.findPrecursorByFit(
                                        mz, spec.retentionTime, spec.compensationVoltage,
                                        ms1Tolerance, 0.4f, 1);

                                // When a precursor is found at the target m/z, two steps of
                                // 1.00335483507/charge on each side are probed at the same
                                // retention time and voltage. The results fill a five-slot
                                // intensity array with the found peak in the centre slot.
                                if (pfResult.intensity > 0) {
                                    double[] ms1MzNeighbourhood = new double[] {
                                            mz - 2 * 1.00335483507f / charge,
                                            mz -     1.00335483507f / charge,
                                            mz,
                                            mz +     1.00335483507f / charge,
                                            mz + 2 * 1.00335483507f / charge,
                                    };
                                    // Slots 0 and 1 lie below the target, slot 2 is the target,
                                    // and slots 3 and 4 lie above, matching ms1MzNeighbourhood
                                    // position for position.
                                    float[] ms1IntensityNeighbourhood = new float[] {0, 0, pfResult.intensity, 0, 0};
                                    for (int j : new int[] {0, 1, 3, 4}) {
                                        FragmentIndex.PrecursorResult neighbour = ms1Index.findPrecursorByFit(
                                                ms1MzNeighbourhood[j], spec.retentionTime, spec.compensationVoltage,
                                                ms1Tolerance, 0.4f, 1);
                                        ms1IntensityNeighbourhood[j] = neighbour.intensity;
                                    }

                                    // Walks rightward from the centre and zeroes the first peak
                                    // that rises again after a fall of more than 5%. Example:
                                    // centre 100, then 60, then 90. The test 100 > 63 sets prev to
                                    // −1, then 60 < 85.5 with prev −1 zeroes the 90. A
                                    // non-positive slot stops the walk.
                                    int prev = 0;
                                    for (int k = 2; k < ms1IntensityNeighbourhood.length; ++k) {
                                        if (ms1IntensityNeighbourhood[k] <= 0)
                                            break;
                                        if (k > 2) {
                                            if (ms1IntensityNeighbourhood[k-1] > ms1IntensityNeighbourhood[k] * 1.05) {
                                                prev = -1;
                                            }
                                            else if (ms1IntensityNeighbourhood[k-1] < ms1IntensityNeighbourhood[k] * 0.95) {
                                                if (prev < 0) {
                                                    ms1IntensityNeighbourhood[k] = 0;
                                                    break;
                                                } else {
                                                    prev = 1;
                                                }
                                            }
                                        }
                                    }

                                    // Walks leftward the same way, seeding prev from the centre
                                    // against its right neighbour. Example: slots 80, 50, 100,
                                    // 120. 100 < 114 sets prev to −1, 50 < 95 keeps −1, and 80 >
                                    // 52.5 with prev −1 zeroes the 80.
                                    if (ms1IntensityNeighbourhood[2] > 0) {
                                        prev = 0;
                                        if (ms1IntensityNeighbourhood[2] > ms1IntensityNeighbourhood[3] * 1.05) {
                                            prev = 1;
                                        } else if (ms1IntensityNeighbourhood[2] < ms1IntensityNeighbourhood[3] * 0.95) {
                                            prev = -1;
                                        }
                                        for (int k = 1; k >= 0; --k) {
                                            if (ms1IntensityNeighbourhood[k] <= 0)
                                                break;
                                            if (ms1IntensityNeighbourhood[k] > ms1IntensityNeighbourhood[k+1] * 1.05) {
                                                if (prev < 0) {
                                                    ms1IntensityNeighbourhood[k] = 0;
                                                    break;
                                                } else {
                                                    prev = 1;
                                                }
                                            } else if (ms1IntensityNeighbourhood[k] < ms1IntensityNeighbourhood[k+1] * 0.95) {
                                                prev = -1;
                                            }
                                        }
                                    }

                                    // The three divergence scores default to 1 when not computed.
                                    // priority starts at the centre slot, ratio one slot left and
                                    // factor two slots left, each extending right over the present
                                    // slots. tieBreak counts the present slots from the centre
                                    // rightward, from 1 to 3.
                                    double priority = 1;
                                    double ratio = 1;
                                    double factor = 1;
                                    int tieBreak = 0;
                                    // When only the centre is present, priority stays 1 and
                                    // tieBreak becomes 1, because no divergence needs fewer than
                                    // two slots.
                                    if (ms1IntensityNeighbourhood[2] > 0) {
                                        if (ms1IntensityNeighbourhood[3] > 0) {
                                            if (ms1IntensityNeighbourhood[4] > 0) {
                                                priority = ResultWriter.klDivergence(charge, 2, 5,
                                                        ms1MzNeighbourhood,
                                                        ms1IntensityNeighbourhood);
                                                tieBreak = 3;
                                            } else {
                                                priority = ResultWriter.klDivergence(charge, 2, 4,
                                                        ms1MzNeighbourhood,
                                                        ms1IntensityNeighbourhood);
                                                tieBreak = 2;
                                            }
                                        } else {
                                            tieBreak = 1;
                                        }
                                    }
                                    // ratio is computed only when the slot below the centre
                                    // survived both walks, so it stays 1 for an envelope that
                                    // starts at the centre.
                                    if (ms1IntensityNeighbourhood[1] > 0 && ms1IntensityNeighbourhood[2] > 0) {
                                        if (ms1IntensityNeighbourhood[3] > 0) {
                                            ratio = ResultWriter.klDivergence(charge, 1, 4,
                                                    ms1MzNeighbourhood,
                                                    ms1IntensityNeighbourhood);
                                        } else {
                                            ratio = ResultWriter.klDivergence(charge, 1, 3,
                                                    ms1MzNeighbourhood,
                                                    ms1IntensityNeighbourhood);
                                        }
                                    }
                                    // factor needs both lower slots. With slot 2 present it spans
                                    // three slots, otherwise just slots 0 and 1.
                                    if (ms1IntensityNeighbourhood[0] > 0 && ms1IntensityNeighbourhood[1] > 0) {
                                        if (ms1IntensityNeighbourhood[2] > 0) {
                                            factor = ResultWriter.klDivergence(charge, 0, 3,
                                                    ms1MzNeighbourhood,
                                                    ms1IntensityNeighbourhood);
                                        } else {
                                            factor = ResultWriter.klDivergence(charge, 0, 2,
                                                    ms1MzNeighbourhood,
                                                    ms1IntensityNeighbourhood);
                                        }
                                    }

                                    // These four PrecursorResult fields are reused to carry the
                                    // three divergences and the slot count into the final hit.
                                    pfResult.qualityScore = priority;
                                    pfResult.purityScore = ratio;
                                    pfResult.correlation = factor;
                                    pfResult.charge = tieBreak;

                                    // The precursor is selected only when the centre-start score
                                    // is no higher than either score that starts further left.
                                    if (pfResult.qualityScore <= pfResult.purityScore &&
                                            pfResult.qualityScore <= pfResult.correlation) {
                                        pfResult.selected = true;
                                    }

                                } else if (Math.abs(neutralMassLoss[shiftIndex]) < 0.001f ||
                                        !config.isWithinMassTolerance(neutralMassLoss[shiftIndex] + 1.00335483507f)) {
                                    // With no peak at the target m/z, the next three steps up are
                                    // probed. This happens only for a near-zero shift, or when
                                    // config.isWithinMassTolerance rejects the shift plus one
                                    // step; otherwise the empty result is kept.
                                    double[] ms1MzNeighbourhood = new double[] {
                                            mz +     1.00335483507f / charge,
                                            mz + 2 * 1.00335483507f / charge,
                                            mz + 3 * 1.00335483507f / charge,
                                    };
                                    pfResult = ms1Index.findPrecursorByFit(
                                            ms1MzNeighbourhood[0], spec.retentionTime, spec.compensationVoltage,
                                            ms1Tolerance, 0.4f, 1);

                                    // When the first step up is found, its two successors are
                                    // probed and the same dip-cutting walk runs from slot 0.
                                    // Selection requires a divergence below 0.1, so a lone peak,
                                    // which leaves priority at 1, is not selected. Purity and
                                    // correlation stay 1.
                                    if (pfResult.intensity > 0) {
                                        float[] ms1IntensityNeighbourhood = new float[] {pfResult.intensity, 0, 0};
                                        for (int j : new int[] {1, 2}) {
                                            FragmentIndex.PrecursorResult neighbour = ms1Index.findPrecursorByFit(
                                                    ms1MzNeighbourhood[j], spec.retentionTime, spec.compensationVoltage,
                                                    ms1Tolerance, 0.4f, 1);
                                            ms1IntensityNeighbourhood[j] = neighbour.intensity;
                                        }

                                        int prev = 0;
                                        for (int k = 0; k < ms1IntensityNeighbourhood.length; ++k) {
                                            if (ms1IntensityNeighbourhood[k] <= 0)
                                                break;
                                            if (k > 0) {
                                                if (ms1IntensityNeighbourhood[k-1] > ms1IntensityNeighbourhood[k] * 1.05) {
                                                    prev = -1;
                                                }
                                                else if (ms1IntensityNeighbourhood[k-1] < ms1IntensityNeighbourhood[k] * 0.95) {
                                                    if (prev < 0) {
                                                        ms1IntensityNeighbourhood[k] = 0;
                                                        break;
                                                    } else {
                                                        prev = 1;
                                                    }
                                                }
                                            }
                                        }

                                        double priority = 1;
                                        int tieBreak = 0;
                                        if (ms1IntensityNeighbourhood[0] > 0) {
                                            if (ms1IntensityNeighbourhood[1] > 0) {
                                                if (ms1IntensityNeighbourhood[2] > 0) {
                                                    priority = ResultWriter.klDivergence(charge, 0, 3,
                                                            ms1MzNeighbourhood,
                                                            ms1IntensityNeighbourhood);
                                                    tieBreak = 3;
                                                } else {
                                                    priority = ResultWriter.klDivergence(charge, 0, 2,
                                                            ms1MzNeighbourhood,
                                                            ms1IntensityNeighbourhood);
                                                    tieBreak = 2;
                                                }
                                            } else {
                                                tieBreak = 1;
                                            }
                                        }
                                        pfResult.qualityScore = priority;
                                        pfResult.purityScore = 1;
                                        pfResult.correlation = 1;
                                        pfResult.charge = tieBreak;
                                        if (priority < 0.1) {
                                            pfResult.selected = true;
                                        }
                                    }
                                }

                                // passesFilter receives the precursor intensity as its expect
                                // argument. With requirePrecursor, only a found and accepted
                                // precursor passes. Otherwise a shift with no precursor at all
                                // also passes.
                                if (passesFilter(config.requirePrecursor, pfResult.intensity, pfResult.selected)) {
                                    // For a non-zero shift, fragments are added with the shift
                                    // placed at every residue position. The unshifted fragments
                                    // are added once, by whichever passing shift comes first.
                                    if (Math.abs(neutralMassLoss[shiftIndex]) > 0.001f) {
                                        for (int pos = 0; pos < peptide.length(); ++pos) {
                                            double[] frags = SignalUtils.fragmentMassesWithShift(
                                                    peptide, massMods, nTermMod, cTermMod, 1,
                                                    forwardBins, reverseBins, config.minForwardIonIndex, config.minReverseIonIndex,
                                                    neutralMassLoss[shiftIndex], pos);
                                            for (double aFrag : frags) {
                                                allFrags.add(aFrag);
                                            }
                                        }
                                    }

                                    if (firstRun) {
                                        double[] frags = SignalUtils.fragmentMasses(
                                                peptide, massMods, nTermMod, cTermMod, 1,
                                                forwardBins, reverseBins, config.minForwardIonIndex, config.minReverseIonIndex);
                                        for (double aFrag : frags) {
                                            allFrags.add(aFrag);
                                        }
                                        firstRun = false;
                                    }
                                }

                                // The result is stored even when nothing was found, so pfResults
                                // stays aligned with neutralMassLoss for the scoring loop.
                                pfResults[shiftIndex] = pfResult;
                            }

                            // Too few distinct theoretical fragments can never reach
                            // minMatchedFragments, so the hit is dropped without a replacement.
                            if (allFrags.size() < config.minMatchedFragments)
                                continue;

                            // ms2Indexes exists only when dataType is 1. findWindowIndex exits
                            // the process when no window start lies within 0.05 of this spectrum's
                            // isolationLow.
                            final int range = findWindowIndex(spec.isolationLow);

                            // Refine MS2 peaks using peptide fragments
                            for (int i5 = 0; i5 < spec.peakMz.length; ++i5) {
                                // For each observed peak, a theoretical fragment within its
                                // tolerance window triggers a query of this window's MS2 index at
                                // the spectrum's retention time. In ppm mode the window runs from
                                // mz/(1+t) to mz/(1−t), so m/z 1000 at 10 ppm spans about 999.990
                                // to 1000.010.
                                double mz = spec.peakMz[i5];
                                double minMatch, maxMatch;
                                if (config.fragmentMassUnits == 1) {
                                    minMatch = mz / (1 + config.fragmentMassTolerance * 1e-6);
                                    maxMatch = mz / (1 - config.fragmentMassTolerance * 1e-6);
                                } else {
                                    minMatch = mz - config.fragmentMassTolerance;
                                    maxMatch = mz + config.fragmentMassTolerance;
                                }
                                // Peaks near no fragment of any passing shift keep their default,
                                // zero-intensity result, which drops them from candidateResults.
                                if (allFrags.subSet(minMatch, true, maxMatch, true).isEmpty())
                                    continue;
                                FragmentIndex.PrecursorResult pfResult = ms2Indexes[range].findPrecursorByFit(
                                        mz, spec.retentionTime, spec.compensationVoltage,
                                        ms2Tolerance, 0.4f, 1);
                                // The trace is kept only if its fitted m/z stays inside the same
                                // window. A trace that drifted outside is replaced by an empty
                                // result.
                                if (pfResult.precursorMz >= minMatch && pfResult.precursorMz <= maxMatch) {
                                    mzBestResults[i5] = pfResult;
                                } else {
                                    mzBestResults[i5] = new FragmentIndex.PrecursorResult();
                                }
                            }

                            // A TreeSet over PrecursorResult's own ordering. Only found traces
                            // enter, entries that order as equal collapse, and the trimmed array
                            // follows that ordering rather than the original peak order.
                            TreeSet<FragmentIndex.PrecursorResult> candidateResults = new TreeSet<>();
                            for (FragmentIndex.PrecursorResult pfResult : mzBestResults) {
                                if (pfResult.intensity > 0) {
                                    candidateResults.add(pfResult);
                                }
                            }

                            // This is checked again after trimming, because traces that failed or
                            // collapsed can leave fewer candidates than fragments.
                            if (candidateResults.size() < config.minMatchedFragments)
                                continue;

                            FragmentIndex.PrecursorResult[] mzBestResultsTrimmed = candidateResults.toArray(new FragmentIndex.PrecursorResult[] {});
                            // A new spectrum is built from the fitted traces, with peaks replaced
                            // by their fitted m/z and intensity. normalize runs before
                            // intensityScaled and peakMz are read below.
                            PeakSpectrum newSpec = new PeakSpectrum(spec);
                            newSpec.peakMz = new float[mzBestResultsTrimmed.length];
                            newSpec.peakIntensities = new float[mzBestResultsTrimmed.length];
                            for (int i6 = 0; i6 < mzBestResultsTrimmed.length; ++i6) {
                                newSpec.peakMz[i6] = (float) mzBestResultsTrimmed[i6].precursorMz;
                                newSpec.peakIntensities[i6] = mzBestResultsTrimmed[i6].intensity;
                            }
                            // The local refinedMzArr is read from peakMz only after normalize
                            // returns, and intensityScaled sizes each shift's scaled-intensity
                            // array.
                            newSpec.normalize(config);
                            float[] refinedMzArr = newSpec.peakMz;

                            PeptideHit bestHit = null;
                            // Each shift is scored separately against the same refined spectrum,
                            // and the best result over all shifts becomes bestHit.
                            for (int indexNeutralMassLoss = 0; indexNeutralMassLoss < neutralMassLoss.length; ++indexNeutralMassLoss) {
                                // The array is allocated per shift and cleared per slot below, so
                                // values from one slot never leak into the next.
                                int[] peakIntensityScaled = new int[newSpec.intensityScaled.length];
                                FragmentIndex.PrecursorResult pfResult = pfResults[indexNeutralMassLoss];
                                // Slots per shift: a non-zero shift gets one slot per residue
                                // position with the shift placed there, plus a last slot with
                                // unshifted fragments. A zero shift has only that unshifted slot.
                                // PEPTIDE with shift 1.0 therefore gets 8 slots.
                                PeptideHit[] scoredHits = new PeptideHit[Math.abs(neutralMassLoss[indexNeutralMassLoss]) > 0.001f ? peptide.length() + 1 : 1];
                                for (int shiftModInner = 0; shiftModInner < scoredHits.length; ++shiftModInner) {
                                    double[][] frags;
                                    // Only the last slot uses unshifted fragments, which
                                    // buildScoreSummary relies on when it reads the last slot as
                                    // the reference.
                                    if (shiftModInner < scoredHits.length - 1) {
                                        frags = SignalUtils.fragmentMassPairWithShift(
                                                peptide, massMods, nTermMod, cTermMod, 1,
                                                forwardBins, reverseBins, config.minForwardIonIndex, config.minReverseIonIndex,
                                                neutralMassLoss[indexNeutralMassLoss], shiftModInner);
                                    } else {
                                        frags = SignalUtils.fragmentMassPair(
                                                peptide, massMods, nTermMod, cTermMod, 1,
                                                forwardBins, reverseBins, config.minForwardIonIndex, config.minReverseIonIndex);
                                    }

                                    // peakUsedByFrag marks every refined peak within tolerance of
                                    // any forward or reverse fragment. It includes all peaks in
                                    // the window, not only the most intense.
                                    Set<Integer> peakUsedByFrag = new HashSet<>();
                                    for (double aFrag : frags[0]) {
                                        double tolerance;
                                        if (config.fragmentMassUnits == 1) {
                                            tolerance = config.fragmentMassTolerance * 1e-6 * aFrag;
                                        } else {
                                            tolerance = config.fragmentMassTolerance;
                                        }
                                        for (int i3 = 0; i3 < refinedMzArr.length; ++i3) {
                                            if (Math.abs(aFrag - refinedMzArr[i3]) < tolerance) {
                                                peakUsedByFrag.add(i3);
                                            }
                                        }
                                    }
                                    for (double aFrag : frags[1]) {
                                        double tolerance;
                                        if (config.fragmentMassUnits == 1) {
                                            tolerance = config.fragmentMassTolerance * 1e-6 * aFrag;
                                        } else {
                                            tolerance = config.fragmentMassTolerance;
                                        }
                                        for (int i4 = 0; i4 < refinedMzArr.length; ++i4) {
                                            if (Math.abs(aFrag - refinedMzArr[i4]) < tolerance) {
                                                peakUsedByFrag.add(i4);
                                            }
                                        }
                                    }

                                    // usedIndices stays null when requirePrecursor is set and no
                                    // precursor was found. That leaves the slot null.
                                    List<Integer> usedIndices = null;
                                    Double newMass = null;
                                    double medianShift = 0;
                                    // With a precursor, its apex joins the median, and a median
                                    // 0.1 or more from that apex skips the slot. The reported mass
                                    // comes from the fitted precursor m/z, so 751.0072764 at
                                    // charge 2 gives 1500.0.
                                    if (pfResult.intensity > 0) {
                                        medianShift = medianShift(pfResult.apexRt, mzBestResultsTrimmed, peakUsedByFrag);
                                        // A skipped slot stays null in scoredHits, which the
                                        // selection below tolerates.
                                        if (Math.abs(pfResult.apexRt - medianShift) >= 0.1)
                                            continue;
                                        usedIndices = selectNearbyIndices(medianShift, mzBestResultsTrimmed, peakUsedByFrag);
                                        newMass = (pfResult.precursorMz - PROTON_MASS) * charge;

                                    } else if (!config.requirePrecursor && pfResult.intensity <= 0) {
                                        // Without a precursor, which is allowed only when
                                        // requirePrecursor is off, the median uses fragments
                                        // alone. The mass is the theoretical one pushed to the
                                        // edge of the precursor tolerance: 1500.0 at 10 ppm gives
                                        // 1500.015, and with 0.02 Da gives 1500.02.
                                        medianShift = medianShift(null, mzBestResultsTrimmed, peakUsedByFrag);
                                        usedIndices = selectNearbyIndices(medianShift, mzBestResultsTrimmed, peakUsedByFrag);
                                        if (config.precursorTrueUnits == 1) {
                                            newMass = (monoMass + config.nTermMass + config.cTermMass + neutralMassLoss[indexNeutralMassLoss]) * (1.0d + 1e-6 * config.precursorTrueTolerance);
                                        } else {
                                            newMass = monoMass + config.nTermMass + config.cTermMass + neutralMassLoss[indexNeutralMassLoss] + config.precursorTrueTolerance;
                                        }
                                    }

                                    // Only the used peaks keep their intensity, rescaled so the
                                    // largest becomes 100000. Used intensities 40 and 80 become
                                    // 50000 and 100000, and every other peak scores 0.
                                    if (usedIndices != null) {
                                        int maxInt = 0;
                                        // Clearing matters because the same array is reused across
                                        // the slots of one shift.
                                        Arrays.fill(peakIntensityScaled, 0);
                                        for (int usedIndex : usedIndices) {
                                            peakIntensityScaled[usedIndex] = newSpec.intensityScaled[usedIndex];
                                            if (peakIntensityScaled[usedIndex] > maxInt) {
                                                maxInt = peakIntensityScaled[usedIndex];
                                            }
                                        }
                                        for (int k = 0; k < peakIntensityScaled.length; ++k) {
                                            peakIntensityScaled[k] = (int) (100000d * peakIntensityScaled[k] / maxInt);
                                        }

                                        // Matching runs only over usedIndices, the co-eluting
                                        // peaks, while the spectrum-wide scoreMatch below sees
                                        // every refined peak.
                                        DiaIndex.MatchStats stats = scoreMatches(frags, refinedMzArr, peakIntensityScaled, usedIndices, medianShift, mzBestResultsTrimmed);
                                        // The hyperscore comes from the counts and the scaled
                                        // intensities. expectScore then receives the hit's
                                        // unpacked flags and whether this slot's shift is zero.
                                        float matchScore = ScoreModel.scoreFragments(stats.forwardMatches, stats.reverseMatches,
                                                stats.forwardIntensity, stats.reverseIntensity);
                                        // Shifts within 0.001 of zero count as unshifted, the same
                                        // threshold used when slots were counted.
                                        boolean isZeroShift = Math.abs(neutralMassLoss[indexNeutralMassLoss]) <= 0.001f;
                                        float expect = scorers[resultIndex].expectScore(matchScore,
                                                PackUtil.unpackFlags(flags) > 0,
                                                isZeroShift);
                                        SignalUtils.MatchResult matchRes = SignalUtils.scoreMatch(peptide.toCharArray(), massMods, nTermMod, cTermMod, 1, forwardBins, reverseBins,
                                                refinedMzArr, newSpec.peakIntensities, config.fragmentMassTolerance, config.fragmentMassUnits,
                                                config.minForwardIonIndex, config.minReverseIonIndex);

                                        // A copy of the original hit carries the rescored values,
                                        // and scoredHits keeps one such copy per slot.
                                        PeptideHit finalHit = new PeptideHit(hit);
                                        // Packed sort key: score (18 bits), matched peaks (7 bits), charge, table index.
                                        finalHit.packed =
                                                ((long) Math.min((matchScore * 1000), 0x3FFFF) << 45) |
                                                        ((long) Math.min(stats.forwardMatches + stats.reverseMatches, 0x7f) << 38) |
                                                        ((long) charge << 32) |
                                                        index;
                                        // score and hits hold the co-eluting match result, while
                                        // unmatched and modCount below come from the spectrum-wide
                                        // scoreMatch.
                                        finalHit.score = matchScore;
                                        finalHit.hits = stats.forwardMatches + stats.reverseMatches;
                                        finalHit.mass = newMass.floatValue();
                                        // passed marks zero-shift hits. refineGreedy passes this
                                        // same field to expectScore.
                                        finalHit.passed = isZeroShift;
                                        finalHit.sortKey = expect;
                                        // massError is measured against the theoretical precursor
                                        // mass without any shift. For a 1.0 Da shift found
                                        // exactly, it is about 1.0.
                                        finalHit.massError = newMass - finalHit.baseScore - config.nTermMass - config.cTermMass;
                                        finalHit.priority = pfResult.qualityScore;
                                        finalHit.ratio = pfResult.purityScore;
                                        finalHit.factor = pfResult.correlation;
                                        finalHit.deltaMass = pfResult.mzErrorPpm;
                                        finalHit.expect = pfResult.intensity;
                                        // bias falls back to the spectrum retention time when
                                        // the precursor apex is not positive.
                                        finalHit.bias = pfResult.apexRt > 0f ? pfResult.apexRt : newSpec.retentionTime;
                                        // intensityScale and offset carry the precursor trace's
                                        // start and end retention times. pickBestPerPrecursor
                                        // reads them back as a retention range.
                                        finalHit.intensityScale = pfResult.startRt;
                                        finalHit.offset = pfResult.endRt;
                                        finalHit.tieBreak = pfResult.charge;
                                        finalHit.unmatched = matchRes.count;
                                        finalHit.modCount = matchRes.maxRun;
                                        finalHit.logLike = stats.meanPpmError;
                                        finalHit.expectMass = stats.meanDelta;
                                        // probability records how far the precursor apex sits from
                                        // the fragment median, or 0.1, the rejection limit, when
                                        // there is no precursor.
                                        finalHit.probability = pfResult.intensity > 0 ? Math.abs(pfResult.apexRt - medianShift) : 0.1d;
                                        // With a calibration model, the precursor m/z is
                                        // calibrated at the hit's retention time and converted
                                        // back to a neutral mass for altMass.
                                        if (calibration == null) {
                                            finalHit.altMass = newMass.floatValue();
                                        } else {
                                            double calibratedMz = MassCalibrator.calibrateMass(
                                                    finalHit.bias,
                                                    (newMass / charge + PROTON_MASS),
                                                    finalHit.index,
                                                    calibration.flag,
                                                    calibration.matrix,
                                                    calibration.offsets);
                                            // This uses finalHit.charge, which is copied from the
                                            // hit and matches the charge used for newMass.
                                            finalHit.altMass = (float)((calibratedMz - PROTON_MASS) * finalHit.charge);
                                        }
                                        scoredHits[shiftModInner] = finalHit;
                                    }
                                }

                                // For a non-zero shift, the slot with the highest positive score
                                // wins, and it must still reach minMatchedFragments. The winner
                                // replaces bestHit when bestHit.compareWith reports it better.
                                if (Math.abs(neutralMassLoss[indexNeutralMassLoss]) > 0.001f) {
                                    float maxScore = 0;
                                    PeptideHit bestHitInner = null;
                                    for (PeptideHit innerHit : scoredHits) {
                                        if (innerHit != null && innerHit.score > maxScore) {
                                            maxScore = innerHit.score;
                                            bestHitInner = innerHit;
                                        }
                                    }
                                    // When every slot is null or scores 0, bestHitInner stays null
                                    // and this shift contributes nothing.
                                    if (bestHitInner == null || bestHitInner.hits < config.minMatchedFragments)
                                        continue;
                                    if (bestHit == null ||
                                            bestHit.compareWith(bestHitInner) > 0) {
                                        // The score summary over all slots of this shift is
                                        // attached only to the hit that becomes bestHit.
                                        bestHitInner.spectrum = buildScoreSummary(scoredHits);
                                        bestHit = bestHitInner;
                                    }
                                } else {
                                    // The unshifted slot competes directly, with the same minimum
                                    // match count and the same compareWith rule.
                                    if (scoredHits[0] != null && scoredHits[0].hits >= config.minMatchedFragments) {
                                        if (bestHit == null || bestHit.compareWith(scoredHits[0]) > 0) {
                                            bestHit = scoredHits[0];
                                        }
                                    }
                                }
                            }

                            // Create a new entry
                            if (bestHit != null) {
                                // A hit is dropped when no shift produced a slot that passes, so
                                // finalHits can be shorter than hits.
                                finalHits.add(bestHit);
                            }
                        }

                        // Hits are sorted, any hit outscored by another at a nearby precursor m/z
                        // is removed, and the list is sorted again before it replaces the slot.
                        Collections.sort(finalHits);
                        removeDominatedPsms(finalHits);
                        finalHits.trimToSize();
                        Collections.sort(finalHits);

                        // Each job writes only its own slice, so other jobs never touch this slot.
                        results[resultIndex] = finalHits;
                    }
                } catch (Exception e) {
                    // A failure in any slice ends the whole process rather than leave partly
                    // refined results.
                    e.printStackTrace();
                    System.exit(1);
                }
            });
            jobs.add(job);
        }

        // Waits for every job in submission order. An exception from get is rethrown through
        // sneakyThrow.
        for (Future<?> job : jobs) {
            try {
                job.get();
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * A lighter refinement. For each hit it looks up only the unshifted MS1 precursor, runs the
     * same neighbour checks, and annotates the hit object in place with mass, precursor scores,
     * retention bounds and calibrated mass. Fragments are not rescored and no hit is dropped, but
     * slots whose spectrum is missing or empty become null.
     */
    public void refineSimple(ExecutorService pool, List<PeptideHit>[] results) {
        final int totalJobCount = Math.min(config.numThreads * 8, results.length);
        final List<Future<?>> jobs = new ArrayList<>(totalJobCount);
        for (int i = 0; i < totalJobCount; ++i) {
            final int thisJobId = i;
            Future<?> job = pool.submit(() -> {
                try {
                    final int from = (int)((long)thisJobId * results.length / totalJobCount);
                    final int to = (int)((long)(thisJobId + 1) * results.length / totalJobCount);
                    for (int resultIndex = from; resultIndex < to; ++resultIndex) {
                        List<PeptideHit> hits = results[resultIndex];

                        // No search result?
                        if (hits == null || hits.isEmpty())
                            continue;

                        // Find the current spectrum
                        PeakSpectrum spec = scansById.get(hits.get(0).index);
                        if (spec == null || spec.peakMz == null || spec.peakMz.length == 0) {
                            results[resultIndex] = null;
                            continue;
                        }

                        // The list receives the same hit objects, so the annotations below also
                        // change the objects held by the caller.
                        ArrayList<PeptideHit> finalHits = new ArrayList<>(hits.size());
                        for (PeptideHit hit : hits) {
                            byte charge = hit.charge;

                            // Only the unshifted precursor m/z is tried here; no isotope shifts
                            // are considered.
                            double mz = (double) (hit.baseScore + config.nTermMass + config.cTermMass) / charge + PROTON_MASS;
                            FragmentIndex.PrecursorResult pfResult = ms1Index.findPrecursorByFit(
                                    mz, spec.retentionTime, spec.compensationVoltage,
                                    ms1Tolerance, 0.4f, 1);

                            // This is the same five-slot neighbour check and dip-cutting walk as
                            // in refineSearchResults.
                            if (pfResult.intensity > 0) {
                                double[] ms1MzNeighbourhood = new double[] {
                                        mz - 2 * 1.00335483507f / charge,
                                        mz -     1.00335483507f / charge,
                                        mz,
                                        mz +     1.00335483507f / charge,
                                        mz + 2 * 1.00335483507f / charge,
                                };
                                float[] ms1IntensityNeighbourhood = new float[] {0, 0, pfResult.intensity, 0, 0};
                                for (int j : new int[] {0, 1, 3, 4}) {
                                    FragmentIndex.PrecursorResult neighbour = ms1Index.findPrecursorByFit(
                                            ms1MzNeighbourhood[j], spec.retentionTime, spec.compensationVoltage,
                                            ms1Tolerance, 0.4f, 1);
                                    ms1IntensityNeighbourhood[j] = neighbour.intensity;
                                }

                                int prev = 0;
                                for (int k = 2; k < ms1IntensityNeighbourhood.length; ++k) {
                                    if (ms1IntensityNeighbourhood[k] <= 0)
                                        break;
                                    if (k > 2) {
                                        if (ms1IntensityNeighbourhood[k-1] > ms1IntensityNeighbourhood[k] * 1.05) {
                                            prev = -1;
                                        }
                                        else if (ms1IntensityNeighbourhood[k-1] < ms1IntensityNeighbourhood[k] * 0.95) {
                                            if (prev < 0) {
                                                ms1IntensityNeighbourhood[k] = 0;
                                                break;
                                            } else {
                                                prev = 1;
                                            }
                                        }
                                    }
                                }

                                if (ms1IntensityNeighbourhood[2] > 0) {
                                    prev = 0;
                                    if (ms1IntensityNeighbourhood[2] > ms1IntensityNeighbourhood[3] * 1.05) {
                                        prev = 1;
                                    } else if (ms1IntensityNeighbourhood[2] < ms1IntensityNeighbourhood[3] * 0.95) {
                                        prev = -1;
                                    }
                                    for (int k = 1; k >= 0; --k) {
                                        if (ms1IntensityNeighbourhood[k] <= 0)
                                            break;
                                        if (ms1IntensityNeighbourhood[k] > ms1IntensityNeighbourhood[k+1] * 1.05) {
                                            if (prev < 0) {
                                                ms1IntensityNeighbourhood[k] = 0;
                                                break;
                                            } else {
                                                prev = 1;
                                            }
                                        } else if (ms1IntensityNeighbourhood[k] < ms1IntensityNeighbourhood[k+1] * 0.95) {
                                            prev = -1;
                                        }
                                    }
                                }

                                double priority = 1;
                                double ratio = 1;
                                double factor = 1;
                                int tieBreak = 0;
                                if (ms1IntensityNeighbourhood[2] > 0) {
                                    if (ms1IntensityNeighbourhood[3] > 0) {
                                        if (ms1IntensityNeighbourhood[4] > 0) {
                                            priority = ResultWriter.klDivergence(charge, 2, 5,
                                                    ms1MzNeighbourhood,
                                                    ms1IntensityNeighbourhood);
                                            tieBreak = 3;
                                        } else {
                                            priority = ResultWriter.klDivergence(charge, 2, 4,
                                                    ms1MzNeighbourhood,
                                                    ms1IntensityNeighbourhood);
                                            tieBreak = 2;
                                        }
                                    } else {
                                        tieBreak = 1;
                                    }
                                }
                                if (ms1IntensityNeighbourhood[1] > 0 && ms1IntensityNeighbourhood[2] > 0) {
                                    if (ms1IntensityNeighbourhood[3] > 0) {
                                        ratio = ResultWriter.klDivergence(charge, 1, 4,
                                                ms1MzNeighbourhood,
                                                ms1IntensityNeighbourhood);
                                    } else {
                                        ratio = ResultWriter.klDivergence(charge, 1, 3,
                                                ms1MzNeighbourhood,
                                                ms1IntensityNeighbourhood);
                                    }
                                }
                                if (ms1IntensityNeighbourhood[0] > 0 && ms1IntensityNeighbourhood[1] > 0) {
                                    if (ms1IntensityNeighbourhood[2] > 0) {
                                        factor = ResultWriter.klDivergence(charge, 0, 3,
                                                ms1MzNeighbourhood,
                                                ms1IntensityNeighbourhood);
                                    } else {
                                        factor = ResultWriter.klDivergence(charge, 0, 2,
                                                ms1MzNeighbourhood,
                                                ms1IntensityNeighbourhood);
                                    }
                                }

                                pfResult.qualityScore = priority;
                                pfResult.purityScore = ratio;
                                pfResult.correlation = factor;
                                pfResult.charge = tieBreak;
                                // Selection is stricter than in refineSearchResults. Besides
                                // scoring no worse than both left-shifted starts, the envelope
                                // must be a single peak or have a divergence below 0.2.
                                if (priority <= pfResult.purityScore &&
                                        priority <= pfResult.correlation &&
                                        (tieBreak == 1 || priority < 0.2)) {
                                    pfResult.selected = true;
                                }

                            } else {
                                // Unlike refineSearchResults, the steps-up probe always runs when
                                // the target m/z has no peak.
                                double[] ms1MzNeighbourhood = new double[] {
                                        mz +     1.00335483507f / charge,
                                        mz + 2 * 1.00335483507f / charge,
                                        mz + 3 * 1.00335483507f / charge,
                                };
                                pfResult = ms1Index.findPrecursorByFit(
                                        ms1MzNeighbourhood[0], spec.retentionTime, spec.compensationVoltage,
                                        ms1Tolerance, 0.4f, 1);

                                if (pfResult.intensity > 0) {
                                    float[] ms1IntensityNeighbourhood = new float[] {pfResult.intensity, 0, 0};
                                    for (int j : new int[] {1, 2}) {
                                        FragmentIndex.PrecursorResult neighbour = ms1Index.findPrecursorByFit(
                                                ms1MzNeighbourhood[j], spec.retentionTime, spec.compensationVoltage,
                                                ms1Tolerance, 0.4f, 1);
                                        ms1IntensityNeighbourhood[j] = neighbour.intensity;
                                    }

                                    int prev = 0;
                                    for (int k = 0; k < ms1IntensityNeighbourhood.length; ++k) {
                                        if (ms1IntensityNeighbourhood[k] <= 0)
                                            break;
                                        if (k > 0) {
                                            if (ms1IntensityNeighbourhood[k-1] > ms1IntensityNeighbourhood[k] * 1.05) {
                                                prev = -1;
                                            }
                                            else if (ms1IntensityNeighbourhood[k-1] < ms1IntensityNeighbourhood[k] * 0.95) {
                                                if (prev < 0) {
                                                    ms1IntensityNeighbourhood[k] = 0;
                                                    break;
                                                } else {
                                                    prev = 1;
                                                }
                                            }
                                        }
                                    }

                                    double priority = 1;
                                    int tieBreak = 0;
                                    if (ms1IntensityNeighbourhood[0] > 0) {
                                        if (ms1IntensityNeighbourhood[1] > 0) {
                                            if (ms1IntensityNeighbourhood[2] > 0) {
                                                priority = ResultWriter.klDivergence(charge, 0, 3,
                                                        ms1MzNeighbourhood,
                                                        ms1IntensityNeighbourhood);
                                                tieBreak = 3;
                                            } else {
                                                priority = ResultWriter.klDivergence(charge, 0, 2,
                                                        ms1MzNeighbourhood,
                                                        ms1IntensityNeighbourhood);
                                                tieBreak = 2;
                                            }
                                        } else {
                                            tieBreak = 1;
                                        }
                                    }
                                    pfResult.qualityScore = priority;
                                    pfResult.purityScore = 1;
                                    pfResult.correlation = 1;
                                    pfResult.charge = tieBreak;
                                    // Here a lone first step-up peak, with tieBreak 1, is selected
                                    // as well, besides a divergence below 0.1.
                                    if (tieBreak == 1 || priority < 0.1) {
                                        pfResult.selected = true;
                                    }
                                }
                            }

                            double finalMass;
                            // The reported mass follows the found peak's m/z whenever any peak was
                            // found, including one from the step-up probe. Otherwise it is the
                            // theoretical mass at the edge of the tolerance.
                            if (pfResult.intensity > 0) {
                                finalMass = (pfResult.precursorMz - PROTON_MASS) * hit.charge;
                            } else {
                                if (config.precursorTrueUnits == 1) {
                                    finalMass = (hit.baseScore + config.nTermMass + config.cTermMass) * (1.0d + 1e-6 * config.precursorTrueTolerance);
                                } else {
                                    finalMass = hit.baseScore + config.nTermMass + config.cTermMass + config.precursorTrueTolerance;
                                }
                            }

                            // Overwrites mass on the incoming hit itself. Later steps read it back
                            // as mass / charge + proton.
                            hit.mass = (float)finalMass;
                            // This difference is the mass actually reported minus the theoretical
                            // mass, so a precursor found one step up shows about 1.00335483507
                            // times the charge.
                            hit.massError = finalMass - hit.baseScore - config.nTermMass - config.cTermMass;
                            hit.priority = pfResult.qualityScore;
                            hit.ratio = pfResult.purityScore;
                            hit.factor = pfResult.correlation;
                            hit.deltaMass = pfResult.mzErrorPpm;
                            hit.expect = pfResult.intensity;
                            // The precursor apex is used when positive, otherwise the spectrum's
                            // own retention time.
                            hit.bias = pfResult.apexRt > 0f ? pfResult.apexRt : spec.retentionTime;
                            hit.intensityScale = pfResult.startRt;
                            hit.offset = pfResult.endRt;
                            hit.tieBreak = pfResult.charge;
                            if (calibration == null) {
                                hit.altMass = (float)finalMass;
                            } else {
                                double calibratedMz = MassCalibrator.calibrateMass(
                                        hit.bias,
                                        (finalMass / hit.charge + PROTON_MASS),
                                        hit.index,
                                        calibration.flag,
                                        calibration.matrix,
                                        calibration.offsets);
                                // Calibrated m/z is converted back with hit.charge, the same
                                // charge used to form it.
                                hit.altMass = (float)((calibratedMz - PROTON_MASS) * hit.charge);
                            }

                            finalHits.add(hit);
                        }

                        // Hits are sorted but not filtered for domination here.
                        Collections.sort(finalHits);
                        finalHits.trimToSize();
                        // The slot receives a new list, though its hits are the original objects.
                        results[resultIndex] = finalHits;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            });
            jobs.add(job);
        }

        for (Future<?> job : jobs) {
            try {
                job.get();
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Assigns MS2 peaks to hits greedily. Each round scores every remaining hit against unclaimed
     * peaks and keeps the best by hyperscore. Unless reuseDiaFragmentPeaks is set, it then zeroes
     * the peaks that hit matched, so later rounds cannot claim them. Picked hits are annotated in
     * place, and the slot gets them sorted.
     */
    public void refineGreedy(ExecutorService pool, List<PeptideHit>[] results) {
        final int totalJobCount = Math.min(config.numThreads * 8, results.length);
        final List<Future<?>> jobs = new ArrayList<>(totalJobCount);
        for (int i = 0; i < totalJobCount; ++i) {
            final int thisJobId = i;
            Future<?> job = pool.submit(() -> {
                try {
                    final int from = (int)((long)thisJobId * results.length / totalJobCount);
                    final int to = (int)((long)(thisJobId + 1) * results.length / totalJobCount);
                    for (int resultIndex = from; resultIndex < to; ++resultIndex) {
                        List<PeptideHit> hits = results[resultIndex];

                        // No search result?
                        if (hits == null || hits.isEmpty())
                            continue;

                        // Find the current spectrum
                        PeakSpectrum spec = scansById.get(hits.get(0).index);
                        // Unlike the other refine methods, an empty peak array is accepted here.
                        if (spec == null || spec.peakMz == null) {
                            results[resultIndex] = null;
                            continue;
                        }
                        // filterPeaks is called when intensityScaled is missing, because the
                        // scaled intensities are read below. This changes the spectrum stored in
                        // scansById.
                        if (spec.intensityScaled == null) {
                            spec.filterPeaks(config, false);
                        }

                        // finalHits keeps the picks in round order until the final sort.
                        ArrayList<PeptideHit> finalHits = new ArrayList<>(hits.size());
                        // usedHits holds indexes into hits. A hit enters it once picked
                        // or rejected, and is never scored again for this spectrum.
                        Set<Integer> usedHits = new HashSet<>(hits.size());
                        // peakMass is a working copy of the m/z values, zeroed as peaks are
                        // claimed, so the stored spectrum keeps its own m/z array. peakIntensity
                        // is reused for each hit.
                        float[] peakMass = new float[spec.peakMz.length];
                        int[] peakIntensity = new int[spec.intensityScaled.length];
                        System.arraycopy(spec.peakMz, 0, peakMass, 0, peakMass.length);

                        // round counts picks, and a list of N hits allows at most N rounds.
                        int round = 0;
                        // Each round scores every hit not yet in usedHits against the peaks still
                        // unclaimed, then keeps the single best one.
                        while (true) {
                            // Once every round has picked a hit, the rounds end.
                            if (round >= hits.size())
                                break;

                            // bestHits is keyed by hyperscore in ascending order, and each key
                            // holds candidates ordered by peak count.
                            TreeMultimap<Float, Candidate> bestHits = TreeMultimap.create();

                            // Iterate over each search result.
                            for (int index = 0; index < hits.size(); ++index) {

                                // Skip hits that were already picked or rejected.
                                if (usedHits.contains(index))
                                    continue;

                                PeptideHit hit = hits.get(index);
                                // Fragments are generated at charge 1, whatever the hit's
                                // precursor charge.
                                final int hitCharge = 1;
                                final String peptide = hit.sequence;
                                final float[] modifications = hit.fragmentMasses;
                                final float nMod = hit.nTermMod;
                                final float cMod = hit.cTermMod;

                                // Get the fragment masses.
                                double[] frags = SignalUtils.fragmentMasses(
                                        peptide, modifications, nMod, cMod, hitCharge,
                                        forwardBins, reverseBins, config.minForwardIonIndex, config.minReverseIonIndex
                                );

                                // Check for peaks matched.
                                Set<Integer> peakIdInsideRange = new HashSet<>();
                                // Collects every peak within tolerance of any fragment. Claimed
                                // peaks have m/z 0, so they fall outside any positive fragment's
                                // window.
                                for (double frag : frags) {
                                    double tolerance;
                                    if (config.fragmentMassUnits == 1) {
                                        tolerance = config.fragmentMassTolerance * 1e-6 * frag;
                                    } else {
                                        tolerance = config.fragmentMassTolerance;
                                    }
                                    for (int p = 0; p < peakMass.length; ++p) {
                                        if (Math.abs(frag - peakMass[p]) < tolerance) {
                                            peakIdInsideRange.add(p);
                                        }
                                    }
                                }

                                // Skip those do not have enough matching peaks
                                if (peakIdInsideRange.size() < config.minMatchedFragments) {
                                    // A hit with too few peaks in range is marked used. Claimed
                                    // peaks only shrink over the rounds, so it could not qualify
                                    // later.
                                    usedHits.add(index);
                                    continue;
                                }

                                // Got some peak hits
                                int maxInt = 0;
                                // peakIntensity is shared by all hits of this spectrum and is
                                // cleared before each one. For dataType values other than 1 and
                                // 2 it stays zero and maxInt stays 0. The scaling below then gives
                                // 0 for every peak, since 0/0 is NaN and NaN cast to int is 0.
                                Arrays.fill(peakIntensity, 0);
                                // dataType 1 scores only the matched peaks' intensities, while
                                // dataType 2 uses all peaks of the spectrum. Both then rescale so
                                // the maximum becomes 100000.
                                if (config.dataType == 1) {

                                    // Keep only the matched peaks
                                    for (int p : peakIdInsideRange) {
                                        peakIntensity[p] = spec.intensityScaled[p];
                                        if (peakIntensity[p] > maxInt) {
                                            maxInt = peakIntensity[p];
                                        }
                                    }
                                } else if (config.dataType == 2) {

                                    // Use all peaks
                                    for (int p = 0; p < spec.intensityScaled.length; ++p) {
                                        peakIntensity[p] = spec.intensityScaled[p];
                                        if (peakIntensity[p] > maxInt) {
                                            maxInt = peakIntensity[p];
                                        }
                                    }
                                }
                                for (int p = 0; p < peakIntensity.length; ++p) {
                                    // A peak at half the maximum becomes 50000. The int cast
                                    // truncates, so 1/3 of the maximum gives 33333.
                                    peakIntensity[p] = (int)(100000d * peakIntensity[p] / maxInt);
                                }

                                // Evaluate
                                Object[] output = countWindowMatches(
                                        SignalUtils.fragmentMassPair(
                                            peptide, modifications, nMod, cMod, hitCharge,
                                            forwardBins, reverseBins, config.minForwardIonIndex, config.minReverseIonIndex
                                        ),
                                        peakMass,
                                        peakIntensity,
                                        peakIdInsideRange
                                );
                                // The unchecked cast relies on countWindowMatches placing the
                                // index set first.
                                Set<Integer> peakUsedByFrag = (Set<Integer>) output[0];
                                int matchesF = (int) output[1];
                                int matchesR = (int) output[2];
                                int intensityF = (int) output[3];
                                int intensityR = (int) output[4];

                                // The best-peak count, at most one peak per fragment, can fall
                                // below the number of peaks in range, so the minimum is checked
                                // again.
                                if (matchesF + matchesR < config.minMatchedFragments) {
                                    usedHits.add(index);
                                    continue;
                                }

                                // Calculate the hyperscore.
                                float hyperscore = ScoreModel.scoreFragments(matchesF, matchesR, intensityF, intensityR);

                                // Save our findings
                                float expect = scorers[resultIndex].expectScore(hyperscore,
                                    PackUtil.unpackFlags(hit.packedInfo) > 0,
                                    hit.passed);
                                // A hit whose expect exceeds outputMaxExpect is dropped for good, not
                                // retried in later rounds.
                                if (expect > config.outputMaxExpect) {
                                    // Rejected hits are marked used right away, whereas losing
                                    // candidates stay eligible for the next round.
                                    usedHits.add(index);
                                } else {
                                    // Candidates are keyed by hyperscore. errorScore holds the
                                    // expect value, which is copied into sortKey if this candidate
                                    // is picked.
                                    Candidate candidate = new Candidate(
                                        index,
                                        matchesF + matchesR,
                                        peakUsedByFrag,
                                        expect);
                                    bestHits.put(hyperscore, candidate);
                                }
                            }

                            // The rounds end once no remaining hit produces a candidate.
                            if (bestHits.isEmpty()) {
                                break;
                            }

                            // Use the best match.
                            float topScore = bestHits.keySet().last();
                            // The highest hyperscore wins, and among candidates under that score,
                            // the one with the most matched peaks. Scores of 20.1 with 5 peaks and
                            // 20.1 with 7 peaks pick the 7-peak one.
                            Candidate topCandidate = bestHits.get(topScore).first();
                            int searchResultIndex = topCandidate.scanIndex;
                            int peakCount = topCandidate.peakCount;
                            PeptideHit topHit = hits.get(searchResultIndex);
                            // Packed sort key: score (18 bits), matched peaks (7 bits), charge, table index.
                            topHit.packed =
                                    ((long) Math.min((topScore * 1000), 0x3FFFF) << 45) |
                                            ((long) Math.min(peakCount, 0x7f) << 38) |
                                            ((long) topHit.charge << 32) |
                                            topHit.tableIndex;
                            // score, hits and sortKey overwrite the incoming hit's values, while
                            // its other fields keep whatever earlier steps set.
                            topHit.score = topScore;
                            topHit.hits = peakCount;
                            topHit.sortKey = topCandidate.errorScore;
                            // The hit is added before the size check, so the limit below is
                            // applied to the list that already includes it.
                            finalHits.add(topHit);

                            // The size is checked after adding, so the list can hold outputReportTopN + 1
                            // hits.
                            if (finalHits.size() > config.outputReportTopN) {
                                // When this stops the loop, the last pick is not marked used and
                                // its peaks stay unclaimed. That has no effect, because the loop
                                // ends.
                                break;
                            }

                            // Mark the hit used and, unless overlap is allowed, its peaks too.
                            usedHits.add(searchResultIndex);
                            // Claimed peaks get m/z 0, which removes them from every later range
                            // check in this spectrum.
                            if (!config.reuseDiaFragmentPeaks) {
                                topCandidate.matchedIndices.forEach(idx -> {
                                    peakMass[idx] = 0f;
                                });
                                int anyMassRemaining = 0;
                                for (float mass : peakMass) {
                                    if (mass > 0)
                                        ++anyMassRemaining;
                                }
                                // Stops once fewer unclaimed peaks remain than minMatchedFragments. A later
                                // hit would need at least that many matched peaks to survive the
                                // first check.
                                if (anyMassRemaining < config.minMatchedFragments) {
                                    break;
                                }
                            }
                            ++round;
                        }

                        // The slot gets the picked hits sorted. Hits never picked are dropped from
                        // the list.
                        finalHits.trimToSize();
                        Collections.sort(finalHits);
                        results[resultIndex] = finalHits;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            });
            jobs.add(job);
        }

        for (Future<?> job : jobs) {
            try {
                job.get();
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Keeps only the best hit for each precursor across all spectra. Phase one builds per-job
     * tables keyed by precursor m/z and bias and merges them. Phase two removes any hit that a
     * better table entry covers, within ms1Tolerance ppm of its m/z and with bias in
     * [intensityScale, offset). Every non-empty list is then sorted.
     */
    public void pickBestPerPrecursor(ExecutorService pool, List<PeptideHit>[] results) {
        final int totalJobCount = Math.min(config.numThreads * 8, results.length);
        final List<Future<?>> jobs = new ArrayList<>(totalJobCount);
        for (int i = 0; i < totalJobCount; ++i) {
            final int thisJobId = i;
            // The lambda returns a value, so it is submitted as a Callable and get returns each
            // job's table.
            Future<?> job = pool.submit(() -> {
                final int from = (int)((long)thisJobId * results.length / totalJobCount);
                final int to = (int)((long)(thisJobId + 1) * results.length / totalJobCount);

                // Each job fills a private table, so the first phase needs no locking.
                TreeBasedTable<Double, Float, PeptideHit> theBestInThisJob = TreeBasedTable.create();

                for (int resultIndex = from; resultIndex < to; ++resultIndex) {
                    List<PeptideHit> hits = results[resultIndex];

                    // No search result?
                    if (hits == null || hits.isEmpty())
                        continue;

                    for (PeptideHit hit : hits) {
                        // Table keys are exact values. Nearby m/z values meet only in phase two's
                        // tolerance window.
                        final double ms1key = hit.mass / hit.charge + PROTON_MASS;
                        PeptideHit betterHit = theBestInThisJob.get(ms1key, hit.bias);
                        // A tie under compareWith goes to the hit with the larger expect.
                        if (betterHit == null ||
                                betterHit.compareWith(hit) > 0 ||
                                (betterHit.compareWith(hit) == 0 && betterHit.expect < hit.expect)) {
                            theBestInThisJob.put(ms1key, hit.bias, hit);
                        }
                    }
                }

                // The job returns its table for the merge below.
                return theBestInThisJob;
            });
            jobs.add(job);
        }

        // The merge runs on the calling thread, so theBest is complete before any phase-two job
        // reads it.
        TreeBasedTable<Double, Float, PeptideHit> theBest = TreeBasedTable.create();
        try {
            // Job tables are merged in submission order with the same rule. Any failure prints a
            // message and ends the process.
            for (Future<?> job : jobs) {
                TreeBasedTable<Double, Float, PeptideHit> theBestInThisJob =
                        (TreeBasedTable<Double, Float, PeptideHit>) job.get();
                for (Map.Entry<Double, Map<Float, PeptideHit>> p : theBestInThisJob.rowMap().entrySet()) {
                    final double ms1key = p.getKey();
                    for (Map.Entry<Float, PeptideHit> q : p.getValue().entrySet()) {
                        final float bias = q.getKey();
                        PeptideHit betterHit = theBest.get(ms1key, bias);
                        if (betterHit == null ||
                                betterHit.compareWith(q.getValue()) > 0 ||
                                (betterHit.compareWith(q.getValue()) == 0 && betterHit.expect < q.getValue().expect)) {
                            theBest.put(ms1key, bias, q.getValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Something was wrong in picking PSMs for each precursor.");
            System.err.println(e.getMessage());
            System.exit(1);
        }

        // The phase-two jobs only read theBest and each changes only the lists in its own slice.
        final List<Future<?>> jobs2 = new ArrayList<>(totalJobCount);
        for (int i = 0; i < totalJobCount; ++i) {
            final int thisJobId = i;
            Future<?> job = pool.submit(() -> {
                final int from = (int) ((long) thisJobId * results.length / totalJobCount);
                final int to = (int) ((long) (thisJobId + 1) * results.length / totalJobCount);

                for (int resultIndex = from; resultIndex < to; ++resultIndex) {
                    List<PeptideHit> hits = results[resultIndex];

                    // No search result?
                    if (hits == null || hits.isEmpty())
                        continue;

                    // Check if this entry deserve to exist.
                    List<PeptideHit> purgableHits = new ArrayList<>();
                    // ms1key is the hit's precursor m/z, rebuilt from mass, which the refine
                    // methods set.
                    for (PeptideHit hit : hits) {
                        final double ms1key = hit.mass / hit.charge + PROTON_MASS;
                        PeptideHit expected = null;
                        // rowKeySet of a TreeBasedTable is sorted, so subSet yields keys from the
                        // lower bound inclusive to the upper bound exclusive; m/z 500 at 10 ppm
                        // spans [499.995, 500.005). subMap on each row likewise takes bias from
                        // intensityScale inclusive to offset exclusive.
                        for (double mass : theBest.rowKeySet().subSet(
                                ms1key * (1.0d - ms1Tolerance * 1e-6),
                                ms1key * (1.0d + ms1Tolerance * 1e-6))) {
                            for (Map.Entry<Float, PeptideHit> p : theBest.row(mass).subMap(
                                    hit.intensityScale, hit.offset
                            ).entrySet()) {
                                if (expected == null ||
                                        expected.compareWith(p.getValue()) > 0 ||
                                        (expected.compareWith(p.getValue()) == 0 && expected.expect < p.getValue().expect)) {
                                    expected = p.getValue();
                                }
                            }
                        }
                        // A hit is removed only when the best nearby entry is strictly better, or
                        // ties with a larger expect. A hit that ties with that entry and has the
                        // same expect, such as the entry's own hit, stays.
                        if (expected != null &&
                                (expected.compareWith(hit) < 0 ||
                                        (expected.compareWith(hit) == 0 && expected.expect > hit.expect))) {
                            purgableHits.add(hit);
                        }
                    }

                    // Purge!
                    hits.removeAll(purgableHits);
                    // removeAll changes the list in place. A list left empty turns its slot to
                    // null, as the refine methods do.
                    if (hits.isEmpty()) {
                        results[resultIndex] = null;
                    }
                }
            });
            jobs2.add(job);
        }

        try {
            for (Future<?> job2 : jobs2) {
                job2.get();
            }
        } catch (Exception e) {
            System.err.println("Something was wrong in picking PSMs for each precursor.");
            System.err.println(e.getMessage());
            System.exit(1);
        }

        // Sorting runs on the calling thread after both phases have finished.
        for (List<PeptideHit> hits : results) {
            if (hits != null && !hits.isEmpty()) {
                Collections.sort(hits);
            }
        }
    }

    /**
     * With strict set, the value must be positive and passed must be true. Otherwise a
     * non-positive value passes on its own, and a positive one still needs passed, so 0 with
     * passed false fails when strict and passes otherwise.
     */
    private static boolean passesFilter(boolean strict, float expect, boolean passed) {
        if (strict) {
            return expect > 0 && passed;
        } else {
            return (expect <= 0) || (expect > 0 && passed);
        }
    }

    /**
     * Works in two passes. The first records the highest score per exact precursor m/z. The second
     * removes each hit that scores below the best anywhere within ±ms1Tolerance ppm. Example at 10
     * ppm: hits at 500.000 with score 20 and 500.003 with score 25 are within 0.005, so the first
     * is removed.
     */
    private void removeDominatedPsms(List<PeptideHit> hits) {
        if (hits.isEmpty())
            return;
        // Keys are exact m/z values, so hits from different peptides at one m/z share a single
        // entry holding the higher score.
        TreeMap<Double, Float> hyperscoreTable = new TreeMap<>();
        for (PeptideHit hit : hits) {
            // The m/z is rebuilt from mass and charge, as pickBestPerPrecursor does.
            double mz = hit.mass / hit.charge + PROTON_MASS;
            Float prevScore = hyperscoreTable.get(mz);
            if (prevScore == null || prevScore < hit.score) {
                hyperscoreTable.put(mz, hit.score);
            }
        }
        List<PeptideHit> toBeRemoved = new ArrayList<>();
        for (PeptideHit hit : hits) {
            double mz = hit.mass / hit.charge + PROTON_MASS;
            // Only strictly lower scores are removed, so hits that tie the best nearby score all
            // stay.
            float maxHyperscore = 0;
            for (float hyperscore : hyperscoreTable.subMap(
                    mz * (1.0d - ms1Tolerance * 1e-6), true,
                    mz * (1.0d + ms1Tolerance * 1e-6), true
            ).values()) {
                if (hyperscore > maxHyperscore) {
                    maxHyperscore = hyperscore;
                }
            }
            if (hit.score < maxHyperscore) {
                toBeRemoved.add(hit);
            }
        }
        hits.removeAll(toBeRemoved);
    }

    /**
     * An isolation window identified by its start alone. Starts within 0.05 compare and test as
     * equal, and mzEnd is kept only for printing.
     */
    private static class MzWindow implements Comparable {
        final float mzStart;
        final float mzEnd;

        public MzWindow(float mzStart, float mzEnd) {
            this.mzStart = mzStart;
            this.mzEnd = mzEnd;
        }

        /**
         * Example: 400.00 against 400.04 returns 0, and against 400.10 returns −1.
         */
        public int compareByMass(MzWindow another) {
            if (mzStart - another.mzStart > 0.05f)
                return 1;
            else if (mzStart - another.mzStart < -0.05f)
                return -1;
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MzWindow) {
                MzWindow another = (MzWindow) obj;
                // equals matches compareTo, so a TreeSet and equals agree on which windows count
                // as duplicates.
                return Math.abs(mzStart - another.mzStart) <= 0.05f;
            }
            return false;
        }

        @Override
        public String toString() {
            // Both edges are printed with %f's six decimals, as in the error listing of
            // findWindowIndex.
            return String.format("[%f, %f]", mzStart, mzEnd);
        }

        @Override
        public int compareTo(Object o) {
            return this.compareByMass((MzWindow) o);
        }
    }

    /**
     * Returns the window whose start is nearest to mz. When the nearest start is 0.05 or more
     * away, it prints the known windows and ends the process. With starts 400.0 and 425.0, mz
     * 425.02 returns 1, while 412.5 ends the run.
     */
    private int findWindowIndex(float mz) {
        float minDelta = Float.MAX_VALUE;
        int minDeltaIndex = -1;
        for (int i = 0; i < isolationWindows.length; ++i) {
            if (Math.abs(mz - isolationWindows[i].mzStart) < minDelta) {
                minDelta = Math.abs(mz - isolationWindows[i].mzStart);
                minDeltaIndex = i;
            }
        }
        // The bound is strict, so a start exactly 0.05 away is not accepted.
        if (minDelta < 0.05f) {
            return minDeltaIndex;
        }
        // The listing names every known window, which helps match a spectrum's isolationLow
        // against them.
        System.err.print("Could not find "+mz+" from");
        for (MzWindow w : isolationWindows) {
            System.err.print(", "+w);
        }
        System.err.println(".");
        System.exit(1);
        return -1;
    }

    /**
     * Returns the shifts that put a precursor of this charge inside [lowMz, highMz], with bounds
     * given by the window edges as neutral mass minus baseMass. Example at charge 2: window 500 to
     * 525 gives neutral 997.985 to 1047.985. baseMass 1000 brackets 0 and returns {0}, while
     * baseMass 950 keeps shifts between 47.985 and 97.985.
     */
    private float[] candidateFragmentMasses(float[] fragmentMassShift, float baseMass,
                                            float lowMz, float highMz, int precursorCharge) {
        float neutralMassLowerBound = (lowMz - PROTON_MASS) * precursorCharge - baseMass;
        float neutralMassUpperBound = (highMz - PROTON_MASS) * precursorCharge - baseMass;
        // When the unshifted mass already fits, the configured shifts are ignored completely.
        if (neutralMassLowerBound <= 0 && neutralMassUpperBound >= 0) {
            return new float[] {0.0f};
        }
        List<Float> candidates = new ArrayList<>();
        for (float shift : fragmentMassShift) {
            if (shift >= neutralMassLowerBound &&
                    shift <= neutralMassUpperBound) {
                candidates.add(shift);
            }
        }
        // The result can be empty, and refineSearchResults skips the hit in that case.
        return Floats.toArray(candidates);
    }

    /**
     * Packs each non-null slot's score and hit count into stackInfo for PsmFactory.computeCutoffs,
     * then unpacks the scores for the record. The last slot, which holds the unshifted fragments,
     * supplies firstScore and firstResultCount. massError comes from the last non-null slot, and
     * null slots stay 0.
     */
    private static ScoreModel.PsmRecord buildScoreSummary(PeptideHit[] hits) {
        boolean[] stackHit = new boolean[hits.length];
        long[] stackInfo = new long[hits.length];
        float firstScore = 0;
        float massError = 0;
        int firstResultCount = 0;
        for (int m = 0; m < hits.length; ++m) {
            PeptideHit hit = hits[m];
            if (hit != null) {
                // The hit count is ORed into the low bits of the packed score, as
                // PackUtil.packScore lays it out.
                stackInfo[m] = PackUtil.packScore(hit.score) | hit.hits;
                massError = (float) hit.massError;
                // Only the final slot counts here. If it is null, firstScore and firstResultCount
                // stay 0.
                if (m == hits.length - 1) {
                    firstScore = hit.score;
                    firstResultCount = hit.hits;
                }
            }
        }

        // The anchors are read by position below, so computeCutoffs must return at least three
        // entries.
        long[] anchors = PsmFactory.computeCutoffs(stackInfo, stackHit);

        float[] stackScore = new float[stackInfo.length];
        for (int m = 0; m < stackInfo.length; ++m) {
            stackScore[m] = PackUtil.unpackScore(stackInfo[m]);
        }
        return new ScoreModel.PsmRecord(stackHit,
                PackUtil.unpackScore(anchors[0]),
                firstScore,
                PackUtil.unpackScore(anchors[1]),
                PackUtil.unpackScore(anchors[2]),
                massError,
                stackScore,
                0, firstResultCount, (int)anchors[1], (int)anchors[2],
                0, 0, 0, null, null);
    }

    // Rethrows any throwable without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
