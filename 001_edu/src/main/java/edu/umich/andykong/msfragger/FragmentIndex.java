/*
 * Builds, finds and loads an on-disk fragment index. For each peptide of a PeptideIndex, fragment
 * masses are summed residue by residue, assigned to bins of width binWidth and stored as 64-bit
 * packed entries. The count methods tally how many entries each bin will receive, under the same
 * conditions the add methods use to write them. The add methods treat a per-bin counter array as
 * the next free slot in pre-sized bin rows. initialize loads the peptide index, then either
 * accepts existing piece files beside the database file or calls generateIndexPieces to write one
 * file per piece; loadIndexPiece reads one piece's bins and releaseBinData drops them.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

/**
 * Holds the search settings, the loaded PeptideIndex, the layout of the piece files on disk (one
 * file per piece with its start and end values) and, after loadIndexPiece, the raw bytes of one
 * piece's bins.
 */
public class FragmentIndex {

    /**
     * Search settings; binWidth and maxFragmentCharge decide which existing piece files are
     * accepted, and databaseName decides where they are looked for and how new ones are named.
     */
    private final SearchParams params;
    /**
     * Built and loaded by initialize; the last entry of its masses sets binCount, and its peptide
     * lengths drive the piece split in generateIndexPieces.
     */
    public PeptideIndex fragmentTable;
    /**
     * Fixed by the first accepted header in loadPieceHeader, computed from the memory estimate in
     * generateIndexPieces, and reread from the file by loadIndexPiece.
     */
    int pieceCount;
    int loadedPieceIndex;
    /**
     * Mass width of one bin; a mass goes to bin floor(mass / binWidth), and the fraction left over
     * is kept as the offset inside the bin.
     */
    double binWidth;
    /**
     * Number of bins; derived from the peptide masses in initialize, then replaced by the value
     * stored in a piece header when loadIndexPiece runs.
     */
    int binCount;
    long totalFragmentCount;
    /**
     * Indexed by zero-based piece number; a null slot after the directory scan means a piece is
     * missing and triggers regeneration of the whole set.
     */
    File[] pieceFiles;
    /**
     * Start and end of each piece; generateIndexPieces computes them as peptide indexes, each
     * start equal to the previous piece's end.
     */
    int[] pieceStartBins;
    int[] pieceEndBins;

    int[] binSizes;  // for the loaded fragment piece
    int[] spareBins;

    private ArrayList<byte[]> binData;  // set only after an index piece has been loaded

    /**
     * Only stores the settings; initialize must run before any piece can be located, generated or
     * loaded.
     */
    FragmentIndex(SearchParams params) {

        this.params = params;
    }

    /**
     * Unreadable files yield 0, so initialize treats them as having max fragment charge 0.
     */
    private static int readFileInt(String path) {

        Integer val = tryReadInt(path);

        return val != null ? val : 0;
    }

