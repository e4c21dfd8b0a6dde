/*
 * Holds every setting of a search, read from a "key = value" parameter file, plus the tables
 * derived from them. load() parses the text and stores each value, or its default, in a public
 * field. It also keeps the raw text and its String.hashCode in configText and configHash;
 * calibrateMass edits the text and then recomputes the hash. The fields below the "derived" mark
 * stay null or zero until SearchSetup.initialize fills them. getFragmentOffsets and
 * isWithinMassTolerance read ionSpecs and isotopeSteps, so they must be called only after
 * initialize. The static helpers convert between Da and ppm at the fixed m/z REFERENCE_MZ.
 */
package edu.umich.andykong.msfragger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The search settings. load() reads the parameter file; SearchSetup.initialize derives the tables
 * the index build and the scoring read (the fields below the "derived" mark).
 */
public class SearchParams {

    /**
     * Parsed from labile_search_mode after upper-casing, so "off", "nglycan" and "labile" are
     * accepted in any case; any other value throws IllegalArgumentException. Any value other than
     * OFF turns on storeSiteFlags and lets Y ions become precursor ion types.
     */
    public enum BinMode { OFF, NGLYCAN, LABILE }

    /** ISOLATED takes the isolation target m/z first, SELECTED the monoisotopic one. */
    public enum PrecursorMode { ISOLATED, SELECTED }

    /** The ordinal is the activation byte stored in mzBIN files. */
    public enum ActivationType { UNKNOWN, CID, HCD, ECD, ETD }

    /**
     * One cleavage rule. load always builds rule 1, with defaults cut "KR", noCut "P", sense C and
     * 2 missed cleavages; rule 2 is added only when search_enzyme_cut_2 is present and not empty.
     */
    public static class EnzymeRule {
        /**
         * Any sense value other than "C" (compared ignoring case), such as "N", gives false.
         */
        public boolean sense;  // true ("C"): cuts after the cut residues
        public String cut;
        public String noCut;
        public int missedCleavages;

        EnzymeRule(boolean sense, String cut, String noCut, int missedCleavages) {
            this.sense = sense;
            this.cut = cut;
            this.noCut = noCut;
            this.missedCleavages = missedCleavages;
        }
    }

    /** One mass-offset group of the mass offset file (the grouped search). */
    public static class VariantGroup {
        /**
         * Set by initialize to the mass on the matching line of the mass offset file.
         */
        public float groupMass;
        public float[] ionMzs = new float[0];
        public Set<Byte> requiredCodes = new HashSet<>();
        public Set<Byte> excludedCodes = new HashSet<>();
        /**
         * Filled by initialize by joining the residue letters of that line, e.g. "79.966 STY"
         * gives "STY".
         */
        String residues;  // empty: any residue

        /** The positions whose residue may carry the group's mass, or null when any may. */
        public boolean[] getMask(String peptide) {
            // Returns null rather than an all-true mask, so callers must read null as "every
            // position may carry the mass".
            if (residues.isEmpty()) {
                return null;
            }
            boolean[] mask = new boolean[peptide.length()];
            for (int i = 0; i < mask.length; i++) {
                // Only the peptide character is upper-cased before the lookup. Example: residues
                // "STY" and peptide "ASTK" give [false, true, true, false].
                mask[i] = residues.indexOf(Character.toUpperCase(peptide.charAt(i))) >= 0;
            }
            return mask;
        }
    }

    // one-argument conversions take this m/z, the reference FragmentIndexer uses for bin widths
    static final double REFERENCE_MZ = 800;

