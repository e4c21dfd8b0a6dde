/*
 * Searches every spectrum run against a fragment index that is built and loaded one slice at a
 * time, with all the work done in the constructor. For each slice it first checks whether each run
 * already has a valid fragtmp file for that slice. It loads the slice only if some run lacks one.
 * It then splits each remaining run's scans into tasks on the shared executor, polls them for
 * progress, and writes that run's fragtmp file. On the last slice it also processes the results.
 * After all slices, every run's results are processed once more. The optional results table is
 * shared by these processing calls and returned by getResults; the file also holds the parameter
 * printer and two value types.
 */
package edu.umich.andykong.msfragger;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Search runner executor and driver
 */
public class SearchRunner {

    /**
     * Stays null unless loadFromSavedResults is true; ArrayTrimmer.processResults receives it on
     * every call, null or not.
     */
    private Table<String, Integer, ModificationSpec> results = null;

    /**
     * Any Throwable raised here, including the checked ones from Future.get and Thread.sleep, is
     * rethrown unchanged through sneakyThrow, so the constructor needs no throws clause.
     */
    SearchRunner(ExecutorService tp, SearchParams params, ArrayList<SpectrumFile> spectrumFiles, boolean loadFromSavedResults, boolean skipIndexPrint, boolean filterOut, boolean isXLsearch) {
        try {

            if (!skipIndexPrint) {
                printParameters(params);
            }

            // use a larger index setting for data_type > 0
            int preprocessMemory = 1024;
            // The memory value passed to index.initialize starts at 1024 and becomes 2048 for
            // dataType above 0. The loop below overrides it to 4096 when any file name matches
            // exactly.
            if (params.dataType > 0) {
                preprocessMemory = 2048;
            }

            // check for files of type "d" and increase index size
            for (SpectrumFile spectrumFile : spectrumFiles) {
                if (spectrumFile.name.contentEquals("d")) {
                    // Stopping at the first match is enough, since 4096 is the largest value
                    // chosen and later files cannot change it.
                    preprocessMemory = 4096;
                    break;
                }
            }

            // initialize must run before pieceCount is read and before any slice is loaded.
            FragmentIndex index = new FragmentIndexer(params);
            index.initialize(tp, preprocessMemory);

            // check if they want results back
            if (loadFromSavedResults) {
                // Created empty here; the rows are strings and the columns are integers.
                results = HashBasedTable.create();
            }

            // iterate over each part of the index and do searches
            for (int pieceIndex = 0; pieceIndex < index.pieceCount; pieceIndex++) {
                // need to know which spectrumfiles still need to be searched on this slice
                boolean[] hasFragTemp = new boolean[spectrumFiles.size()];
                // Starts true and is cleared by any run without a valid fragtmp file. With no
                // spectrum files at all it stays true, so every slice is skipped.
                boolean allHaveFragTemp = true;

                // figure out if we need to run MSFragger on this spectrum on this index slice
                for (int specFileIndex = 0; specFileIndex < spectrumFiles.size(); specFileIndex++) {
                    // This ArrayTrimmer is used only to ask about the fragtmp file; a separate
                    // instance is built for the search below. Runs are numbered from 1.
                    ArrayTrimmer at = new ArrayTrimmer(spectrumFiles.get(specFileIndex),
                            params,
                            index,
                            specFileIndex + 1,
                            loadFromSavedResults,
                            filterOut,
                            isXLsearch);
                    if (at.isFragTempValid(pieceIndex)) {
                        hasFragTemp[specFileIndex] = true;
                    } else {
                        allHaveFragTemp = false;
                    }
                }

                // if all MS runs have fragtmp files we can skip loading this index slice
                if (allHaveFragTemp) {
                    // A skipped slice is never loaded, so releaseBinData at the end of the loop
                    // body is skipped for it as well.
                    System.out.printf("All searches done with slice %d of %d: skipping\n", pieceIndex + 1, index.pieceCount);
                    continue;
                }

                System.out.printf("Operating on slice %d of %d: \n", pieceIndex + 1, index.pieceCount);
                long t = System.currentTimeMillis();
                // Only slices needed by at least one run are loaded; the bins are released after
                // all runs on this slice are searched.
                index.loadIndexPiece(tp, pieceIndex);
                System.out.printf("\tFragment index slice generated in %.2f s\n", (System.currentTimeMillis() - t) / 1000.);

                // A new PsmFactory is built per slice after loading, and one instance is shared by
                // every task of every run on this slice.
                PsmFactory psmFactory = new PsmFactory(index, params);

                // From the second slice on, the spectrum data in spectrumFiles is replaced with
                // fresh copies from their mzbin data before searching again. The first slice uses
                // the objects as passed in.
                if (pieceIndex > 0) {
                    // replace objects in spectrumfiles with new copies of their mzbin data
                    MSFragger.replaceWithMzBin(spectrumFiles, params.numThreads, false);
                }
                // loop over msruns
                for (int specFileIndex = 0; specFileIndex < spectrumFiles.size(); specFileIndex++) {
                    // This local list of futures shadows the results field, which is why the table
                    // is referenced as this.results further down.
                    ArrayList<Future<?>> results = null;

                    // create an object to hold and manage spectra
                    ArrayTrimmer at = new ArrayTrimmer(spectrumFiles.get(specFileIndex), params, index, specFileIndex + 1, loadFromSavedResults, filterOut, isXLsearch);

                    // Uses the flags computed before the slice was loaded; runs that already have
                    // fragtmp for this slice are not searched or written again.
                    if (hasFragTemp[specFileIndex]) {
                        System.out.printf("\t%03d. %s has fragtmp, skip\n", specFileIndex + 1, spectrumFiles.get(specFileIndex).file.getName());
                        continue;
                    } else {
                        results = new ArrayList<>();
                    }

                    long t2 = System.currentTimeMillis(); // for timing and reporting total search time per run
                    System.out.printf("\t%03d. %s ", specFileIndex + 1, spectrumFiles.get(specFileIndex).file.getName());

                    // The first flag is true only when calibrateMass is 0, writeMzbinAll is set
                    // and the run is not a decoy. A failed load skips the run for this slice, so
                    // no fragtmp file is written for it.
                    if (!at.load(tp, params.calibrateMass == 0 && params.writeMzbinAll && !spectrumFiles.get(specFileIndex).isDecoy, true)) {
                        System.out.println("Loading failed. Skip this run.");
                        continue;
                    }
                    float loadTime = (System.currentTimeMillis() - t2) * 0.001f;
                    // Deisotoping time held in calibratedError is taken out of the load time, and
                    // negative values are ignored. For example, 12.5 s of loading with
                    // calibratedError 3.0 prints "9.5 s | deisotoping 3.0 s".
                    System.out.printf("%.1f s", loadTime - Math.max(0, at.calibratedError));
                    if (at.calibratedError > 0) {
                        System.out.printf(" | deisotoping %.1f s", at.calibratedError);
                    }
                    System.out.println();

                    t2 = System.currentTimeMillis();
                    // Splits each thread's share into at least 4 chunks, using 64 divided by the
                    // thread count. With 8 threads that is 8 chunks and 64 tasks; with 32 threads
                    // it is max(4, 2) = 4 chunks and 128 tasks.
                    int chunks = Math.max(4, 64 / params.numThreads);
                    // One counter per task, written only by that task and read by the polling loop
                    // without locking, so the progress totals are approximate while tasks run.
                    at.scanNumbers = new int[params.numThreads * chunks];

                    for (int threadIndex = 0; threadIndex < params.numThreads * chunks; threadIndex++) {
                        // The product is computed in long so threadIndex times the scan count
                        // cannot overflow int. Adjacent tasks share a boundary, so each scan is
                        // covered exactly once; for example, 10 scans over 4 tasks give ranges
                        // 0–2, 2–5, 5–7 and 7–10.
                        final int start = (int)((long)threadIndex * at.scans.size() / (params.numThreads * chunks));
                        final int end = (int)((long)(threadIndex + 1) * at.scans.size() / (params.numThreads * chunks));
                        // The lambda needs an effectively final copy of the loop index.
                        int finalThreadIndex = threadIndex;
                        results.add(
                                tp.submit(() -> {
                                    for (int scanIndex = start; scanIndex < end; scanIndex++) {
                                        // Counted before the scan is computed, so progress
                                        // reflects scans started rather than finished.
                                        at.scanNumbers[finalThreadIndex]++;
                                        try {
                                            at.computeFragments(scanIndex, psmFactory);
                                        } catch (Exception e) {
                                            System.err.println("There was an error in analyzing spectrum.");
                                            System.err.println(e.getMessage());
                                            // An exception while computing a spectrum stops the
                                            // whole JVM with status 1 after printing its message,
                                            // rather than failing only this future.
                                            System.exit(1);
                                        }
                                    }
                                })
                        );
                    }

                    long lastTime = System.currentTimeMillis();
                    boolean first = true;

                    // Polls every 100 ms until all futures of this run are done, printing progress
                    // as it goes.
                    while (true) {
                        int finished = 0;
                        int totalScans = 0;
                        for (int i = 0; i < results.size(); i++) {
                            if (results.get(i).isDone()) {
                                // get on a done future rethrows any failure of its task as
                                // ExecutionException, which reaches the outer catch. Futures
                                // already done are checked again on every pass.
                                results.get(i).get(); // this will break if there was an exception in the thread
                                finished++;
                            }
                            // Indexing scanNumbers by i works because exactly one future was added
                            // per task, in the same order.
                            totalScans += at.scanNumbers[i];
                        }
                        // Update console every 10 seconds or when done
                        if ((System.currentTimeMillis() - lastTime) > 10000 || finished == results.size()) {
                            // t2 was reset after loading, so the rate covers search time only.
                            final double spectraPerSecond = totalScans / ((System.currentTimeMillis() - t2) * 0.001);
                            final double progress = (double) totalScans / at.scans.size();
                            if (first) {
                                System.out.printf("\t\t[progress: %d/%d (%d%%) - %d spectra/s]",
                                        totalScans,
                                        at.scans.size(),
                                        Math.round(progress * 100),
                                        Math.round(spectraPerSecond));
                                first = false;
                            } else {
                                System.out.printf("\r\t\t[progress: %d/%d (%d%%) - %d spectra/s]",
                                        totalScans,
                                        at.scans.size(),
                                        Math.round(progress * 100),
                                        Math.round(spectraPerSecond));
                            }
                            lastTime = System.currentTimeMillis();
                        }
                        // Reached once per run per slice, after every task has finished.
                        if (finished == results.size()) {
                            System.out.printf(" %.1fs", (System.currentTimeMillis() - t2) * 0.001); // elapsed time in seconds

                            // write fragtmp files for this run
                            at.writeFragTemp(pieceIndex);

                            // check for last slice of index
                            if (pieceIndex == index.pieceCount - 1) {
                                // On the last slice, dataType above 0 ends the progress line
                                // before post-processing, since no timing is printed for that
                                // case.
                                if (params.dataType > 0) {
                                    System.out.println();
                                }

                                long t3 = System.currentTimeMillis(); // for timing postprocessing
                                // Post-processing runs only after the run has been searched
                                // against the final slice, and it adds to the shared table when
                                // one exists.
                                at.processResults(tp, this.results);

                                // Post-processing time is reported only for dataType 0, with
                                // wording that depends on whether alternative proteins are
                                // remapped.
                                if (params.dataType == 0) {
                                    if (params.reportAlternativeProteins) {
                                        System.out.printf(" | remapping alternative proteins and postprocessing %.1f s\n", (System.currentTimeMillis() - t3) * 0.001);
                                    } else {
                                        System.out.printf(" | postprocessing %.1f s\n", (System.currentTimeMillis() - t3) * 0.001);
                                    }
                                }
                            } else {
                                // Slices before the last just end the progress line.
                                System.out.println();
                            }
                            break;
                        }
                        // Keeps the polling loop from spinning while tasks run.
                        Thread.sleep(100L);
                    }
                }
                // finished searching all msruns on this slice of index
                // release bins used by index slice
                index.releaseBinData();
            }

            // process the results of every run
            for (int s = 0; s < spectrumFiles.size(); s++) {
                // After every slice is done, each run is processed again with a fresh
                // ArrayTrimmer. This includes runs that were skipped or failed to load above, and
                // each is built with s as its number.
                ArrayTrimmer at = new ArrayTrimmer(spectrumFiles.get(s), params, index, s, loadFromSavedResults, filterOut, isXLsearch);
                at.processResults(tp, this.results);
            }
        } catch (Throwable thrown) {
            // sneakyThrow throws by itself, so this throw statement only ends the block.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Returns null unless the runner was built with loadFromSavedResults set.
     */
    public Table<String, Integer, ModificationSpec> getResults() {
        return results;
    }


    /** 
     * Print out parameters to stdout
     */
    public static void printParameters(SearchParams params) {
        
        // Builds the whole listing in one string and prints it once. Optional lines depend on the
        // settings: the decoy prefix is printed only when set, and labile settings only when
        // labileSearchMode is not OFF. The second enzyme is printed only when there are exactly
        // two, and the precursor mass fields show placeholder text when dataType is not 0. At
        // least one enzyme must exist, and max_variable_mods_combinations is printed one lower
        // than stored.
        StringBuilder sb = new StringBuilder();
        sb.append("Parameters:\n"
                + "num_threads = " + params.numThreads + "\n"
                + "database_name = " + params.databaseName + "\n"
                + (params.decoyPrefix == null ? "" : "decoy_prefix = " + params.decoyPrefix + "\n")
                + "precursor_mass_lower = " + (params.dataType == 0 ? params.precursorMassLower : "isolation window lower") + "\n"
                + "precursor_mass_upper = " + (params.dataType == 0 ? params.precursorMassUpper : "isolation window upper") + "\n"
                + "precursor_mass_units = " + (params.dataType == 0 ? params.precursorMassUnits : "isolation window") + "\n"
                + "data_type = " + params.dataType + "\n"
                + "precursor_true_tolerance = " + params.precursorTrueTolerance + "\n"
                + "precursor_true_units = " + params.precursorTrueUnits + "\n"
                + "fragment_mass_tolerance = " + params.fragmentMassTolerance + "\n"
                + "fragment_mass_units = " + params.fragmentMassUnits + "\n"
                + "calibrate_mass = " + params.calibrateMass + "\n"
                + "use_all_mods_in_first_search = " + (params.useAllModsInFirstSearch ? "1" : "0") + "\n"
                + "write_calibrated_mzml = " + (params.writeCalibratedMzml ? "1" : "0") + "\n"
                + "write_uncalibrated_mgf = " + (params.writeUncalibratedMgf ? "1" : "0") + "\n"
                + "write_mzbin_all = " + (params.writeMzbinAll ? "1" : "0") + "\n"
                + "isotope_error = " + params.isotopeError + "\n"
                + "mass_offsets = " + params.massOffsets + "\n"
                + (params.hasMassOffsetFile ? "mass_offset_file = " + params.massOffsetFile + "\n" : "")
                + (params.hasMassOffsetFile ? "mass_offsets_detailed = " + String.join(" / ", params.massOffsetsDetailed) + "\n" : "")
                + "labile_search_mode = " + params.labileSearchMode + "\n"
                + "restrict_deltamass_to = " + params.restrictDeltaMassTo + "\n"
                + "precursor_mass_mode = " + params.precursorMassMode + "\n"
                + "localize_delta_mass = " + (params.localizeDeltaMass ? "1" : "0") + "\n"
                + "delta_mass_exclude_ranges = " + params.deltaMassExcludeRanges + "\n"
                + "fragment_ion_series = " + params.fragmentIonSeries + "\n"
                + "ion_series_definitions = " + params.ionSeriesDefinitions + "\n"
                + (params.labileSearchMode == SearchParams.BinMode.OFF ? "" : 
                    "diagnostic_intensity_filter = " + params.diagnosticIntensityFilter + "\n")
                + (params.labileSearchMode == SearchParams.BinMode.OFF ? "" : 
                    "Y_type_masses = " + params.yTypeMasses + "\n")
                + (params.labileSearchMode == SearchParams.BinMode.OFF ? "" :
                    "diagnostic_fragments = " + params.diagnosticFragments + "\n")
                + (params.outputRemainderFragments ?
                        "remainder_fragment_masses = " + params.remainderFragmentMasses + "\n" : "")
                + "search_enzyme_name = " + params.enzymeName + "\n"
                + "search_enzyme_sense_1 = " + (params.enzymes.get(0).sense ? "C" : "N") + "\n"
                + "search_enzyme_cut_1 = " + params.enzymes.get(0).cut + "\n"
                + "search_enzyme_nocut_1 = " + params.enzymes.get(0).noCut + "\n"
                + "allowed_missed_cleavage_1 = " + params.enzymes.get(0).missedCleavages + "\n"
                + (params.enzymes.size() != 2 ? "" :
                    "search_enzyme_sense_2 = " + (params.enzymes.get(1).sense ? "C" : "N") + "\n" +
                    "search_enzyme_cut_2 = " + params.enzymes.get(1).cut + "\n" +
                    "search_enzyme_nocut_2 = " + params.enzymes.get(1).noCut + "\n" +
                    "allowed_missed_cleavage_2 = " + params.enzymes.get(1).missedCleavages + "\n") +
                "num_enzyme_termini = " + params.numEnzymeTermini + "\n"
                + "clip_nTerm_M = " + (params.clipNTermM ? "1" : "0") + "\n"
                + "allow_multiple_variable_mods_on_residue = " + (params.allowMultipleVariableModsOnResidue ? "1" : "0") + "\n"
                + "max_variable_mods_per_peptide = " + params.maxVariableModsPerPeptide + "\n"
                + "max_variable_mods_combinations = " + (params.maxVariableModsCombinations-1) + "\n"
                + "output_format = " + params.outputFormat + "\n"
                + "output_report_topN = " + params.outputReportTopN + "\n"
                + "output_max_expect = " + params.outputMaxExpect + "\n"
                + "report_alternative_proteins = " + (params.reportAlternativeProteins ? "1" : "0") + "\n"
                + "override_charge = " + (params.overrideCharge ? "1" : "0") + "\n"
                + "precursor_charge_low = " + params.precursorChargeLow + "\n"
                + "precursor_charge_high = " + params.precursorChargeHigh + "\n"
                + "digest_min_length = " + params.digestMinLength + "\n"
                + "digest_max_length = " + params.digestMaxLength + "\n"
                + "digest_mass_range_low = " + params.digestMassRangeLow + "\n"
                + "digest_mass_range_high = " + params.digestMassRangeHigh + "\n"
                + "max_fragment_charge = " + params.maxFragmentCharge + "\n"
                + "deisotope = " + params.deisotope + "\n"
                + "deneutralloss = " + (params.deneutralloss ? "1" : "0") + "\n"
                + "track_zero_topN = " + params.trackZeroTopN + "\n"
                + "zero_bin_accept_expect = " + params.zeroBinAcceptExpect + "\n"
                + "zero_bin_mult_expect = " + params.zeroBinMultExpect + "\n"
                + "minimum_peaks = " + params.minimumPeaks + "\n"
                + "use_topN_peaks = " + params.useTopNPeaks + "\n"
                + "minIonsScoring = " + params.minFragmentsModelling + "\n"
                + "min_matched_fragments = " + params.minMatchedFragments + "\n"
                + "minimum_ratio = " + params.minimumRatio + "\n"
                + "intensity_transform = " + params.intensityTransform + "\n"
                + "activation_types = " + params.activationTypes + "\n"
                + "analyzer_types = " + params.analyzerTypes + "\n"
                + "group_variable = " + params.groupVariable + "\n"
                + "require_precursor = " + (params.requirePrecursor ? "1" : "0") + "\n"
                + "reuse_dia_fragment_peaks = " + (params.reuseDiaFragmentPeaks ? "1" : "0") + "\n"
                + "remove_precursor_peak = " + params.removePrecursorPeak + "\n"
                + "remove_precursor_range = " + (params.dataType == 0 ? params.removePrecursorRange : "isolation window") + "\n"
                + "clear_mz_range_low = " + params.clearMzRangeLow + "\n"
                + "clear_mz_range_high = " + params.clearMzRangeHigh + "\n"
                + "excluded_scan_list_file = " + params.excludedScanListFile + "\n"
                + "mass_diff_to_variable_mod = " + params.massDiffToVariableMod + "\n"
                + "min_sequence_matches = " + params.minSequenceMatches + "\n"
                + "check_spectral_files = "+(params.checkSpectralFiles?"1":"0")+"\n");

        // add in variable mods
        for (Map.Entry<String, String> entry : params.variableMods.entrySet()) {
            // Only entries whose keys start with variable_mod_ are listed; other keys in the map
            // are skipped.
            if (entry.getKey().startsWith("variable_mod_")) {
                sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
            }
        }
        // add additional mod info, residue specific mass edits
        for (Map.Entry<String, String> entry : params.addMods.entrySet()) {
            sb.append(entry.getKey()).append(" = ");
            // Keys for residues O and U get a trailing note naming the residue and its mass, and
            // all other keys print just the value.
            if (entry.getKey().startsWith("add_O")) {
                sb.append(entry.getValue()).append("  # O = pyrrolysine (237.14773 Da)");
            } else if (entry.getKey().startsWith("add_U")) {
                sb.append(entry.getValue()).append("  # U = selenocysteine (150.95363 Da)");
            } else {
                sb.append(entry.getValue());
            }
            sb.append("\n");
        }
        System.out.print(sb);
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original Throwable is thrown
        // as is, without wrapping.
        throw (T) thrown;
    }

    /**
     * Describes one spectrum run. Its identity and ordering both come from the file's absolute
     * path, while the flags and the mass-difference set stay mutable.
     */
    public static class SpectrumFile implements Comparable {
        public final File file;
        public final String name;
        public int index;
        public boolean searched = false;
        public boolean done = false;
        public boolean isMzml;
        public boolean isDecoy;
        public Double expectValue = null;
        /**
         * A TreeSet keeps the rounded mass differences sorted and drops duplicates.
         */
        public Set<Integer> massDiffs = new TreeSet<>();

        public SpectrumFile(File file, String name, int index, boolean isMzml, boolean isDecoy) {
            this.file = file;
            this.name = name;
            this.index = index;
            this.isMzml = isMzml;
            this.isDecoy = isDecoy;
        }

        public SpectrumFile(File file, String name, int index, boolean isMzml, boolean isDecoy, Double expectValue) {
            this.file = file;
            this.name = name;
            this.index = index;
            this.isMzml = isMzml;
            this.isDecoy = isDecoy;
            this.expectValue = expectValue;
        }

        public void addMassDiff(float precursorMass, float psmMass) {
            // Stores the difference in tenths, rounded. For example, a PSM mass of 1000.57 against
            // a precursor of 1000.00 gives 5.7, stored as 6, and a second value that rounds to 6
            // is not added again.
            massDiffs.add(Math.round((psmMass - precursorMass) * 10.0f));
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SpectrumFile) {
                SpectrumFile spectrumFile = (SpectrumFile) obj;
                // Two objects for the same absolute path are equal, even if their names or other
                // fields differ.
                return this.file.getAbsolutePath().contentEquals(spectrumFile.file.getAbsolutePath());
            }
            return false;
        }

        public int compareToFile(SpectrumFile other) {
            return this.file.getAbsolutePath().compareTo(other.file.getAbsolutePath());
        }

        @Override
        public int compareTo(Object other) {
            // Passing anything other than a SpectrumFile throws ClassCastException.
            return compareToFile((SpectrumFile)other);
        }
    }

    /**
     * Describes a modification and, when built as a PSM, its matched values and mass window.
     * Equality and hashing use only the label-and-charge key, and ordering uses mass, then fixed
     * before variable, then the tolerance size.
     */
    public static class ModificationSpec implements Comparable {
        public final int charge;
        public final byte ionType;
        public final float mass;
        public final Boolean isFixed;
        public final int key;
        /**
         * Filled only when the constructor is called with isPsm set, as are the other nullable
         * fields below; otherwise their getters return null.
         */
        private String label = null;
        private float[] values = null;
        private Float mHigh = null;
        private Float mLow = null;
        private Float tolUpper = null;
        private Float tolLower = null;
        private Float score = null;
        /**
         * Starts at 0 and changes only through setOffset.
         */
        private float offset = 0f;

        public ModificationSpec(String label, int charge, byte ionType, float mass,
                                String psmLabel, float[] psmValues,
                                float mHigh, float mLow,
                                float tolUpper, float tolLower,
                                Boolean isFixed, boolean isPsm) {
            this.charge = charge;
            this.ionType = ionType;
            this.mass = mass;
            this.isFixed = isFixed;

            if (isPsm) {
                this.label = psmLabel;
                this.values = psmValues;
                this.mHigh = mHigh;
                this.mLow = mLow;
                this.tolUpper = tolUpper;
                this.tolLower = tolLower;
            }

            // Here label is the constructor parameter, not the field, so the key is built from it
            // even when the field holds psmLabel. For example, label "X" with charge 2 hashes the
            // string "X-2".
            this.key = (label + '-' + charge).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ModificationSpec) {
                // Equality compares only the key hashes, so two specs whose label and charge
                // strings hash alike are equal.
                return ((ModificationSpec)obj).key == this.key;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return key;
        }

        /**
         * Orders by mass ascending. Ties on mass put fixed specs before variable ones when isFixed
         * is set, and remaining ties go by the absolute value of tolLower. For example, two specs
         * of mass 15.99, one fixed and one variable, give -1 for the fixed one.
         */
        public int compareRank(ModificationSpec m2) {
            if (this.mass < m2.mass) {
                return -1;
            }
            if (this.mass > m2.mass) {
                return 1;
            }
            if (this.isFixed != null) {
                if (this.isFixed && !m2.isFixed) {
                    return -1;
                }
                if (!this.isFixed && m2.isFixed) {
                    return 1;
                }
                if (this.tolLower != null) {

                    // Compares the sizes of the lower tolerances, so -0.02 ranks before 0.05.
                    return Float.compare(Math.abs(this.tolLower), Math.abs(m2.tolLower));
                }
                return 0;
            }
            if (this.tolLower != null) {
                return Float.compare(Math.abs(this.tolLower), Math.abs(m2.tolLower));
            }
            return 0;
        }

        public Float getScore() {
            return score;
        }

        public Float getTolUpper() {
            return tolUpper;
        }

        public Float getTolLower() {
            return tolLower;
        }

        public String getLabel() {
            return label;
        }

        public float[] getValues() {
            return values;
        }

        public Float getMassHigh() {
            return mHigh;
        }

        public Float getMassLow() {
            return mLow;
        }

        public void setScore(Float score) {
            this.score = score;
        }

        public void setOffset(float offset) {
            this.offset = offset;
        }

        public float getOffsetValue() {
            return offset;
        }

        @Override
        public int compareTo(Object other) {
            // Casts the argument, so a non-ModificationSpec throws ClassCastException.
            return compareRank((ModificationSpec)other);
        }
    }

}