    /**
     * Reads the first big-endian int of the file, which in piece files is the max fragment charge;
     * any failure, such as a missing file or one shorter than four bytes, yields null.
     */
    static Integer tryReadInt(String path){

        try {
            DataInputStream tempInput = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            int val = tempInput.readInt();
            tempInput.close();
            return val;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Packs one fragment into a long. With non-negative byte values, bits 0-31 hold the peptide
     * index, 32-39 the ion code, 40-47 the residue position, 48-55 fragnum and 56-63 the
     * fractional bin offset scaled by 128. floor lies in [0, 1), so 128 * floor truncates to
     * 0..127: an offset of 0.5 is stored as 64, 0.999 as 127. Each byte argument keeps only its
     * low 8 bits.
     */
    private static long packEntry(int peptideIndex, int fragmentIonID, int dis, int fragnum, double floor) {

        return (long) peptideIndex | ((long) (byte) fragmentIonID << 32) |
            ((long) (byte) dis << 40) | ((long) (byte) fragnum << 48) |
            ((long) (byte) (128 * floor) << 56);
    }

    /**
     * Reverses packEntry: the low 32 bits give the peptide index, and the four high bytes are
     * passed top first, so ionType receives the scaled offset, startIndex the fragnum byte,
     * endIndex the position byte and charge the ion code. Each byte comes back signed.
     */
    public static PackedFragment unpackEntry(long entry) {

        return new PackedFragment((int) entry, (byte) (entry >>> 56), (byte) (entry >>> 48),
            (byte) (entry >>> 40), (byte) (entry >>> 32));
    }

    /**
     * Writes C-terminal (suffix) fragments of peptide i. The total starts at the caller's
     * runningTotal, gains the last residue first and stops before residue 0, so a peptide of
     * length l yields at most l-1 entries. binCounts[intBin] is the next free slot in row intBin
     * and is advanced after each write, so each row must already have room for every entry written
     * to it.
     */
    static void addReverseIons(double runningTotal, FragmentIon f, long fragmentBins[][],
        int[] binCounts, int i, int l, float[] modBuffer, byte[] peptideSequence,
        SearchParams settings, double binWidth) {

        for (int j = 0; j < l - 1; j++) {
            runningTotal += settings.residueMasses[peptideSequence[l - 1
                - j] - 'A'] + modBuffer[l - 1 - j];
            // Suffixes below minReverseIonIndex and non-positive totals are skipped, but their
            // residues stay in the running total for the longer suffixes.
            if (j >= settings.minReverseIonIndex && runningTotal > 0) {
                // Example: a total of 500.31 with binWidth 0.02 gives about 25015.5, so the entry
                // goes to row 25015 with offset 0.5.
                double bin = runningTotal / binWidth;
                int intBin = (int) bin;
                double offset = bin - intBin;
                int index = binCounts[intBin]++;  // increment count
                // The stored position l-1-j is the residue index where this suffix begins.
                fragmentBins[intBin][index] = packEntry(i, f.ionCode, (byte) (l - 1 - j), (byte) 1, offset);
            }
        }
    }

    /**
     * Like addReverseIons, but only for peptides flagged in modFlags, and the suffix grows only up
     * to lastValue from findSetIndex(siteFlags[i], false), counted from the C-terminus. Unflagged
     * peptides add nothing.
     */
    static void addReverseIonsSplit(double runningTotal, FragmentIon f, long fragmentBins[][],
        int[] binCounts, int i, int l,
        float[] modBuffer, byte[] peptideSequence, SearchParams settings,
        double binWidth, PeptideIndex pi) {

        if (pi.modFlags[i]) {
            // last value is position of highest bit
            int lastValue = PeptideGenerator.findSetIndex(pi.siteFlags[i], false);
            // Inclusive bound: with lastValue 2 the suffixes of 1, 2 and 3 residues are visited.
            for (int j = 0; j <= lastValue; j++) {
                runningTotal += settings.residueMasses[peptideSequence[l - 1 - j] - 'A'] + modBuffer[l - 1 - j];
                if (j >= settings.minReverseIonIndex && runningTotal > 0) {
                    double bin = runningTotal / binWidth;
                    int intBin = (int) bin;
                    double offset = bin - intBin;
                    int index = binCounts[intBin]++;
                    fragmentBins[intBin][index] = packEntry(i, f.ionCode, (byte) (l - j - 1), (byte) 1, offset);
                }
            }
        }
    }

    /**
     * Writes N-terminal (prefix) fragments. Residue j is added before the test, so the entry for j
     * covers residues 0..j and stores j as its position. The loop ends at l-2, so the whole
     * peptide is never emitted. Slots come from binCounts as in addReverseIons.
     */
    static void addForwardIons(double runningTotal, FragmentIon f, long fragmentBins[][],
        int[] binCounts, int i, int l,
        float[] modBuffer, byte[] peptideSequence, SearchParams settings,
        double binWidth) {

        for (int j = 0; j < l - 1; j++) {
            runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
            // Example: with minForwardIonIndex 1, the one-residue prefix (j = 0) writes nothing,
            // but its mass stays in the total.
            if (j >= settings.minForwardIonIndex && runningTotal > 0) {
                double bin = runningTotal / binWidth;
                int intBin = (int) bin;
                double offset = bin - intBin;
                int index = binCounts[intBin]++;

                   fragmentBins[intBin][index] = packEntry(i, f.ionCode, (byte) j, (byte) 1, offset);
            }
        }
    }

    /**
     * For peptides flagged in modFlags only, emits the prefixes that end at or after
     * firstModifiedIndex from findSetIndex(siteFlags[i], true).
     */
    static void addForwardIonsSplit(double runningTotal, FragmentIon f,
        long[][] fragmentBins, int[] binCounts, int i,
        int l, float[] modBuffer, byte[] peptideSequence, SearchParams settings,
        double binWidth, PeptideIndex pi) {

        int firstModifiedIndex = -1;
        if (pi.modFlags[i]) {
            firstModifiedIndex = PeptideGenerator.findSetIndex(pi.siteFlags[i], true);

            // Sums without emitting, so each emitted total is still the full prefix mass: with
            // firstModifiedIndex 3, residues 0..2 are summed here and the first entry written
            // covers residues 0..3.
            for (int j = 0; j < firstModifiedIndex; j++) {
                runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
            }

            for (int j = firstModifiedIndex; j < l - 1; j++) {
                runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
                if (j >= settings.minForwardIonIndex && runningTotal > 0.0) {
                    double bin = runningTotal / binWidth;
                    int intBin = (int) bin;
                    double offset = bin - intBin;
                    int index = binCounts[intBin]++;
                    fragmentBins[intBin][index] = packEntry(i, f.ionCode, (byte) j, (byte) 1, offset);
                }
            }
        }
    }

    /**
     * For flagged peptides, writes one entry per precursor ion type at the intact mass masses[i] +
     * nTermMass + cTermMass plus that type's massOffset. These entries use position 127 rather
     * than a residue index.
     */
    static void addPrecursorIons(PeptideIndex pi, long[][] fragmentBins, int[] binCounts, int i,
        SearchParams settings, double binWidth) {

        if (pi.modFlags[i]) {
            double massAtom = pi.masses[i] + settings.nTermMass + settings.cTermMass;
            for (FragmentIon f : settings.precursorIonTypes) {
                double massCon = massAtom + f.massOffset;
                double bin = massCon / binWidth;
                int intBin = (int) bin;
                double offset = bin - intBin;
                int index = binCounts[intBin]++;

                fragmentBins[intBin][index] = packEntry(i, f.ionCode, (byte) 127, (byte) 1, offset);
            }
        }
    }

    /**
     * Counts the fragment bins of the peptides from startIndex (inclusive) to endIndex (exclusive),
     * including split and precursor ions of modified peptides.
     */
    static void countAllIonBins(ArrayList<FragmentIon> forwardIonTypes,
            ArrayList<FragmentIon> reverseIonTypes,
            ArrayList<FragmentIon> splitForwardTypes,
            ArrayList<FragmentIon> splitReverseTypes,
            int startIndex, int endIndex, int[] binCounts,
            PeptideIndex pi, SearchParams settings, double binWidth) {

        for (int i = startIndex; i < endIndex; i++) {

            // getModifiedMasses returns the per-residue mass shifts of this variant, read by the
            // same index as the residues and added to residueMasses below.
            int startPos = pi.peptideOffsets[i];
            byte length = PackUtil.length(pi.peptideLengths[i]);
            int count = PackUtil.variantIndex(pi.peptideLengths[i]);
            float[] modBuffer = pi.indexBuilder.getModifiedMasses(startPos, length, pi.peptideBytes, count);
            double runningTotal;
            // Works on a copy so that flipTerminalCase can rewrite the terminal bytes without
            // changing pi.peptideBytes.
            byte[] peptideSequence = Arrays.copyOfRange(pi.peptideBytes, startPos, startPos + length);
            flipTerminalCase(peptideSequence);

            // The forward, reverse and split branches reuse the j ranges, index thresholds and
            // positive-total tests of addForwardIons, addReverseIons, addForwardIonsSplit and
            // addReverseIonsSplit. The tallies therefore equal the entries those methods write
            // when they start from f.massOffset.
            for (FragmentIon f : forwardIonTypes) {

                runningTotal = f.massOffset;
                for (int j = 0; j < length - 1; j++) {

                    runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
                    if (j < settings.minForwardIonIndex) {
                        continue;
                    }
                    if (runningTotal > 0.0) {
                        double bin = runningTotal / binWidth;
                        int intBin = (int) bin;
                        binCounts[intBin]++;
                    }
                }
            }

            for (FragmentIon f : reverseIonTypes) {
                runningTotal = f.massOffset;
                for (int j = 0; j < length - 1; j++) {

                    runningTotal += settings.residueMasses[peptideSequence[length - 1 - j] - 'A']
                            + modBuffer[length - 1 - j];
                    if (j < settings.minReverseIonIndex) {
                        continue;
                    }
                    if (runningTotal > 0.0) {
                        double bin = runningTotal / binWidth;
                        int intBin = (int) bin;
                        binCounts[intBin]++;
                    }
                }
            }

            // Shared by both split loops and recomputed for each ion type.
            int lastValue = -1;
            for (FragmentIon f : splitForwardTypes) {
                runningTotal = f.massOffset;

                if (pi.modFlags[i]) {
                    lastValue = PeptideGenerator.findSetIndex(pi.siteFlags[i], true);
                    for (int j = 0; j < lastValue; j++) {
                        runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
                    }

                    for (int j = lastValue; j < length - 1; j++) {

                        runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
                        if (j < settings.minForwardIonIndex) {
                            continue;
                        }
                        if (runningTotal > 0.0) {
                            double bin = runningTotal / binWidth;
                            int intBin = (int) bin;
                            binCounts[intBin]++;
                        }
                    }
                } else {
                    continue;
                }
            }

            for (FragmentIon f : splitReverseTypes) {
                runningTotal = f.massOffset;

                if (pi.modFlags[i]) {
                    lastValue = PeptideGenerator.findSetIndex(pi.siteFlags[i], false);
                    for (int j = 0; j <= lastValue; j++) {
                        runningTotal += settings.residueMasses[peptideSequence[length - 1 - j] - 'A'] + modBuffer[length - 1 - j];
                        if (j < settings.minReverseIonIndex) {
                            continue;
                        }
                        if (runningTotal > 0.0) {
                            double bin = runningTotal / binWidth;
                            int intBin = (int) bin;
                            binCounts[intBin]++;
                        }
                    }
                } else {
                    continue;
                }
            }

            // Counts one bin per entry of precursorShifts, and only when matchPrecursor is
            // set.
            if (settings.matchPrecursor && pi.modFlags[i]) {
                double massAtom = pi.masses[i] + settings.nTermMass + settings.cTermMass;

                for (double x : settings.precursorShifts) {
                    double massCon = massAtom + x;
                    double bin = massCon / binWidth;
                    binCounts[(int) bin]++;
                }
            }
        }
    }

    /**
     * Intact peptide mass: water plus every residue mass and its modification shift.
     * flipTerminalCase must already have run so that each byte indexes residueMasses.
     */
    private static double peptideMass(byte[] peptideSequence, float[] modBuffer, SearchParams settings) {

        double total = 18.01056480407715;
        for (int i = 0; i < peptideSequence.length; i++) {
            total += settings.residueMasses[peptideSequence[i] - 'A'] + modBuffer[i];
        }
        return total;
    }

    /**
     * For flagged peptides, walks prefixes as addForwardIons does but bins the complement fullMass
     * - runningTotal. Example: a fullMass of 1000 and a prefix total of 300 put the entry in the
     * bin of 700. Because runningTotal includes the starting offset, that offset is subtracted as
     * well. The stored position is still the prefix end j.
     */
    static void addCenteredIons(double runningTotal, FragmentIon f, long fragmentBins[][], int[] binCounts,
            int i, int l, float[] modBuffer, byte[] peptideSequence, SearchParams settings, double binWidth,
            PeptideIndex pi){

        if (!pi.modFlags[i]) return;

        double fullMass = peptideMass(peptideSequence, modBuffer, settings);
        for (int j = 0; j < l - 1; j++) {
            runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
            if (j >= settings.minForwardIonIndex && runningTotal > 0) {
                double negativeMass = fullMass - runningTotal;
                double bin = negativeMass / binWidth;
                int intBin = (int) bin;
                double offset = bin - intBin;
                int index = binCounts[intBin]++;
                fragmentBins[intBin][index] = packEntry(i, f.ionCode, (byte) j, (byte) 1, offset);
            }
        }
    }

    /**
     * Same as addCenteredIons without the modFlags check, so every peptide passed in gets
     * complement entries; countMirrorBins tallies them under matching conditions.
     */
    static void addCenteredIonsAll(double runningTotal, FragmentIon f, long fragmentBins[][], int[] binCounts,
                                int i, int l, float[] modBuffer, byte[] peptideSequence, SearchParams settings, double binWidth){

        double fullMass = peptideMass(peptideSequence, modBuffer, settings);
        for (int j = 0; j < l - 1; j++) {
            runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
            if (j >= settings.minForwardIonIndex && runningTotal > 0) {
                double negativeMass = fullMass - runningTotal;
                double bin = negativeMass / binWidth;
                int intBin = (int) bin;
                double offset = bin - intBin;
                int index = binCounts[intBin]++;
                fragmentBins[intBin][index] = packEntry(i, f.ionCode, (byte) j, (byte) 1, offset);
            }
        }
    }

    /**
     * Suffix counterpart: sums from the C-terminus, bins fullMass minus the suffix total and
     * stores l-1-j, the suffix start. The positivity test applies to the suffix total, not to the
     * complement.
     */
    static void addCenteredReverseIons(double runningTotal, FragmentIon f, long fragmentBins[][], int[] binCounts,
                                int i, int l, float[] modBuffer, byte[] peptideSequence, SearchParams settings,
                                double binWidth){

        double fullMass = peptideMass(peptideSequence, modBuffer, settings);
        for (int j = 0; j < l - 1; j++) {
            runningTotal += settings.residueMasses[peptideSequence[l - 1 - j] - 'A'] + modBuffer[l - 1 - j];
            if (j >= settings.minReverseIonIndex && runningTotal > 0) {
                double negativeMass = fullMass - runningTotal;
                double bin = negativeMass / binWidth;
                int intBin = (int) bin;
                double offset = bin - intBin;
                int index = binCounts[intBin]++;
                fragmentBins[intBin][index] = packEntry(i, f.ionCode, (byte) (l - 1 - j), (byte) 1, offset);
            }
        }
    }

    /**
     * Version of addCenteredReverseIons for flagged peptides only; countMirrorBinsChecked counts
     * with the same peptide filter.
     */
    static void addCenteredReverseIonsSplit(double runningTotal, FragmentIon f, long fragmentBins[][], int[] binCounts,
                                int i, int l, float[] modBuffer, byte[] peptideSequence, SearchParams settings,
                                double binWidth, PeptideIndex pi){

        if (!pi.modFlags[i]) return;

        double fullMass = peptideMass(peptideSequence, modBuffer, settings);
        for (int j = 0; j < l - 1; j++) {
            runningTotal += settings.residueMasses[peptideSequence[l - 1 - j] - 'A'] + modBuffer[l - 1 - j];
            if (j >= settings.minReverseIonIndex && runningTotal > 0) {
                double negativeMass = fullMass - runningTotal;
                double bin = negativeMass / binWidth;
                int intBin = (int) bin;
                double offset = bin - intBin;
                int index = binCounts[intBin]++;
                fragmentBins[intBin][index] = packEntry(i, f.ionCode, (byte) (l - 1 - j), (byte) 1, offset);
            }
        }
    }

    /**
     * Counts the fragment bins of the peptides from startIndex (inclusive) to endIndex (exclusive).
     */
    static void countIonBins(ArrayList<FragmentIon> forwardIonTypes,
                             ArrayList<FragmentIon> reverseIonTypes,
                             int startIndex, int endIndex, int[] binCounts,
                             PeptideIndex pi, SearchParams settings, double binWidth){

        for (int i = startIndex; i < endIndex; i++) {

            int startPos = pi.peptideOffsets[i];
            byte length = PackUtil.length(pi.peptideLengths[i]);
            int count = PackUtil.variantIndex(pi.peptideLengths[i]);
            float[] modBuffer = pi.indexBuilder.getModifiedMasses(startPos, length, pi.peptideBytes, count);
            double runningTotal;
            // A private copy again, because flipTerminalCase edits the bytes in place.
            byte[] peptideSequence = Arrays.copyOfRange(pi.peptideBytes, startPos, startPos + length);
            flipTerminalCase(peptideSequence);

            // A bin gains one count per prefix, and below one per suffix, that passes the index
            // threshold and has a positive total. These are the conditions under which
            // addForwardIons and addReverseIons write.
            for (FragmentIon f : forwardIonTypes) {

                runningTotal = f.massOffset;
                for (int j = 0; j < length - 1; j++) {

                    runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
                    if (j < settings.minForwardIonIndex) {
                        continue;
                    }
                    if (runningTotal > 0.0) {
                        double bin = runningTotal / binWidth;
                        int intBin = (int) bin;
                        binCounts[intBin]++;
                    }
                }
            }

            for (FragmentIon f : reverseIonTypes) {
                runningTotal = f.massOffset;
                for (int j = 0; j < length - 1; j++) {

                    runningTotal += settings.residueMasses[peptideSequence[length - 1 - j] - 'A']
                            + modBuffer[length - 1 - j];
                    if (j < settings.minReverseIonIndex) {
                        continue;
                    }
                    if (runningTotal > 0.0) {
                        double bin = runningTotal / binWidth;
                        int intBin = (int) bin;
                        binCounts[intBin]++;
                    }
                }
            }
        }
    }

    /**
     * Tallies the complement bins that addCenteredIonsAll and addCenteredReverseIons fill, for
     * every peptide in [startIndex, endIndex). Each counted fragment lands at fullMass minus its
     * running total, not at the fragment mass itself.
     */
    static void countMirrorBins(ArrayList<FragmentIon> forwardIonTypes,
                             ArrayList<FragmentIon> reverseIonTypes,
                             int startIndex, int endIndex, int[] binCounts,
                             PeptideIndex pi, SearchParams settings, double binWidth){

        for (int i = startIndex; i < endIndex; i++) {

            int startPos = pi.peptideOffsets[i];
            byte length = PackUtil.length(pi.peptideLengths[i]);
            int count = PackUtil.variantIndex(pi.peptideLengths[i]);
            float[] modBuffer = pi.indexBuilder.getModifiedMasses(startPos, length, pi.peptideBytes, count);
            double runningTotal;
            byte[] peptideSequence = Arrays.copyOfRange(pi.peptideBytes, startPos, startPos + length);
            flipTerminalCase(peptideSequence);

            // Computed once per peptide, after the terminal bytes are normalized, because
            // peptideMass indexes residueMasses by each byte.
            double fullMass = peptideMass(peptideSequence, modBuffer, settings);

            for (FragmentIon f : forwardIonTypes) {

                runningTotal = f.massOffset;
                for (int j = 0; j < length - 1; j++) {

                    runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
                    if (j < settings.minForwardIonIndex) {
                        continue;
                    }
                    // The test is on the fragment total, as in the add methods, while the bin
                    // comes from the complement mass.
                    if (runningTotal > 0.0) {
                        double negativeMass = fullMass - runningTotal;
                        double bin = negativeMass / binWidth;
                        int intBin = (int) bin;
                        binCounts[intBin]++;
                    }
                }
            }

            for (FragmentIon f : reverseIonTypes) {
                runningTotal = f.massOffset;
                for (int j = 0; j < length - 1; j++) {

                    runningTotal += settings.residueMasses[peptideSequence[length - 1 - j] - 'A']
                            + modBuffer[length - 1 - j];
                    if (j < settings.minReverseIonIndex) {
                        continue;
                    }
                    if (runningTotal > 0.0) {
                        double negativeMass = fullMass - runningTotal;
                        double bin = negativeMass / binWidth;
                        int intBin = (int) bin;
                        binCounts[intBin]++;
                    }
                }
            }
        }
    }

    /**
     * Same tally as countMirrorBins, restricted to peptides flagged in modFlags. This matches
     * addCenteredIons and addCenteredReverseIonsSplit, which write nothing for unflagged peptides.
     */
    static void countMirrorBinsChecked(ArrayList<FragmentIon> forwardIonTypes,
                                ArrayList<FragmentIon> reverseIonTypes,
                                int startIndex, int endIndex, int[] binCounts,
                                PeptideIndex pi, SearchParams settings, double binWidth){

        for (int i = startIndex; i < endIndex; i++) {

            if (!pi.modFlags[i]) continue;

            int startPos = pi.peptideOffsets[i];
            byte length = PackUtil.length(pi.peptideLengths[i]);
            int count = PackUtil.variantIndex(pi.peptideLengths[i]);
            float[] modBuffer = pi.indexBuilder.getModifiedMasses(startPos, length, pi.peptideBytes, count);
            double runningTotal;
            byte[] peptideSequence = Arrays.copyOfRange(pi.peptideBytes, startPos, startPos + length);
            flipTerminalCase(peptideSequence);

            double fullMass = peptideMass(peptideSequence, modBuffer, settings);

            for (FragmentIon f : forwardIonTypes) {

                runningTotal = f.massOffset;
                for (int j = 0; j < length - 1; j++) {

                    runningTotal += settings.residueMasses[peptideSequence[j] - 'A'] + modBuffer[j];
                    if (j < settings.minForwardIonIndex) {
                        continue;
                    }
                    if (runningTotal > 0.0) {
                        double negativeMass = fullMass - runningTotal;
                        double bin = negativeMass / binWidth;
                        int intBin = (int) bin;
                        binCounts[intBin]++;
                    }
                }
            }

            for (FragmentIon f : reverseIonTypes) {
                runningTotal = f.massOffset;
                for (int j = 0; j < length - 1; j++) {

                    runningTotal += settings.residueMasses[peptideSequence[length - 1 - j] - 'A']
                            + modBuffer[length - 1 - j];
                    if (j < settings.minReverseIonIndex) {
                        continue;
                    }
                    if (runningTotal > 0.0) {
                        double negativeMass = fullMass - runningTotal;
                        double bin = negativeMass / binWidth;
                        int intBin = (int) bin;
                        binCounts[intBin]++;
                    }
                }
            }
        }
    }

    /**
     * Terminal residue bytes may be stored outside 'A'..'Z'. Shifting by 32 brings them back so
     * residueMasses[b - 'A'] stays in range: 'k' (107) becomes 'K' (75). The array must hold at
     * least one byte, and a one-byte array is shifted only once.
     */
    static void flipTerminalCase(byte[] pepSeq){

        if (pepSeq[0] < 'A') pepSeq[0] += 32;
        else if (pepSeq[0] > 'Z') pepSeq[0] -= 32;
        if (pepSeq[pepSeq.length - 1] < 'A') pepSeq[pepSeq.length - 1] += 32;
        else if (pepSeq[pepSeq.length - 1] > 'Z') pepSeq[pepSeq.length - 1] -= 32;
    }


    /**
     * Reads the header that generateIndexPieces writes (charge, bin width, piece total, zero-based
     * piece number, start, end) and records the file in its slot. A file whose bin width is not
     * exactly params.binWidth, or whose total differs from an already accepted one, is closed and
     * ignored. The first accepted file fixes pieceCount and allocates the three arrays. A later
     * file with the same piece number replaces the earlier one.
     */
    private void loadPieceHeader(File indexFile) {

        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile)));
            dis.readInt();  // skip max fragment charge
            double pieceBinWidth = dis.readDouble();  // getting bin width
            int pieceTotal = dis.readInt();  // getting piece count
            if (pieceBinWidth != params.binWidth || (pieceFiles != null && pieceTotal != pieceCount)) {
                dis.close();
                return;
            }
            this.binWidth = pieceBinWidth;
            pieceCount = pieceTotal;