    // settings read from the parameter file
    public int numThreads;
    /**
     * Null when database_name is absent, because kv.get is used with no default.
     */
    public String databaseName;
    /**
     * Null when absent; calibrateMass then skips the q-value filter.
     */
    public String decoyPrefix;
    public double precursorMassLower;
    public double precursorMassUpper;
    public int precursorMassUnits;
    public PrecursorMode precursorMassMode;
    public int dataType;
    /**
     * Units code 1 means this tolerance is in ppm; any other code means Da, as
     * isWithinMassTolerance and calibrateMass convert it.
     */
    public double precursorTrueTolerance;
    public int precursorTrueUnits;
    public double fragmentMassTolerance;
    public int fragmentMassUnits;
    /**
     * Above 0, MSFragger.run runs the calibration pass before the main search.
     */
    public int calibrateMass;
    public boolean useAllModsInFirstSearch;
    public boolean writeCalibratedMzml;
    public boolean writeUncalibratedMgf;
    public boolean writeMzbinAll;
    /**
     * A list separated by '/', ',' or blanks. initialize multiplies each entry by the isotope
     * spacing to build isotopeSteps.
     */
    public String isotopeError;
    /**
     * Ignored when a mass offset file is given; the file's masses become the base offsets instead.
     */
    public String massOffsets;
    public String massOffsetFile;
    public boolean hasMassOffsetFile;
    public BinMode labileSearchMode;
    public String restrictDeltaMassTo;
    public boolean localizeDeltaMass;
    public String deltaMassExcludeRanges;
    public String fragmentIonSeries;
    public String ionSeriesDefinitions;
    public double diagnosticIntensityFilter;
    public String yTypeMasses;
    public String diagnosticFragments;
    public String remainderFragmentMasses;
    public String enzymeName;
    public List<EnzymeRule> enzymes = new ArrayList<>();
    public int numEnzymeTermini;
    public boolean clipNTermM;
    public boolean allowMultipleVariableModsOnResidue;
    public int maxVariableModsPerPeptide;
    public int maxVariableModsCombinations;  // the configured value plus one
    public String outputFormat;
    public int outputReportTopN;
    public double outputMaxExpect;
    public boolean reportAlternativeProteins;
    public boolean overrideCharge;
    public byte precursorChargeLow;
    public byte precursorChargeHigh;
    public int digestMinLength;
    public int digestMaxLength;
    public double digestMassRangeLow;
    public double digestMassRangeHigh;
    public int maxFragmentCharge;
    public int deisotope;
    public boolean deneutralloss;
    public int trackZeroTopN;
    public double zeroBinAcceptExpect;
    public double zeroBinMultExpect;
    public int minimumPeaks;
    public int useTopNPeaks;
    public int minFragmentsModelling;
    public int minMatchedFragments;
    public double minimumRatio;
    public int intensityTransform;
    public String activationTypes;
    public String analyzerTypes;
    public int groupVariable;
    public boolean requirePrecursor;
    public boolean reuseDiaFragmentPeaks;
    public int removePrecursorPeak;
    public String removePrecursorRange;
    public double clearMzRangeLow;
    public double clearMzRangeHigh;
    public String excludedScanListFile;
    public int massDiffToVariableMod;
    public int minSequenceMatches;
    public boolean checkSpectralFiles;
    public String outputDir;  // null: next to the input
    /**
     * LinkedHashMap keeps the order of the file, so index i of varModMasses, varModSites,
     * maxModsPerType and modSiteMasks follows the i-th variable_mod_ key as it appears in the
     * file.
     */
    public Map<String, String> variableMods = new LinkedHashMap<>();
    public Map<String, String> addMods = new LinkedHashMap<>();
    /**
     * The whole file decoded as US-ASCII. Anyone who changes it must also recompute configHash.
     */
    public String configText;
    public int configHash;

    // no parameter key sets these; they keep the values given here
    public String tempDir = "";  // "": the input's folder
    public int instrumentType;
    public float massOffset;
    public float nTermMass = 1.007825f;  // H on the N-terminus of the stored peptide mass
    public float cTermMass = 17.002739f;  // OH on the C-terminus
    public int minForwardIonIndex;
    public int minReverseIonIndex;
    public int minFragmentsAfterShift;
    public int scoringMode;
    public boolean preferOuter;
    public boolean partitionPeaks;
    public boolean singleDecoy;
    public double glycanMassWindow;
    public boolean filterArtifacts;
    public byte[][] artifactResidues = new byte[0][];
    public float[] artifactMasses = new float[0];

