/*
 * Turns the loaded SearchParams into the lookup tables the index build and the scoring read,
 * filling every field below the "derived" mark. In order, it builds residue masses,
 * fixed-modification diffs, variable-modification masks, mass offsets crossed with isotope steps,
 * residue restrictions, spectrum filters and ion types. Residue codes follow one scheme
 * throughout: a letter's code, the code 32 below it and the code 32 above it are set together.
 * Reading the mass offset file or the excluded scan list can fail; that IOException is rethrown
 * unchecked.
 */
package edu.umich.andykong.msfragger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import edu.umich.andykong.msfragger.FragmentIndex.FragmentIon;
import edu.umich.andykong.msfragger.SearchParams.ActivationType;
import edu.umich.andykong.msfragger.SearchParams.BinMode;
import edu.umich.andykong.msfragger.SearchParams.VariantGroup;

/**
 * Derives from the loaded settings what the index build and the scoring read.
 */
public class SearchSetup {

    static final float ISOTOPE_SPACING = 1.0033548f;

    public static void initialize(SearchParams p) {
        try {
            // residue masses; '[' (slot 26) separates the proteins and only needs a nonzero mass, so
            // that PeptideIndex keeps it
            p.residueMasses = new float[27];
            // B, J, X and Z keep mass 0 here.
            for (int i = 0; i < AminoAcids.residueMasses.length; i++) {
                p.residueMasses[i] = (float) AminoAcids.residueMasses[i];
            }
            p.residueMasses[26] = 1;

            // fixed modifications: add_<letter>_..., add_Nterm_peptide, add_Cterm_peptide,
            // add_Nterm_protein, add_Cterm_protein; a residue's diff also goes to its case-shifted
            // protein-terminal codes (-32, +32)
            p.aminoAcidDiffs = new float[256];
            for (Map.Entry<String, String> e : p.addMods.entrySet()) {
                // Drops the "add_" prefix, leaving a site such as "C_cysteine" or "Nterm_peptide".
                String site = e.getKey().substring(4);
                float diff = Float.parseFloat(e.getValue());
                if (site.startsWith("Nterm_peptide")) {
                    p.nTermDiff = diff;
                } else if (site.startsWith("Cterm_peptide")) {
                    p.cTermDiff = diff;
                } else if (site.startsWith("Nterm_protein")) {
                    p.proteinNTermDiff = diff;
                } else if (site.startsWith("Cterm_protein")) {
                    p.proteinCTermDiff = diff;
                } else {
                    char c = site.charAt(0);
                    // Only the first character of the site counts. Example: "add_C_cysteine =
                    // 57.02" sets the diff at codes 35, 67 ('C') and 99 ('c').
                    p.aminoAcidDiffs[c - 32] = p.aminoAcidDiffs[c] = p.aminoAcidDiffs[c + 32] = diff;
                }
            }

            // variable modifications "mass sites maxCount": a site is a letter (anywhere), or n/c
            // (peptide N/C-term) or [/] (protein N/C-term) followed by a letter or ^ (any residue).
            // The site mask of residue code x holds x at x (anywhere), x-32 (protein N-term), x+32
            // (protein C-term), x+96 (peptide N-term) and x+160 (peptide C-term); '^' fills a
            // terminal slot of every letter.
            int count = p.variableMods.size();
            p.varModMasses = new float[count];
            p.varModSites = new int[count];
            p.maxModsPerType = new int[count];
            p.modSiteMasks = new ArrayList<>();
            p.modMasses = new TreeMap<>();
            int i = 0;
            for (String value : p.variableMods.values()) {
                // A value needs at least a mass and a site string. Example: "15.9949 M 3" gives
                // mass 15.9949, sites "M" and at most 3 per peptide.
                String[] parts = value.split("\\s+");
                p.varModMasses[i] = Float.parseFloat(parts[0]);
                p.maxModsPerType[i] = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
                p.modMasses.put(parts[1], p.varModMasses[i]);
                byte[] mask = new byte[256];
                String sites = parts[1];
                for (int k = 0; k < sites.length(); k++) {
                    // Because 'n' and 'c' mark termini, a lowercase n or c is never read as a
                    // residue. A terminus character at the end of the string makes charAt(++k)
                    // throw.
                    int terminus = "[]nc".indexOf(sites.charAt(k));
                    if (terminus < 0) {
                        mask[sites.charAt(k)] = (byte) sites.charAt(k);
                        continue;
                    }
                    // Example: "nQ" has terminus index 2, offset 96, so mask[177] = 'Q'. "[^" sets
                    // bit 1 of varModSites and puts '^' at code c - 32 for every capital letter c.
                    int offset = new int[]{-32, 32, 96, 160}[terminus];
                    char residue = sites.charAt(++k);
                    if (residue == '^') {
                        p.varModSites[i] |= new int[]{1, 2, 4, 8}[terminus];
                        for (char c = 'A'; c <= 'Z'; c++) {
                            mask[c + offset] = '^';
                        }
                    } else {
                        mask[residue + offset] = (byte) residue;
                    }
                }
                p.modSiteMasks.add(mask);
                i++;
            }

            // mass offsets (from mass_offsets, or one per line of the mass offset file: the mass,
            // then the residues that may carry it) combined with the isotope errors
            p.massOffsetsDetailed = new ArrayList<>();
            p.modifications = new ArrayList<>();
            if (p.hasMassOffsetFile) {
                for (String line : Files.readAllLines(Paths.get(p.massOffsetFile))) {
                    String[] parts = line.trim().split("\\s+");
                    // Blank lines and lines starting with '#' are skipped.
                    if (!parts[0].isEmpty() && !parts[0].startsWith("#")) {
                        p.massOffsetsDetailed.add(line.trim());
                        // split("") yields one string per character, so "STY" gives S, T and Y.
                        String[] residues = parts.length > 1 ? parts[1].split("") : new String[0];
                        p.modifications.add(new VariableMod(Float.parseFloat(parts[0]), residues));
                    }
                }
                p.baseOffsets = new float[p.modifications.size()];
                for (int k = 0; k < p.baseOffsets.length; k++) {
                    p.baseOffsets[k] = p.modifications.get(k).massDelta;
                }
            } else {
                p.baseOffsets = floats(p.massOffsets);
            }
            // Empty when no mass offset file is given, because modifications is empty then.
            p.variantGroups = new VariantGroup[p.modifications.size()];
            for (int k = 0; k < p.variantGroups.length; k++) {
                p.variantGroups[k] = new VariantGroup();
                p.variantGroups[k].groupMass = p.modifications.get(k).massDelta;
                p.variantGroups[k].residues = String.join("", p.modifications.get(k).residues);
            }
            float[] isotopeErrors = floats(p.isotopeError);
            p.isotopeSteps = new float[isotopeErrors.length];
            for (int k = 0; k < isotopeErrors.length; k++) {
                p.isotopeSteps[k] = isotopeErrors[k] * ISOTOPE_SPACING;
                // Example: isotope_error "0/1/2" gives steps 0, 1.0033548 and 2.0067096, and a
                // threshold of 2.0067096.
                p.deltaMassThreshold = Math.max(p.deltaMassThreshold, Math.abs(p.isotopeSteps[k]));
            }
            int steps = p.isotopeSteps.length;
            p.offsets = new float[p.baseOffsets.length * steps];
            p.shiftOffsets = new float[p.offsets.length];
            // Offsets are grouped by base offset, then by isotope step. Example: bases [0, 79.966]
            // and steps [0, 1.0034] give offsets [0, 1.0034, 79.966, 80.969] and shiftOffsets [0,
            // 1.0034, 0, 1.0034].
            for (int k = 0; k < p.offsets.length; k++) {
                p.shiftOffsets[k] = p.isotopeSteps[k % steps];
                p.offsets[k] = p.baseOffsets[k / steps] + p.shiftOffsets[k];
            }
            // several offsets: each hit is assigned to its nearest offset; one offset and a window
            // wider than 1 Da: an open search, whose delta masses are binned
            p.isotopeCorrection = p.baseOffsets.length > 1;
            p.binnedMode = !p.isotopeCorrection && p.precursorMassUnits == 0
                && p.precursorMassUpper - p.precursorMassLower > 1;

            // residues a delta mass may sit on
            p.restrictResidues = !p.restrictDeltaMassTo.equalsIgnoreCase("all");
            p.residueMask = new boolean[256];
            if (p.restrictResidues) {
                for (char c : p.restrictDeltaMassTo.toUpperCase().toCharArray()) {
                    // Uses the same case-shifted codes as the fixed mods. Example: "STY" marks S,
                    // T and Y, plus the codes 32 below and 32 above each.
                    p.residueMask[c - 32] = p.residueMask[c] = p.residueMask[c + 32] = true;
                }
            }
            p.storeSiteFlags = p.labileSearchMode != BinMode.OFF || p.restrictResidues;

            // spectrum filters
            p.diagnosticIonMasses = doubles(p.diagnosticFragments);
            // The text must hold at least two numbers, or range[1] throws.
            double[] range = doubles(p.removePrecursorRange);
            p.removePrecursorRangeLow = range[0];
            p.removePrecursorRangeHigh = range[1];
            p.excludedScans = new HashSet<>();
            if (!p.excludedScanListFile.isEmpty()) {
                for (String line : Files.readAllLines(Paths.get(p.excludedScanListFile))) {
                    if (!line.trim().isEmpty()) {
                        p.excludedScans.add(line.trim());
                    }
                }
            }
            p.activationFilter = new HashSet<>();
            if (!p.activationTypes.equalsIgnoreCase("all")) {
                for (String s : p.activationTypes.split("[,\\s]+")) {
                    // Names must match an ActivationType constant, ignoring case, or valueOf
                    // throws.
                    p.activationFilter.add(ActivationType.valueOf(s.toUpperCase()));
                }
            }
            p.analyzerFilter = new HashSet<>();
            if (!p.analyzerTypes.equalsIgnoreCase("all")) {
                for (String s : p.analyzerTypes.split("[,\\s]+")) {
                    // Any name other than FTMS or ITMS maps to code 0.
                    p.analyzerFilter.add((byte) (s.equalsIgnoreCase("FTMS") ? 1 : s.equalsIgnoreCase("ITMS") ? 2 : 0));
                }
            }

            // ion types: the names of fragment_ion_series, defined by ion_series_definitions
            // ("name N|C mass", separated by ';' or ',') or built in; Y ions are the peptide plus
            // each Y_type_masses entry, indexed as precursor ions in labile mode
            p.ionSpecs = new ArrayList<>();
            p.primaryIons = new ArrayList<>();
            p.secondaryIons = new ArrayList<>();
            p.primaryModIons = new ArrayList<>();
            p.secondaryModIons = new ArrayList<>();
            p.precursorIonTypes = new ArrayList<>();
            List<String> definitions = Arrays.asList(p.ionSeriesDefinitions.split("\\s*[;,]\\s*"));
            for (String name : p.fragmentIonSeries.split("[,\\s]+")) {
                // When labile mode is OFF, a Y entry adds nothing at all.
                if (name.equals("Y")) {
                    if (p.labileSearchMode != BinMode.OFF) {
                        for (double mass : doubles(p.yTypeMasses)) {
                            // Precursor ion codes run from 13 upward in the order of
                            // Y_type_masses; ionTypes is sized 13 plus their count to hold them.
                            p.precursorIonTypes.add(new FragmentIon("Y", mass, 13 + p.precursorIonTypes.size()));
                        }
                    }
                    continue;
                }
                FragmentIon ion = null;
                for (String definition : definitions) {
                    String[] parts = definition.split("\\s+");
                    // The last matching definition wins. Its third field is the mass, and a second
                    // field of "N" makes the ion N-terminal; any other value makes it C-terminal.
                    if (parts[0].equals(name)) {
                        ion = new FragmentIon(name, Double.parseDouble(parts[2]), parts[1].equals("N"));
                    }
                }
                ion = ion == null ? new FragmentIon(name) : ion;
                // The ion also goes into one of four lists, chosen by whether it is a variant and
                // by its terminus.
                p.ionSpecs.add(ion);
                (ion.isVariant ? ion.isNTerminal ? p.primaryModIons : p.secondaryModIons
                    : ion.isNTerminal ? p.primaryIons : p.secondaryIons).add(ion);
            }
            p.matchPrecursor = !p.precursorIonTypes.isEmpty();
            p.precursorShifts = p.precursorIonTypes.stream().mapToDouble(f -> f.massOffset).toArray();
            p.ionTypes = new FragmentIon[13 + p.precursorIonTypes.size()];
            for (FragmentIon ion : p.ionSpecs) {
                p.ionTypes[ion.ionCode] = ion;
            }
            for (FragmentIon ion : p.precursorIonTypes) {
                p.ionTypes[ion.ionCode] = ion;
            }
            p.outputRemainderFragments = !p.remainderFragmentMasses.isEmpty();
        } catch (IOException e) {
            // The IOException can come only from reading the mass offset file or the excluded scan
            // list.
            throw new RuntimeException(e);
        }
    }

    private static float[] floats(String text) {
        double[] values = doubles(text);
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (float) values[i];
        }
        return result;
    }

    /** The numbers of a list separated by '/', ',' or blanks. */
    private static double[] doubles(String text) {
        // A blank or empty text gives an empty array. Any run of '/', ',' or blanks separates
        // numbers, so "0/1/2" and "0, 1 2" both give [0, 1, 2].
        return text.isBlank() ? new double[0]
            : Arrays.stream(text.trim().split("[/,\\s]+")).mapToDouble(Double::parseDouble).toArray();
    }
}
