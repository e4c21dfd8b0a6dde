/*
 * Parses a FASTA file into one string of uppercase protein sequences separated by '[', with a '['
 * at the start, plus modifiedSequence, an equally long copy in which clipped N-terminal Met
 * variants mark their first residue. The constructor groups lines under headers and passes each
 * protein of at least digestMinLength residues to addProtein, which appends it and records a
 * ProteinEntry at its offset. getProtein maps an offset back to a header by binary search over
 * these entries, which are added in increasing offset order.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class FastaDatabase {
    private final SearchParams config;

    /**
     * Lookup tables indexed by a residue's ASCII code, in the order buildResidueTables returns
     * them: cut and block sites for the first enzyme rule, then for the second.
     */
    final boolean[] site1Cut;
    final boolean[] site1Block;
    final boolean[] site2Cut;
    final boolean[] site2Block;

    public String sequence;
    /**
     * Set to null when the constructor ends, so addProtein, which appends here, works only during
     * construction.
     */
    private StringBuilder sequenceBuilder;

    private final ArrayList<ProteinEntry> entries;

    private final int minLength;
    private final int maxLength;

    public String modifiedSequence;
    private StringBuilder modifiedBuilder;

    public FastaDatabase(final SearchParams config) {
        this.config = config;
        String str;
        String name;
        StringBuilder sb = new StringBuilder();
        name = "";

        final BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(config.databaseName));
        } catch (FileNotFoundException e1) {
            throw sneakyThrow(e1);
        }

        sequenceBuilder = new StringBuilder();
        modifiedBuilder = new StringBuilder();
        entries = new ArrayList<>();

        minLength = config.digestMinLength;
        maxLength = config.digestMaxLength;

        final boolean[][] siteTables = PeptideTable.buildResidueTables(config);
        site1Cut = siteTables[0];
        site1Block = siteTables[1];
        site2Cut = siteTables[2];
        site2Block = siteTables[3];

        // The leading '[' puts the first protein at offset 1 in both strings.
        sequenceBuilder.append("[");
        modifiedBuilder.append("[");

        try {
            while ((str = br.readLine()) != null) {
                final String line = str.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith(">")) {
                    // A header closes the previous protein; a protein shorter than digestMinLength
                    // gets no entry.
                    if (sb.length() >= minLength) {
                        addProtein(name, sb.toString().toUpperCase());
                    }

                    name = line.substring(1);
                    sb = new StringBuilder();
                } else {
                    sb.append(line.trim());
                }
            }
            if (sb.length() >= minLength) {
                addProtein(name, sb.toString().toUpperCase());
            }
            br.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        sequence = sequenceBuilder.toString();
        sequenceBuilder = null;

        modifiedSequence = modifiedBuilder.toString();
        modifiedBuilder = null;
    }

    /**
     * Returns the name of the last entry whose offset is at most the argument. E.g. with offsets
     * 1, 12, 20 and query 15, pivot 1 (12 ≤ 15) sets begin to 1 and pivot 2 (20 > 15) sets end to
     * 2, so entry 1 is returned. With no entries, get(0) throws IndexOutOfBoundsException.
     */
    public String getProtein(int offset) {
        if (offset < 0) {
            throw new RuntimeException("In FASTAFile.getProtein(int offset), offest = " + offset + " is negative");
        }
        int begin = 0;
        int end = entries.size(); // exclusive
        while (end - begin > 1) {
            int pivot = (end + begin) / 2;
            if (entries.get(pivot).offset > offset) {
                end = pivot;
            } else {
                begin = pivot;
            }
        }
        return entries.get(begin).name;
    }

    /**
     * Appends one protein to both strings and records its entry. If clipNTermM is set and a
     * protein longer than digestMinLength starts with M, it also appends the protein without that
     * Met, possibly cut short, as a second entry with the same name.
     */
    private void addProtein(String name, String sequence) {
        if (sequence.contains(" ") || sequence.contains("\t")) {
            System.err.println("FASTA file contains whitespace in sequence which is not allowed " + sequence);
            System.exit(1);
        }

        final ProteinEntry entry = new ProteinEntry();
        entry.name = name;
        entry.offset = sequenceBuilder.length();
        entry.length = sequence.length();

        sequenceBuilder.append(sequence);
        sequenceBuilder.append("[");

        modifiedBuilder.append(sequence);
        modifiedBuilder.append("[");

        entries.add(entry);

        final SearchParams.EnzymeRule rule1 = config.enzymes.get(0); // main rule
        final SearchParams.EnzymeRule rule2;
        if (config.enzymes.size() == 2) {
            rule2 = config.enzymes.get(1); // extra rule
        } else {
            rule2 = null;
        }

        final boolean doC = config.clipNTermM,
                excessM = doC && sequence.charAt(0) == 'M' && sequence.length() > minLength;

        // special processing for Met cleavage
        if (doC && excessM) {
            // Cleavage at Met is required
            final byte[] seq = sequence.substring(1).getBytes(StandardCharsets.US_ASCII);

            int enzCount_1 = 0;
            int enzCount_2 = 0;
            int i;
            // Each i tests the boundary between seq[i-1] and seq[i]. A sense rule cuts after a cut
            // residue unless the next residue blocks; otherwise it cuts before a cut residue
            // unless the previous one blocks. The loop breaks at the first allowed end, so i is
            // the kept length.
            for (i = 1; i < seq.length; i++) {
                final boolean enzymatic_1 = (rule1.sense
                        ? site1Cut[seq[i - 1]] && !site1Block[seq[i]]
                        : site1Cut[seq[i]] && !site1Block[seq[i - 1]]);

                final boolean enzymatic_2 = rule2 != null && (rule2.sense
                        ? site2Cut[seq[i - 1]] && !site2Block[seq[i]]
                        : site2Cut[seq[i]] && !site2Block[seq[i - 1]]);

                //if specific cleavage site was found, set the cTerminalCutFlag
                boolean cTerminalCutFlag = false;
                if (config.numEnzymeTermini > 0) {
                    // Stricter rule: only enzymatic sites can end the peptide, and only they add to the cut count
                    if (rule2 == null) // only one rule
                    {
                        // E.g. with missedCleavages 1, the first enzymatic site only raises
                        // enzCount_1 to 1 and the second one ends the peptide; once i reaches
                        // digestMaxLength, any enzymatic site ends it.
                        cTerminalCutFlag = enzymatic_1 && (i >= maxLength || enzCount_1 >= rule1.missedCleavages);
                    } else {
                        cTerminalCutFlag = (enzymatic_1 || enzymatic_2) && (i >= maxLength || enzCount_1 >= rule1.missedCleavages || enzCount_2 >= rule2.missedCleavages);
                    }
                } else {
                    // Here the peptide ends at digestMaxLength residues, or at the protein end if
                    // that comes first.
                    cTerminalCutFlag = i >= maxLength;
                }

                if (cTerminalCutFlag) {
                    break;
                }

                if (enzymatic_1) {
                    enzCount_1++;
                }
                if (enzymatic_2) {
                    enzCount_2++;
                }
            }

            final String new_seq = sequence.substring(1, 1 + i);

            final ProteinEntry entry2 = new ProteinEntry();
            entry2.name = name;
            entry2.offset = sequenceBuilder.length();
            entry2.length = new_seq.length();

            sequenceBuilder.append(new_seq);

            // in the modified sequence, mark the first residue after the clipped Met by shifting its character code
            char mSwap = (char) (sequence.charAt(1) - ('a' - 'A'));
            // Subtracting 32 moves an uppercase code (65 to 90) down to 33 to 58, which sets this
            // residue apart from ordinary ones.
            modifiedBuilder.append(mSwap).append(sequence, 2, 1 + i);

            // Each branch grows both builders by the same count (a space in one, the residue after
            // the cut in the other), so the two strings stay aligned and the offsets in entries
            // fit both.
            if (i < seq.length) {
                sequenceBuilder.append(" [");
                modifiedBuilder.append((char) seq[i]).append("[");
            } else {
                sequenceBuilder.append("[");
                modifiedBuilder.append("[");
            }

            entries.add(entry2);
        } // end of if processing for Met cleavage
    }

    // Rethrows any throwable without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class ProteinEntry {
        public String name;
        int offset;
        int length;
    }
}