            int pieceIndex = dis.readInt();
            int startBin = dis.readInt();
            int endBin = dis.readInt();
            if (pieceFiles == null){
                pieceFiles = new File[pieceCount];
                pieceStartBins = new int[pieceCount];
                pieceEndBins = new int[pieceCount];
            }
            pieceFiles[pieceIndex] = indexFile;
            pieceStartBins[pieceIndex] = startBin;
            pieceEndBins[pieceIndex] = endBin;
            dis.close();
        }
        catch (Throwable ex){
            // I/O errors and a piece number outside the arrays propagate unchanged through
            // rethrow.
            throw rethrow(ex);
        }
    }

    /**
     * Loads the peptide index and derives binCount, then scans the database file's directory for
     * piece files with a matching name and max fragment charge. If at least one header is accepted
     * and every slot from 0 to pieceCount-1 is filled, the total size is reported. Otherwise
     * generateIndexPieces writes a new set.
     */
    public void initialize(ExecutorService executor, int preprocessMemory) {

        // To be called when initializing fragment index; generates index pieces if necessary
        loadedPieceIndex = -1;

        fragmentTable = new PeptideIndex(params);
        fragmentTable.load(executor);
        binWidth = params.binWidth;
        // Example: a last mass of 5000.0 with binWidth 0.5 gives 10000 + 1 = 10001 bins, covering
        // bin numbers 0..10000.
        binCount = (int) (fragmentTable.masses[fragmentTable.masses.length - 1] / binWidth) + 1;  // index starts with 0

        long byteSize = 0;
        boolean allFilesFound = true;

        // Check for the existence of the index pieces;
        String baseFileName = new File(params.databaseName).getAbsolutePath();
        // Keeps everything up to and including the last separator, so the listing covers the
        // folder that holds the database file.
        String baseDirectory = baseFileName.substring(0, baseFileName.lastIndexOf(FileSystems.getDefault().getSeparator()) + 1);
        File[] filesInDirectory = new File(baseDirectory).listFiles();
        for (File f : filesInDirectory) {
            // Pattern.quote makes the database name match literally, and the rest must look like
            // .<number>.part<k>of<n>.fragindex, e.g. db.fasta.2.part1of3.fragindex.
            if (!f.getName().matches(
                    Pattern.quote(new File(baseFileName).getName()) + "\\.\\d+\\.part\\d+of\\d+\\.fragindex")) {
                continue;
            }
            int pieceCharge = readFileInt(f.getAbsolutePath());
            if (pieceCharge == params.maxFragmentCharge) {
                loadPieceHeader(f);
            }
        }

        // No accepted header means no usable set was found.
        if (pieceFiles == null) allFilesFound = false;

        if (pieceFiles != null) {

            checkPieces:
            for (int i = 0; i < pieceCount; i++) {
                if (pieceFiles[i] == null) {
                    allFilesFound = false;
                    break checkPieces;
                }
                byteSize += pieceFiles[i].length();
            }
        }
        if (allFilesFound) {
            System.out.printf("Fragment index pieces located: %.2f GB\n",
                    byteSize / (1024.0 * 1024.0 * 1024.0));
        } else {
            System.out.println("No appropriate fragment index found!");
            generateIndexPieces(executor);
        }
    }

    // Loads the bins of one index piece into memory, not into the PeptideIndex object
    public void loadIndexPiece(ExecutorService executor, int pieceIndex) {

        // Reads the piece header, replacing binWidth, pieceCount and binCount with the file's
        // values. It then reads the per-bin entry counts and one byte array per bin of 8 bytes per
        // packed entry, in the bin-major order that generateIndexPieces writes. Example: a bin
        // size of 3 reads 24 bytes.
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(pieceFiles[pieceIndex])));

            dis.readInt();  // skip max fragment charge
            binWidth = dis.readDouble();  // getting bin width
            pieceCount = dis.readInt();  // double check pieceCount

            dis.readInt();  // piece index
            dis.readInt();  // start bin
            dis.readInt();  // end bin
            binCount = dis.readInt();

            binData = new ArrayList<>();
            binSizes = new int[binCount];
            for (int i = 0; i < binCount; i++) {
                binSizes[i] = dis.readInt();
            }

            for (int i = 0; i < binCount; i++){
                binData.add(new byte[binSizes[i] * 8]);
                // readFully blocks until the whole array is filled and throws if the file ends
                // first.
                dis.readFully(binData.get(i));
            }

            dis.close();
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Drops the loaded piece's bins. loadIndexPiece must have run first, because binData is
     * otherwise null and the loop would throw. System.gc only requests a collection.
     */
    public void releaseBinData(){

        for (int i = 0; i < binData.size(); i++){
            binData.set(i, null);
        }
        binData = null;
        binSizes = null;
        System.gc();
    }

    // Not supported; always throws
    private ArrayList<byte[]> unsupportedLoad(int startBin, int endBin){

        throw new AssertionError();
    }

    /**
     * Generates external index pieces for the current search parameters, splitting if necessary
     */
    void generateIndexPieces(ExecutorService executor) {

        try {
            // Must be called after loading the bin width for the given search;
            int trimValue = 1000;  // number of sampled boundaries used to split the peptides into pieces
            long[] trimIndex = new long[trimValue];  // cumulative fragment counts at the sampled boundaries
            long fragmentCount = 0;
            for (int i = 0; i < fragmentTable.peptideLengths.length; i++) {

                // Estimated as 2 * (length - 1) fragments per peptide, doubled when
                // localizeDeltaMass is set: 18 or 36 for a 10-residue peptide.
                fragmentCount += (PackUtil.length(fragmentTable.peptideLengths[i]) - 1) * 2 * (params.localizeDeltaMass ? 2 : 1);

                // With N peptides, peptide i falls in sample bucket i*1000/N. When the next
                // peptide's bucket differs, i is the last one in its bucket and the running count
                // is stored there. Example: N = 5000 gives buckets of 5, and trimIndex[0] holds
                // the count after peptides 0..4.
                if ((long) i * trimValue / fragmentTable.peptideLengths.length != (long) (i + 1) * trimValue / fragmentTable.peptideLengths.length) {
                    trimIndex[(int) ((long) i * trimValue / fragmentTable.peptideLengths.length)] = fragmentCount;
                }
            }

            // Eight bytes per packed entry.
            long tempByteSize = fragmentCount * 8;
            double doubleMemSize = tempByteSize / (1024.0 * 1024.0);
            // Example: 100,000,000 fragments is 800,000,000 bytes, or about 762.9 MB; with
            // availableMemoryMb 500 that gives 2 pieces. Zero fragments gives 0 pieces.
            pieceCount = (int) Math.ceil(doubleMemSize / params.availableMemoryMb);
            pieceFiles = new File[pieceCount];
            pieceStartBins = new int[pieceCount];
            pieceEndBins = new int[pieceCount];

            // Piece i aims to end at the fraction i/pieceCount of all fragments. An exact hit at
            // bucket b ends the piece after that bucket, at peptide (b+1)*N/1000. A miss uses the
            // insertion point p, the first bucket whose count exceeds the target, and ends at
            // p*N/1000. Example: N = 5000 at 18 fragments each with 2 pieces: 45000 equals
            // trimIndex[499], giving an end of 2500; 90000 equals trimIndex[999], giving 5000.
            for (int i = 1; i <= pieceCount; i++) {

                int boundaryIndex = Arrays.binarySearch(trimIndex,
                    i * fragmentCount / pieceCount);

                if (boundaryIndex < 0) {
                    pieceEndBins[i - 1] = (int) ((-boundaryIndex - 1) * (long) fragmentTable.peptideLengths.length / trimValue);
                } else {
                    pieceEndBins[i - 1] = (int) (((long) boundaryIndex + 1) * fragmentTable.peptideLengths.length / trimValue);
                }
            }

            // Each piece starts where the previous one ends, and piece 0 starts at 0; the guard
            // skips the copy when pieceCount is 0.
            if (pieceCount - 1 >= 0) System.arraycopy(pieceEndBins, 0, pieceStartBins, 1, pieceCount - 1);
            System.out.printf("%d fragments to be indexed in %d files (%.2f GB total)\n",
                fragmentCount, pieceCount, (double) tempByteSize / 1024 / 1024 / 1024);

            /*
             * Index generation starts here
             <base name>.<number>.part<piece>of<total>.fragindex
             */
            String baseFileName = new File(params.databaseName).getAbsolutePath();  // full base file name
            // Only the part-1 file name for the current pieceCount is tested when choosing append.
            int append = 1;
            while (true) {  // find a file name that is not yet taken
                if (!new File(baseFileName + "." + append + ".part1of" + pieceCount + ".fragindex").exists()) {
                    break;  // now use this number
                }
                append++;
            }
            String genericFilename = baseFileName + "." + append + ".part";

            pieceFiles = new File[pieceCount];

            for (int pieceNum = 0; pieceNum < pieceCount; pieceNum++) {
                System.out.printf("Generating fragments file %d/%d...", pieceNum + 1, pieceCount);

                // The piece's range is cut into numThreads * 4 contiguous subranges: with a span
                // of 2500 and 4 threads, 16 tasks take 0..156, 156..312 and so on, and the last
                // ends exactly at the span. start and end are new locals on each iteration so the
                // lambda can capture them.
                long spanSize = pieceEndBins[pieceNum] - pieceStartBins[pieceNum];
                ArrayList<Future<ArrayList<byte[]>>> tasks = new ArrayList<>();
                for (int i = 0; i < params.numThreads * 4; i++){
                    int start = pieceStartBins[pieceNum] + (int) (spanSize * i / (params.numThreads * 4));
                    int end = pieceStartBins[pieceNum] + (int) (spanSize * (i + 1) / (params.numThreads * 4));
                    tasks.add(executor.submit(() -> unsupportedLoad(start, end)));
                }
                for (Future<ArrayList<byte[]>> t : tasks){
                    t.get();  // wait for all tasks to complete
                }
                // Each task result is read as binCount byte arrays at 8 bytes per entry; summing
                // their lengths gives the per-bin totals for the header.
                int[] entriesPerBin = new int[binCount];
                for (Future<ArrayList<byte[]>> t : tasks){  // stack all
                    ArrayList<byte[]> result = t.get();
                    for (int i = 0; i < binCount; i++){
                        entriesPerBin[i] += result.get(i).length / 8;
                    }
                }
                File outputFile = new File(genericFilename +
                    (pieceNum + 1) + "of" + pieceCount + ".fragindex");
                pieceFiles[pieceNum] = outputFile;
                DataOutputStream dos = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(outputFile), 64 * 1024 * 1024));
                // The field order must match what loadPieceHeader and loadIndexPiece read: charge,
                // bin width, piece total, zero-based piece number, start, end, bin count, then one
                // count per bin.
                dos.writeInt(params.maxFragmentCharge);
                dos.writeDouble(params.binWidth);
                dos.writeInt(pieceCount);
                dos.writeInt(pieceNum);  // update piece info
                dos.writeInt(pieceStartBins[pieceNum]);
                dos.writeInt(pieceEndBins[pieceNum]);
                dos.writeInt(binCount);
                for (int i = 0; i < binCount; i++) {  // output bin sizes
                    dos.writeInt(entriesPerBin[i]);
                }
                // Bin-major order: all task chunks for bin 0 in submission order, then bin 1, and
                // so on. Each bin's bytes are therefore contiguous and total entriesPerBin[i] * 8,
                // as loadIndexPiece reads them.
                for (int i = 0; i < binCount; i++){
                    for (Future<ArrayList<byte[]>> t : tasks){
                        dos.write(t.get().get(i));
                    }
                }
                dos.close();

            }
        } catch (Throwable ex) {
            // Any failure, including one surfaced by Future.get, propagates through rethrow.
            throw rethrow(ex);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable, checked or not, is thrown unwrapped.
        // T is inferred as RuntimeException at call sites, so callers need no throws clause. The
        // RuntimeException return type lets callers write throw rethrow(ex), so the compiler sees
        // the path end.
        throw (T) thrown;
    }

    /**
     * One ion type. ionCode is the byte packEntry stores, and massOffset is the value from which
     * the count methods start a fragment's running total. The named constructor gives codes 0 to
     * 10, the terminal constructor 11 or 12, and the positional one the caller's position.
     */
    public static class FragmentIon {

        byte ionCode;

        boolean isNTerminal;
        boolean isImmonium;
        boolean hasWaterLoss;
        boolean hasAmmoniaLoss;
        boolean isVariant;
        double massOffset;  // monoisotopic mass offset
        String name;

        /**
         * Handles only b~, y~ and Y, taking the code from the low 8 bits of position and the
         * caller's offset; y~ adds water to it. Any other name leaves every field at its default:
         * code 0, offset 0.0, flags false and name null.
         */
        public FragmentIon(String ionName, double newMassOffset, int position) {

            switch (ionName) {
                case "b~":
                    ionCode = (byte) position;
                    isNTerminal = true;
                    isImmonium = false;
                    hasWaterLoss = true;
                    hasAmmoniaLoss = true;
                    massOffset = newMassOffset;
                    name = ionName;
                    isVariant = true;
                    break;
                case "y~":
                    ionCode = (byte) position;
                    isNTerminal = false;
                    isImmonium = false;
                    hasWaterLoss = true;
                    hasAmmoniaLoss = true;
                    massOffset = newMassOffset + 18.01056480407715;
                    name = ionName;
                    isVariant = true;
                    break;
                case "Y":
                    ionCode = (byte) position;
                    isNTerminal = false;
                    isImmonium = true;
                    hasWaterLoss = true;
                    hasAmmoniaLoss = true;
                    massOffset = newMassOffset;
                    name = ionName;
                    isVariant = false;
                    break;
                default:
                    break;
            }
        }

        /**
         * Constructs an N- or C-terminal fragment ion with the given mass offset
         */
        public FragmentIon(String name, double terminalResidueMass, boolean nTerminal) {
            if (nTerminal) {
                // Codes 11 and 12 lie after the 0..10 used by the named constructor.
                this.ionCode = 11;
                this.isNTerminal = true;
            } else {
                this.ionCode = 12;
                this.isNTerminal = false;
            }
            this.isImmonium = false;
            this.hasWaterLoss = false;
            this.hasAmmoniaLoss = false;
            this.isVariant = false;
            this.massOffset = terminalResidueMass;
            this.name = name;
        }

        /**
         * Constructs a fragment ion of a named type; unrecognized names throw.
         * @param ionName: ion name
         */
        public FragmentIon(String ionName) {

            // Codes: a 0, b 1, c 2, b-18 3, b~ 4, x 5, y 6, z 7, y-18 8, y~ 9, Y 10. y starts at
            // water and y-18 at 0, just as b starts at 0 and b-18 at minus water.
            switch (ionName) {
                case "b":
                    ionCode = 1;
                    isNTerminal = true;
                    isImmonium = false;
                    hasWaterLoss = true;
                    hasAmmoniaLoss = false;
                    massOffset = 0;
                    name = ionName;
                    isVariant = false;
                    break;
                case "b~":
                    ionCode = 4;
                    isNTerminal = true;
                    isImmonium = false;
                    hasWaterLoss = true;
                    hasAmmoniaLoss = true;
                    massOffset = 203.07937;
                    name = ionName;
                    isVariant = true;
                    break;
                case "y":
                    ionCode = 6;
                    isNTerminal = false;
                    isImmonium = false;
                    hasWaterLoss = true;
                    hasAmmoniaLoss = false;
                    massOffset = 18.01056480407715;
                    name = ionName;
                    isVariant = false;
                    break;
                case "y~":
                    ionCode = 9;
                    isNTerminal = false;
                    isImmonium = false;
                    hasWaterLoss = true;
                    hasAmmoniaLoss = true;
                    massOffset = 221.08993396961213;
                    name = ionName;
                    isVariant = true;
                    break;
                case "Y":
                    ionCode = 10;
                    isNTerminal = false;
                    isImmonium = true;
                    hasWaterLoss = true;
                    hasAmmoniaLoss = true;
                    massOffset = 0;
                    name = ionName;
                    isVariant = false;
                    break;
                case "a":
                    ionCode = 0;
                    isNTerminal = true;
                    isImmonium = false;
                    hasWaterLoss = false;
                    hasAmmoniaLoss = false;
                    massOffset = -27.99591562;  // b - CO
                    name = ionName;
                    isVariant = false;
                    break;
                case "b-18":
                    ionCode = 3;
                    isNTerminal = true;
                    isImmonium = false;
                    hasWaterLoss = true;
                    hasAmmoniaLoss = false;
                    massOffset = -18.01056480407715;  // b - H2O
                    name = ionName;
                    isVariant = false;
                    break;
                case "c":
                    ionCode = 2;
                    isNTerminal = true;
                    isImmonium = false;
                    hasWaterLoss = false;
                    hasAmmoniaLoss = false;
                    massOffset = 17.0265491;  // b + NH3
                    name = ionName;
                    isVariant = false;
                    break;
                case "x":
                    ionCode = 5;
                    isNTerminal = false;
                    isImmonium = false;
                    hasWaterLoss = false;
                    hasAmmoniaLoss = false;
                    massOffset = 43.98982924;
                    name = ionName;
                    isVariant = false;
                    break;
                case "y-18":
                    ionCode = 8;
                    isNTerminal = false;
                    isImmonium = false;
                    hasWaterLoss = true;
                    hasAmmoniaLoss = false;
                    massOffset = 0;  // y - H2O
                    name = ionName;
                    isVariant = false;
                    break;
                case "z":
                    ionCode = 7;
                    isNTerminal = false;
                    isImmonium = false;
                    hasWaterLoss = false;
                    hasAmmoniaLoss = false;
                    massOffset = 1.991840615;  // y - NH2
                    name = ionName;
                    isVariant = false;
                    break;

                default:
                    // The switch compares strings exactly, so a differently cased name such as "B"
                    // also ends here with a NullPointerException naming it.
                    throw new NullPointerException("Could not recognize the ion type " + ionName + ".");
            }
        }
    }

    /**
     * Read-only result of unpackEntry: position takes the low 32 bits, and the four byte fields
     * take the high bytes, top first, each as a signed byte.
     */
    static class PackedFragment{

        final int position;  // peptide index
        final byte ionType;
        final byte startIndex;
        final byte endIndex;
        final byte charge;

        PackedFragment(int position, byte ionType, byte startIndex, byte endIndex, byte charge){

            this.position = position;
            this.ionType = ionType;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.charge = charge;
        }


    }
}
