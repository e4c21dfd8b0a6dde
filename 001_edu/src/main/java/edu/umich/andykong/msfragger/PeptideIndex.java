/*
 * Holds a peptide index as parallel arrays indexed by peptide number: a shared residue byte buffer
 * with per-peptide offsets and packed lengths, masses, and optional flag arrays. load reads a
 * matching .pepindex file from the database's directory, or, when none was read, builds the index
 * from the FASTA sequence (normalize bytes, generate and dedup peptides, compute masses, sort) and
 * writes it to a new file. The other methods read the protein sequence at a peptide's offset to
 * report flanking residues, count enzyme-matched ends and internal sites, and cut context windows.
 * They rely on the case-shift encoding in which a residue after '[' drops below 0x41 and one
 * before '[' rises above 0x5a. load must run before any accessor.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class PeptideIndex {
    /**
     * Supplies thread count, residue masses, enzyme rules, config hash and text, and
     * storeSiteFlags to every step.
     */
    private final SearchParams params;

    /**
     * Set by load; the cleavage and residue methods index its modifiedSequence with the same
     * offsets stored in peptideOffsets.
     */
    public FastaDatabase sequences;
    /**
     * After build or read it holds params and initialized tables; build clears its peptides
     * reference.
     */
    PeptideGenerator indexBuilder;

    /**
     * Peptide i occupies PackUtil.length(peptideLengths[i]) bytes of peptideBytes starting at
     * peptideOffsets[i]; masses, modFlags and siteFlags use the same index i.
     */
    byte[] peptideBytes;
    int[] peptideOffsets;
    int[] peptideLengths;
    public float[] masses;
    boolean[] modFlags;
    boolean[][] siteFlags;
    public PeptideIndex(SearchParams p) { params = p; }

    public String getPeptide(int i) {
        int offset = peptideOffsets[i];
        int length = PackUtil.length(peptideLengths[i]);
        // Arrays.copyOfRange gives a fresh array, so flipTerminalCase is applied to that copy
        // rather than to peptideBytes; the String uses the platform default charset.
        byte[] peptide = Arrays.copyOfRange(peptideBytes, offset, offset + length);
        FragmentIndex.flipTerminalCase(peptide);
        return new String(peptide);
    }

    private int lookupId(String s) {
        // Falls back to 0 whenever FragmentIndex.tryReadInt returns null for the path.
        Integer num = FragmentIndex.tryReadInt(s);
        if (num != null) {
            return num;
        }
        return 0;
    }

    public void load(ExecutorService threadPool) {
        // open search index
        sequences = new FastaDatabase(params);
        String indexPath = new File(params.databaseName).getAbsolutePath();
        // Keeps the directory part of the absolute path, including the trailing separator.
        String lastPath = indexPath.substring(0,indexPath.lastIndexOf(FileSystems.getDefault().getSeparator()) + 1);
        File directory = new File(lastPath);
        // A directory that cannot be listed or is empty raises NullPointerException instead of
        // falling through to a build.
        if (directory.listFiles() == null || directory.listFiles().length <= 0) {
            throw new NullPointerException("There is no file in " + lastPath + ".");
        }
        // Each .pepindex file whose lookupId equals configHash is read; if several match, each
        // later read replaces the arrays of the earlier one.
        for (File f : directory.listFiles()) {
            if (f.getName().endsWith(".pepindex") && lookupId(f.getAbsolutePath()) == params.configHash) {
                readIndexFile(f.getAbsolutePath());
            }
        }
        // peptideBytes still null means no file was read, so the index is built and saved under a
        // new name.
        if (peptideBytes == null) {
            build(threadPool);
            writeIndexFile();
        }
    }

    byte[] normalizeSequenceBytes(ExecutorService threadPool) {
        byte[] sequenceBytes = sequences.sequence.getBytes(StandardCharsets.US_ASCII);
        List<Future<?>> futures = new ArrayList<>(params.numThreads);
        // Splits the bytes into numThreads contiguous ranges [len*i/n, len*(i+1)/n), multiplied in
        // long to avoid int overflow; for length 10 and 3 threads the ranges are [0,3), [3,6),
        // [6,10).
        for (int i=0; i< params.numThreads; i++) {
            futures.add(threadPool.submit(new Runnable() {
                SearchParams params;
                byte[] seq;
                int start,end;
                // blank out residues without mass; shift residues next to '[' by 32
                public void run() {
                    float[] residueMasses = params.residueMasses;
                    float[] residueMassesByChar = params.aminoAcidDiffs;
                    for(int i=start; i<end; i++) {
                        int index = seq[i]-'A';
                        // An index of 0 to 26 covers 'A' through '['; a byte outside that range,
                        // or whose mass is zero in both tables, becomes a blank.
                        if(index < 0 || index >= 27 || (residueMasses[index] == 0 && residueMassesByChar[seq[i]] == 0)) {
                            seq[i]=' ';
                        } else {
                            // A residue right after '[' drops by 32 ('A' becomes '!', below 0x41);
                            // one right before '[' rises by 32 into lowercase. swapCase undoes
                            // both.
                            if(i != 0 && seq[i-1] == '[')
                                seq[i] -= 32;
                            if(i != seq.length-1 && seq[i+1] == '[')
                                seq[i] += 32;
                        }
                    }
                }
                Runnable with(SearchParams p, byte[] a, int s, int e) {
                    params = p; seq = a; start = s; end = e;
                    return this;
                }
            }.with(params,sequenceBytes,(int)(((long) sequenceBytes.length*i)/ params.numThreads),(int)(((long) sequenceBytes.length*(i+1))/ params.numThreads))));
        }

        // Waits for every range to finish; a failed task surfaces as the ExecutionException from
        // get, rethrown unwrapped.
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
        return sequenceBytes;
    }

    void build(ExecutorService threadPool) {
        byte[] sequenceBytes = normalizeSequenceBytes(threadPool);

        PeptideTable peptides = new PeptideTable(params,sequences,sequenceBytes);

        // Peptides are generated from the normalized bytes, so blanks and case shifts are already
        // in place.
        peptides.generatePeptides(threadPool);
        peptides.dedupPeptides(threadPool,true);

        indexBuilder = new PeptideGenerator();
        indexBuilder.peptides = peptides;
        indexBuilder.params = params;
        indexBuilder.initTables();

        indexBuilder.generate(threadPool);
        indexBuilder.sortByMass();

        // The arrays are taken over directly from the table and generator, without copying.
        peptideBytes = peptides.residues;
        peptideOffsets = indexBuilder.seqIndices;
        // Holds packed values; lengths must be read through PackUtil.length.
        peptideLengths = indexBuilder.modStates;
        masses = indexBuilder.pepMasses;
        modFlags = indexBuilder.isNterm;
        siteFlags = indexBuilder.isNtermArr;
        // Dropping both references to the table before System.gc leaves only the adopted arrays
        // reachable from this index.
        indexBuilder.peptides = null;
        peptides = null;
        System.gc();
    }

    private void readIndexFile(String indexPath) {
        try {
            // Uses a 64 MiB read buffer.
            DataInputStream istream = new DataInputStream(new BufferedInputStream(new FileInputStream(indexPath),64<<20));
            // File layout: config hash, config text length and bytes, residue byte count and
            // bytes, peptide count, then offsets, packed lengths, masses and the optional flag
            // sections.
            int hash = istream.readInt();
            int len = istream.readInt();
            byte[] configBytes = new byte[len];
            istream.readFully(configBytes);
            // A stored hash that differs from the current config prints the stored config text and
            // ends the process with status 1.
            if (params.configHash != hash) {
                System.err.println("Mismatched peptide index for configuration file!");
                System.err.println("Specified index contains following parameters:");
                System.err.println(new String(configBytes));
                System.exit(1);
            }
            // Fields are read in the order writeIndexFile writes them; the optional flag sections
            // follow the current storeSiteFlags, which must match its value at write time.
            peptideBytes = new byte[istream.readInt()];
            istream.readFully(peptideBytes);
            int numOfIndices = istream.readInt();
            peptideOffsets = new int[numOfIndices];
            peptideLengths = new int[numOfIndices];
            masses = new float[numOfIndices];
            // modFlags stays all false when storeSiteFlags is off, and siteFlags is then left
            // unassigned.
            modFlags = new boolean[numOfIndices];

            ArrayIo.readInts(istream,peptideOffsets);
            ArrayIo.readInts(istream,peptideLengths);
            ArrayIo.readFloats(istream,masses);
            if(params.storeSiteFlags) {
                ArrayIo.readBooleans(istream,modFlags);
            }
            if(params.storeSiteFlags) {
                siteFlags = new boolean[numOfIndices][];
                ArrayIo.readBooleanArrays(istream,siteFlags,peptideLengths);
            }
            istream.close();
            // The generator gets only params and tables; it holds no peptide table after a read.
            indexBuilder = new PeptideGenerator();
            indexBuilder.params = params;
            indexBuilder.initTables();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void writeIndexFile() {
        try {
            String indexPath = params.databaseName;
            int num = 1;
            // Picks the first unused name databaseName.N.pepindex, counting N up from 1, so
            // existing index files are never overwritten.
            File file = new File(indexPath+"."+num+".pepindex");
            while (file.exists()) {
                num++;
                file = new File(indexPath+"."+num+".pepindex");
            }
            indexPath = file.getAbsolutePath();
            DataOutputStream ostream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexPath),64<<20));
            ostream.writeInt(params.configHash);
            // The length written is the string's char count; readIndexFile reads exactly that many
            // bytes back.
            ostream.writeInt(params.configText.length());
            ostream.write(params.configText.getBytes(StandardCharsets.US_ASCII));
            ostream.writeInt(peptideBytes.length);
            ostream.write(peptideBytes);
            ostream.writeInt(peptideOffsets.length);

            ArrayIo.writeInts(ostream,peptideOffsets);
            ArrayIo.writeInts(ostream,peptideLengths);
            ArrayIo.writeFloats(ostream,masses);
            if(params.storeSiteFlags) {
                ArrayIo.writeBooleans(ostream,modFlags);
            }
            if(params.storeSiteFlags) {
                ArrayIo.writeBooleanArrays(ostream,siteFlags);
            }

            ostream.close();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Both cleavage getters unpack the length, pass the peptide's [offset, offset+length) span and
     * return the count as a decimal string.
     */
    public String getTerminalCleavages(int index) {
        int offset = peptideOffsets[index];
        int length = PackUtil.length(peptideLengths[index]);
        return ""+(countTerminalCleavages(offset, offset + length));
    }
    public String getInternalCleavages(int index) {
        int offset = peptideOffsets[index];
        int length = PackUtil.length(peptideLengths[index]);
        return ""+(countInternalCleavages(offset, offset + length));
    }

    /**
     * Checks the peptide against numEnzymeTermini: 0 accepts everything, 2 needs both ends, 1
     * needs either end, 3 needs the C-terminal end; a '[' flank counts as a protein end, and any
     * other value returns false unless a flank is '['.
     */
    public boolean isCleavageSite(int offset, int end) {
        if(params.numEnzymeTermini == 0)
            return true;

        char c1 = sequences.modifiedSequence.charAt(offset-1);
        char c2 = sequences.modifiedSequence.charAt(offset);
        char c3 = sequences.modifiedSequence.charAt(end-1);
        char c4 = sequences.modifiedSequence.charAt(end);

        boolean nmod=false;
        if(params.clipNTermM) {
            // With clipNTermM, a first residue shifted below 0x41 is restored by adding 32 and
            // marks the start as valid; so does a peptide starting right after an 'M' that
            // directly follows '['.
            if(c2 < 0x41) {
                c2 += 32; nmod = true;
            } else if(offset > 1 && sequences.modifiedSequence.charAt(offset - 2) == '[' && c1 == 'M') {
                nmod = true;
            }
        }

        if(params.numEnzymeTermini == 2) { // both termini must match
            if(c1 == '[' && c4 == '[') {
                return true;
            }
        } else {
            // The else branch also covers 1 and 3, so one protein-end flank accepts the peptide at
            // once even under setting 3.
            if(c1 == '[' || c4 == '[') return true;
        }

        boolean nTerm = c1 == '[';
        boolean cTerm = c4 == '[';

        for(SearchParams.EnzymeRule e : params.enzymes) {
            if (e != null) {
                // A sense rule cuts after a cut residue unless the next residue is in noCut;
                // otherwise the cut residue must be the next one and the previous one must not be
                // in noCut. Null rules are skipped.
                nTerm |= e.sense ? e.cut.indexOf(c1) >= 0 && e.noCut.indexOf(c2) < 0 : e.cut.indexOf(c2) >= 0 && e.noCut.indexOf(c1) < 0;
                cTerm |= e.sense ? e.cut.indexOf(c3) >= 0 && e.noCut.indexOf(c4) < 0 : e.cut.indexOf(c4) >= 0 && e.noCut.indexOf(c3) < 0;
            }
        }

        if(params.numEnzymeTermini == 2) {
            if((nTerm || nmod) && cTerm) return true;
        } else if(params.numEnzymeTermini == 1) {
            if(cTerm||nTerm||nmod) return true;
        } else if(params.numEnzymeTermini == 3) {
            if(cTerm) return true;
        }

        return false;
    }

    /**
     * Returns 0, 1 or 2, one for each end at a protein end or enzyme site. Only the first two
     * rules are used, and the first must be non-null when numEnzymeTermini is not 0.
     */
    public int countTerminalCleavages(int offset, int end) {
        if(params.numEnzymeTermini == 0)
            return 0;
        int count = 0;

        char c1 = sequences.modifiedSequence.charAt(offset-1);
        char c2 = sequences.modifiedSequence.charAt(offset);
        char c3 = sequences.modifiedSequence.charAt(end-1);
        char c4 = sequences.modifiedSequence.charAt(end);

        boolean nmod=false;

        if(params.clipNTermM) {
            if(c2 < 0x41) {
                c2 += 32; nmod = true;
            } else if(offset > 1 && sequences.modifiedSequence.charAt(offset - 2) == '[' && c1 == 'M') {
                nmod = true;
            }
        }

        // For example, a sense rule with cut "KR" and noCut "P" on a peptide preceded by 'K' and
        // ending in 'R' followed by 'P' gives nTerm1 true and cTerm1 false, so the count is 1.
        SearchParams.EnzymeRule e1 = params.enzymes.get(0);
        boolean nTerm1 = e1.sense ? e1.cut.indexOf(c1) >= 0 && e1.noCut.indexOf(c2) < 0 : e1.cut.indexOf(c2) >= 0 && e1.noCut.indexOf(c1) < 0;
        boolean cTerm1 = e1.sense ? e1.cut.indexOf(c3) >= 0 && e1.noCut.indexOf(c4) < 0 : e1.cut.indexOf(c4) >= 0 && e1.noCut.indexOf(c3) < 0;

        SearchParams.EnzymeRule e2 = params.enzymes.size() > 1 ? params.enzymes.get(1) : null;
        boolean nTerm2 = e2 != null && (e2.sense ? e2.cut.indexOf(c1) >= 0 && e2.noCut.indexOf(c2) < 0 : e2.cut.indexOf(c2) >= 0 && e2.noCut.indexOf(c1) < 0);
        boolean cTerm2 = e2 != null && (e2.sense ? e2.cut.indexOf(c3) >= 0 && e2.noCut.indexOf(c4) < 0 : e2.cut.indexOf(c4) >= 0 && e2.noCut.indexOf(c3) < 0);

        if(c1 == '[' || nTerm1 || nTerm2 || nmod) count++;
        if(c4 == '[' || cTerm1 || cTerm2) count++;

        return count;
    }

    /**
     * Counts enzyme sites inside the span, using only the first two rules; a sense rule never
     * counts the last residue and a non-sense rule never counts the first, since those are the
     * ends.
     */
    public int countInternalCleavages(int offset, int end) {
        if(params.numEnzymeTermini == 0)
            return 0;
        int count = 0;

        SearchParams.EnzymeRule e1 = params.enzymes.get(0);
        SearchParams.EnzymeRule e2 = params.enzymes.size() > 1 ? params.enzymes.get(1) : null;

        // swapCase restores shifted residues before lookup; for "AKRPK" with sense cut "KR" and
        // noCut "P", only i at 'K' counts ('R' is followed by 'P' and the last 'K' is excluded),
        // giving 1.
        for(int i=offset; i<end; i++) {
            boolean internal1 = e1.sense ?
                    i < end-1 && e1.cut.indexOf(swapCase(sequences.modifiedSequence.charAt(i))) >= 0 && e1.noCut.indexOf(swapCase(sequences.modifiedSequence.charAt(i+1))) == -1 :
                    i > offset && e1.cut.indexOf(swapCase(sequences.modifiedSequence.charAt(i))) >= 0 && e1.noCut.indexOf(swapCase(sequences.modifiedSequence.charAt(i-1))) == -1;

            boolean internal2 = e2 != null &&
                (e2.sense ?
                        i < end - 1 && e2.cut.indexOf(swapCase(sequences.modifiedSequence.charAt(i))) >= 0 && e2.noCut.indexOf(swapCase(sequences.modifiedSequence.charAt(i + 1))) == -1 :
                        i > offset && e2.cut.indexOf(swapCase(sequences.modifiedSequence.charAt(i))) >= 0 && e2.noCut.indexOf(swapCase(sequences.modifiedSequence.charAt(i - 1))) == -1);

            if(internal1 || internal2) count++;
        }

        return count;
    }

    public char getPrevResidue(int offset) {
        char c = sequences.modifiedSequence.charAt(offset-1);
        // Returns 'm' when the peptide's first residue is shifted below 0x41, '-' when the
        // previous character is '[', and otherwise that previous character.
        if(sequences.modifiedSequence.charAt(offset) < 0x41) c='m';
        else if(c == '[') c='-';
        return c;
    }
    public char getResidue(int offset) {
        char c = sequences.modifiedSequence.charAt(offset);
        // A '[' at the offset is reported as '-'.
        if(c == '[') c='-';
        return c;
    }

    /**
     * Undoes the case shift: below 0x41 adds 32 ('!' to 'A'), above 0x5a subtracts 32 ('a' to
     * 'A'), and leaves '[', blank and uppercase unchanged.
     */
    public static byte swapCase(byte c) {
        if(c == '[' || c == ' ') {}
        else if(c < 0x41) c += 32;
        else if(c > 0x5a) c -= 32;
        return c;
    }

    public static char swapCase(char c) {
        if(c == '[' || c == ' ') {}
        else if(c < 0x41) c += 32;
        else if(c > 0x5a) c -= 32;
        return c;
    }

    /**
     * Returns length+expansionLength bytes, '~' wherever there is no residue, with expansionLength
     * context residues before the peptide when reverse is set and after it otherwise.
     */
    public static byte[] extractWindow(byte[] seq, int offset, int length, int expansionLength, boolean reverse) {
        byte[] window = new byte[length+expansionLength];
        Arrays.fill(window,(byte)'~');
        if(reverse) {
            // When offset is less than expansionLength, copying starts at 0 and leaves leading
            // '~'; for offset 3, expansion 5 and length 4, source 0 goes to window[2] for 7 bytes.
            System.arraycopy(seq,Math.max(0,offset-expansionLength),window,Math.max(0,expansionLength-offset),length+expansionLength-Math.max(0,expansionLength-offset));
            boolean beyond = false;
            // Context stops at the first protein boundary ('[' or blank); it and everything beyond
            // it become '~'.
            for(int i=expansionLength-1; i>=0; i--) {
                if(beyond) window[i] = '~';
                else if(window[i] == '[' || window[i] == ' ') {
                    beyond=true;
                    window[i] = '~';
                }
            }
        } else {
            // The copy is cut short at the end of seq, leaving the '~' fill in the remainder.
            System.arraycopy(seq,offset,window,0,Math.min(length+expansionLength,seq.length-offset));
            boolean beyond = false;
            for(int i=length; i<window.length; i++) {
                if(beyond) window[i] = '~';
                else if(window[i] == '[' || window[i] == ' ') {
                    beyond=true;
                    window[i] = '~';
                }
            }
        }

        // Clears boundaries left inside the peptide and restores the shifted case; '~' is skipped
        // because, at 0x7e, it would otherwise drop by 32.
        for(int i=0; i<window.length; i++) {
            if(window[i] == '[' || window[i] == ' ')
                window[i] = '~';
            else if(window[i] < 0x41 && window[i] != '~')
                window[i] += 32;
            else if(window[i] > 0x5a && window[i] != '~')
                window[i] -= 32;
        }
        return window;
    }

    // rethrows any throwable as is, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