    // written by other classes
    public double binWidth;
    public double availableMemoryMb;
    public double scoreCap;

    // derived (SearchSetup.initialize)
    public float[] residueMasses;  // by letter - 'A', 'A'..'[', without fixed mods
    public float[] aminoAcidDiffs;  // fixed mod of each residue by character code
    public float nTermDiff;
    public float cTermDiff;
    public float proteinNTermDiff;
    public float proteinCTermDiff;
    public float[] varModMasses;
    public int[] varModSites;  // 1 protein N-term, 2 protein C-term, 4 peptide N-term, 8 peptide C-term
    /**
     * The third field of a variable_mod_ value, or 1 when that field is absent.
     */
    public int[] maxModsPerType;
    public List<byte[]> modSiteMasks;
    /**
     * Keyed by the site string, so two modifications with the same sites leave only the later
     * mass.
     */
    public TreeMap<String, Float> modMasses;
    public float[] baseOffsets;
    public float[] isotopeSteps;
    public float[] offsets;  // every base offset plus every isotope step
    public float[] shiftOffsets;  // the isotope step of each offsets entry
    public boolean isotopeCorrection;
    public boolean binnedMode;
    /**
     * The largest absolute isotope step; stays 0 when isotope_error is empty.
     */
    public double deltaMassThreshold;
    public List<String> massOffsetsDetailed;
    public List<VariableMod> modifications;
    /**
     * One group per data line of the mass offset file, so the array is empty when there is no
     * file.
     */
    public VariantGroup[] variantGroups;
    public boolean restrictResidues;
    public boolean[] residueMask;
    public boolean storeSiteFlags;
    public boolean outputRemainderFragments;
    public double[] diagnosticIonMasses;
    public double removePrecursorRangeLow;
    public double removePrecursorRangeHigh;
    public Set<String> excludedScans;
    public Set<ActivationType> activationFilter;
    public Set<Byte> analyzerFilter;
    public ArrayList<FragmentIndex.FragmentIon> ionSpecs;
    public ArrayList<FragmentIndex.FragmentIon> primaryIons;
    public ArrayList<FragmentIndex.FragmentIon> secondaryIons;
    public ArrayList<FragmentIndex.FragmentIon> primaryModIons;
    public ArrayList<FragmentIndex.FragmentIon> secondaryModIons;
    public ArrayList<FragmentIndex.FragmentIon> precursorIonTypes;
    public double[] precursorShifts;
    public boolean matchPrecursor;
    public FragmentIndex.FragmentIon[] ionTypes;  // by ion code

    /**
     * Reads "key = value" lines; '#' starts a comment. An absent key takes the default below.
     */
    public static SearchParams load(Path file) throws IOException {
        SearchParams p = new SearchParams();
        // Non-ASCII bytes become replacement characters, and they also feed into the hash.
        p.configText = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII);
        p.configHash = p.configText.hashCode();
        Map<String, String> kv = new LinkedHashMap<>();
        // "\R" matches "\n", "\r\n" and other line breaks, so files from any platform split the
        // same way.
        for (String line : p.configText.split("\\R")) {
            int end = line.indexOf('#');
            // Everything after the first '#' is dropped, even when it appears inside a value.
            line = end < 0 ? line : line.substring(0, end);
            int eq = line.indexOf('=');
            // A line with no '=', or with '=' as its first character, is ignored. A later line
            // with the same key overwrites the earlier one in kv.
            if (eq > 0) {
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                kv.put(key, value);
                // These keys also stay in kv. Both maps keep the file order, which initialize
                // relies on.
                if (key.startsWith("variable_mod_")) {
                    p.variableMods.put(key, value);
                } else if (key.startsWith("add_")) {
                    p.addMods.put(key, value);
                }
            }
        }
        p.numThreads = Integer.parseInt(get(kv, "num_threads", "0"));
        // Zero (the default) or any negative value means one thread per available processor.
        if (p.numThreads <= 0) {
            p.numThreads = Runtime.getRuntime().availableProcessors();
        }
        p.databaseName = kv.get("database_name");
        p.decoyPrefix = kv.get("decoy_prefix");
        p.precursorMassLower = Double.parseDouble(get(kv, "precursor_mass_lower", "-20"));
        p.precursorMassUpper = Double.parseDouble(get(kv, "precursor_mass_upper", "20"));
        p.precursorMassUnits = Integer.parseInt(get(kv, "precursor_mass_units", "1"));
        // Values other than isolated or selected, in any case, throw IllegalArgumentException.
        p.precursorMassMode = PrecursorMode.valueOf(get(kv, "precursor_mass_mode", "selected").toUpperCase());
        p.dataType = Integer.parseInt(get(kv, "data_type", "0"));
        p.precursorTrueTolerance = Double.parseDouble(get(kv, "precursor_true_tolerance", "20"));
        p.precursorTrueUnits = Integer.parseInt(get(kv, "precursor_true_units", "1"));
        p.fragmentMassTolerance = Double.parseDouble(get(kv, "fragment_mass_tolerance", "20"));
        p.fragmentMassUnits = Integer.parseInt(get(kv, "fragment_mass_units", "1"));
        p.calibrateMass = Integer.parseInt(get(kv, "calibrate_mass", "0"));
        // Flags are parsed as integers, so any nonzero number is true and text such as "true"
        // throws NumberFormatException.
        p.useAllModsInFirstSearch = flag(kv, "use_all_mods_in_first_search", "0");
        p.writeCalibratedMzml = flag(kv, "write_calibrated_mzml", "0");
        p.writeUncalibratedMgf = flag(kv, "write_uncalibrated_mgf", "0");
        p.writeMzbinAll = flag(kv, "write_mzbin_all", "0");
        p.isotopeError = get(kv, "isotope_error", "0/1/2");
        p.massOffsets = get(kv, "mass_offsets", "0");
        p.massOffsetFile = get(kv, "mass_offset_file", "");
        p.hasMassOffsetFile = !p.massOffsetFile.isEmpty();
        p.labileSearchMode = BinMode.valueOf(get(kv, "labile_search_mode", "off").toUpperCase());
        p.restrictDeltaMassTo = get(kv, "restrict_deltamass_to", "all");
        p.localizeDeltaMass = flag(kv, "localize_delta_mass", "0");
        p.deltaMassExcludeRanges = get(kv, "delta_mass_exclude_ranges", "(-1.5,3.5)");
        p.fragmentIonSeries = get(kv, "fragment_ion_series", "b,y");
        p.ionSeriesDefinitions = get(kv, "ion_series_definitions", "");
        p.diagnosticIntensityFilter = Double.parseDouble(get(kv, "diagnostic_intensity_filter", "0"));
        p.yTypeMasses = get(kv, "Y_type_masses", "");
        p.diagnosticFragments = get(kv, "diagnostic_fragments", "");
        p.remainderFragmentMasses = get(kv, "remainder_fragment_masses", "");
        p.enzymeName = get(kv, "search_enzyme_name", "Trypsin");
        // Rule 1 always exists; rule 2 needs its own cut residues. Each rule reads its own
        // _sense_, _nocut_ and allowed_missed_cleavage_ keys.
        for (int i = 1; i <= 2; i++) {
            String cut = get(kv, "search_enzyme_cut_" + i, i == 1 ? "KR" : "");
            if (i == 1 || !cut.isEmpty()) {
                p.enzymes.add(new EnzymeRule(get(kv, "search_enzyme_sense_" + i, "C").equalsIgnoreCase("C"), cut,
                    get(kv, "search_enzyme_nocut_" + i, i == 1 ? "P" : ""),
                    Integer.parseInt(get(kv, "allowed_missed_cleavage_" + i, "2"))));
            }
        }
        p.numEnzymeTermini = Integer.parseInt(get(kv, "num_enzyme_termini", "2"));
        p.clipNTermM = flag(kv, "clip_nTerm_M", "1");
        p.allowMultipleVariableModsOnResidue = flag(kv, "allow_multiple_variable_mods_on_residue", "0");
        p.maxVariableModsPerPeptide = Integer.parseInt(get(kv, "max_variable_mods_per_peptide", "3"));
        p.maxVariableModsCombinations = Integer.parseInt(get(kv, "max_variable_mods_combinations", "5000")) + 1;
        p.outputFormat = get(kv, "output_format", "pepxml").toLowerCase();
        p.outputReportTopN = Integer.parseInt(get(kv, "output_report_topN", "1"));
        p.outputMaxExpect = Double.parseDouble(get(kv, "output_max_expect", "50"));
        p.reportAlternativeProteins = flag(kv, "report_alternative_proteins", "0");
        p.overrideCharge = flag(kv, "override_charge", "0");
        // Example: "precursor_charge = 2 3" gives ["2","3"]. With only "precursor_charge_low = 2",
        // the result is "2 4" split into ["2","4"]. Byte.parseByte rejects charges above 127.
        String[] range = pair(kv, "precursor_charge", "1", "4");
        p.precursorChargeLow = Byte.parseByte(range[0]);
        p.precursorChargeHigh = Byte.parseByte(range[1]);
        p.digestMinLength = Integer.parseInt(get(kv, "digest_min_length", "7"));
        p.digestMaxLength = Integer.parseInt(get(kv, "digest_max_length", "50"));
        range = pair(kv, "digest_mass_range", "500", "5000");
        p.digestMassRangeLow = Double.parseDouble(range[0]);
        p.digestMassRangeHigh = Double.parseDouble(range[1]);
        p.maxFragmentCharge = Integer.parseInt(get(kv, "max_fragment_charge", "2"));
        p.deisotope = Integer.parseInt(get(kv, "deisotope", "1"));
        p.deneutralloss = flag(kv, "deneutralloss", "0");
        p.trackZeroTopN = Integer.parseInt(get(kv, "track_zero_topN", "0"));
        p.zeroBinAcceptExpect = Double.parseDouble(get(kv, "zero_bin_accept_expect", "0"));
        p.zeroBinMultExpect = Double.parseDouble(get(kv, "zero_bin_mult_expect", "1"));
        p.minimumPeaks = Integer.parseInt(get(kv, "minimum_peaks", "15"));
        p.useTopNPeaks = Integer.parseInt(get(kv, "use_topN_peaks", "150"));
        // min_fragments_modelling falls back to minIonsScoring, and then to 2.
        p.minFragmentsModelling = Integer.parseInt(get(kv, "min_fragments_modelling", get(kv, "minIonsScoring", "2")));
        p.minMatchedFragments = Integer.parseInt(get(kv, "min_matched_fragments", "4"));
        p.minimumRatio = Double.parseDouble(get(kv, "minimum_ratio", "0.01"));
        p.intensityTransform = Integer.parseInt(get(kv, "intensity_transform", "0"));
        p.activationTypes = get(kv, "activation_types", "all");
        p.analyzerTypes = get(kv, "analyzer_types", "all");
        p.groupVariable = Integer.parseInt(get(kv, "group_variable", "0"));
        p.requirePrecursor = flag(kv, "require_precursor", "1");
        p.reuseDiaFragmentPeaks = flag(kv, "reuse_dia_fragment_peaks", "0");
        p.removePrecursorPeak = Integer.parseInt(get(kv, "remove_precursor_peak", "1"));
        p.removePrecursorRange = get(kv, "remove_precursor_range", "-1.5,1.5");
        range = pair(kv, "clear_mz_range", "0", "0");
        p.clearMzRangeLow = Double.parseDouble(range[0]);
        p.clearMzRangeHigh = Double.parseDouble(range[1]);
        p.excludedScanListFile = get(kv, "excluded_scan_list_file", "");
        p.massDiffToVariableMod = Integer.parseInt(get(kv, "mass_diff_to_variable_mod", "0"));
        p.minSequenceMatches = Integer.parseInt(get(kv, "min_sequence_matches", "2"));
        p.checkSpectralFiles = flag(kv, "check_spectral_files", "1");
        p.outputDir = kv.get("output_directory");
        return p;
    }

    /**
     * A key that is present with an empty value returns "" rather than the default. For example,
     * "isotope_error =" gives no isotope steps at all.
     */
    private static String get(Map<String, String> kv, String key, String defaultValue) {
        return kv.getOrDefault(key, defaultValue);
    }

    /**
     * Reads the value as an integer; any nonzero value is true.
     */
    private static boolean flag(Map<String, String> kv, String key, String defaultValue) {
        return Integer.parseInt(get(kv, key, defaultValue)) != 0;
    }

    /** "key = low high", or the printed form "key_low = low" and "key_high = high". */
    private static String[] pair(Map<String, String> kv, String key, String low, String high) {
        // The combined key wins over the _low/_high pair. Splitting on blanks or commas accepts "1
        // 4", "1,4" and "1, 4" alike.
        return get(kv, key, get(kv, key + "_low", low) + " " + get(kv, key + "_high", high)).split("[\\s,]+");
    }

    public static double daToPpm(double da) {
        // Example: 0.01 Da becomes 0.01 / 800 * 1e6 = 12.5 ppm.
        return da / REFERENCE_MZ * 1e6;
    }

    public static double ppmToDa(double ppm) {
        // Example: 20 ppm becomes 20 * 800 * 1e-6 = 0.016 Da.
        return ppm * REFERENCE_MZ * 1e-6;
    }

    public static float roundToPlaces(double value, int places) {
        // Example: 1.23456 with 2 places becomes 123.456, Math.round gives 123, and 123 / 100
        // gives 1.23 as a float.
        double scale = Math.pow(10, places);
        return (float) (Math.round(value * scale) / scale);
    }

    /** MS1 scans and an empty filter always pass. */
    public static boolean isActivationAllowed(Set<ActivationType> filter, ActivationType type, int msLevel) {
        return msLevel == 1 || filter.isEmpty() || filter.contains(type);
    }

    /** Analyzer codes: 0 other, 1 FTMS, 2 ITMS. MS1 scans and an empty filter always pass. */
    public static boolean isAnalyzerAllowed(Set<Byte> filter, int analyzerType, int msLevel) {
        // The code is cast to byte to match the Byte entries that initialize puts in the filter.
        return msLevel == 1 || filter.isEmpty() || filter.contains((byte) analyzerType);
    }

    /** The mass offsets of the N-terminal (true) or C-terminal (false) ion types. */
    public double[] getFragmentOffsets(boolean nTerminal) {
        // Immonium ions are left out; the result keeps the order of fragment_ion_series.
        return ionSpecs.stream().filter(f -> f.isNTerminal == nTerminal && !f.isImmonium)
            .mapToDouble(f -> f.massOffset).toArray();
    }

    /** True when the mass difference is an isotope step within the precursor true tolerance. */
    public boolean isWithinMassTolerance(double deltaMass) {
        // A ppm tolerance is converted at REFERENCE_MZ, not at the precursor's own mass. Example:
        // 20 ppm gives 0.016 Da. With steps 0, 1.0033548 and 2.0067096, a delta of 1.01 is 0.0066
        // from the second step, so the method returns true.
        double tolerance = precursorTrueUnits == 1 ? ppmToDa(precursorTrueTolerance) : precursorTrueTolerance;
        for (float step : isotopeSteps) {
            if (Math.abs(deltaMass - step) <= tolerance) {
                return true;
            }
        }
        return false;
    }
}
