/*
 * Expands each unmodified peptide of a PeptideTable into the allowed combinations of variable
 * modification sites, stores the resulting masses in flat parallel arrays, and can later rebuild
 * per-residue masses, deltas or type bitmasks for any one stored combination. initTables
 * precomputes, per modification type, every subset of candidate sites up to that type's limit,
 * packed into longs. generate calls computeModMasses for each peptide on worker threads and
 * collects the valid states, and sortByMass then reorders the parallel arrays by mass. A state
 * index is a mixed-radix number whose digit for each type picks one subset from that type's table,
 * and index 0 is the empty combination. The get methods repeat the same site scan and decoding, so
 * they must agree with computeModMasses and use the same params and tables.
 */
package edu.umich.andykong.msfragger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

/**
 * params and peptides are assigned from outside, and initTables must run before generate, because
 * computeModMasses reads comboCounts and modCombos, which only initTables builds.
 */
class PeptideGenerator {

    SearchParams params;
    PeptideTable peptides;

    /**
     * Parallel arrays filled by generate and reordered together by sortByMass: entry k has its
     * residue start in seqIndices, its state index in modStates and its modified mass in
     * pepMasses.
     */
    int[] seqIndices;
    int[] modStates;
    float[] pepMasses;
    /**
     * These two are filled from the table's modFlags and modSites only when storeSiteFlags is set;
     * otherwise they stay null.
     */
    boolean[] isNterm;
    boolean[][] isNtermArr;

    /**
     * For each modification type, list position n holds the packed site subsets for a peptide with
     * n candidate sites, in the order enumerate writes them.
     */
    private ArrayList<long[]>[] modCombos;  // precomputed data for mod location states
    /**
     * comboCounts[type][n] is the length of modCombos[type].get(n), or -1 when that count would
     * pass 16777214 and no table was built.
     */
    private int[][] comboCounts;

    private int writeIndex;  // helper for enumerate()
    /**
     * Incremented from several worker tasks at once, so a LongAdder is used instead of a plain
     * counter.
     */
    private LongAdder overflowCount;

    public PeptideGenerator() {
    }

    /**
     * Multiplies n down through n-k+1, then divides by 1..k in turn; each quotient is exact
     * because a product of k consecutive integers is divisible by i! for every i up to k. When k
     * exceeds n the product reaches the factor 0, so binomial(3,5) = 0, while binomial(5,2) =
     * 20/1/2 = 10.
     */
    private static int binomial(int n, int k) {
        long ret = 1;
        int i;
        for (i = n; i > n - k; i--) {
            ret = ret * i;
        }
        for (i = 1; i <= k; i++) {
            ret = ret / i;
        }
        return (int) ret;
    }

    /**
     * Runs two parallel passes: per-chunk stores of valid modified states, then a copy into flat
     * arrays at precomputed offsets, after which the table's per-peptide arrays are dropped.
     * Checked exceptions from the futures, including ExecutionException wrapping a task failure,
     * leave through rethrowUnchecked.
     */
    public void generate(ExecutorService exec) {
        try {
            ArrayList<Future<PeptideStore>> stores = new ArrayList<>();
            // split peptides to process into params.numThreads chunks
            overflowCount = new LongAdder();

            // build one store per chunk in parallel, holding all modified forms of its peptides

            for (int i2 = 0; i2 < params.numThreads; i2++) {
                // Chunk bounds use long arithmetic so peptide count times thread number can't
                // overflow int; 10 peptides on 3 threads give [0,3), [3,6) and [6,10).
                final int start = (int) ((long) peptides.peptideLengths.length * i2 / params.numThreads);
                final int end = (int) ((long) peptides.peptideLengths.length * (i2 + 1) / params.numThreads);

                final PeptideGenerator self = this;
                stores.add(exec.submit(() -> {
                    PeptideStore store = new PeptideStore();
                    for (int idx = start; idx < end; idx++) {
                        // Element i is the mass delta of state i; invalid states hold -1e9, which
                        // the -1e8 test below rejects.
                        float[] mods = self.computeModMasses(self.peptides.starts[idx], self.peptides.peptideLengths[idx], self.peptides.residues);
                        for (int i = 0; i < mods.length; i++) {
                            if (mods[i] > -1.0e8) { // if this mod state is valid
                                int count = store.allocate();
                                store.setLength(count, self.peptides.peptideLengths[idx]);
                                // Only the state index is kept; the get methods rebuild the
                                // modified sites from it later.
                                store.setPacked(count, i);
                                store.setStart(count, self.peptides.starts[idx]);
                                // The stored mass is the unmodified peptide mass plus the delta,
                                // which already includes the fixed and terminal modifications.
                                store.setScore(count, self.peptides.masses[idx] + mods[i]);

                                if (params.storeSiteFlags) {
                                    store.setFlag(count, self.peptides.modFlags[idx]);
                                }
                                if (params.storeSiteFlags) {
                                    store.setBits(count, self.peptides.modSites[idx]);
                                }

                            }
                        }
                    }

                    return store;
                }));
            }

            // concatenate data into 1 store

            long numEntries = 0;
            // Futures are read in submission order; get blocks until that chunk finishes, and the
            // second call returns the same store.
            for (int i = 0; i < params.numThreads; i++) {
                stores.get(i).get();  // Wait for computation to finish
                numEntries += stores.get(i).get().count;  // Total up all the store info
            }

            // The flat arrays are int-indexed, so the run stops when the total exceeds
            // Integer.MAX_VALUE.
            if (numEntries > Integer.MAX_VALUE) {
                System.err.print(
                    "Too many peptides were generated " + numEntries + "! Could not continue." +
                        " The limit is approximately 2 billion peptides. \n" +
                        "If running using FragPipe: in MSFragger tab, use “Split database” option (requires python; see Configuration page of FragPipe). " +
                        "Set “Split database” parameter to 2. If the program continues to crash, gradually increase the " +
                        "“Split database” value (e.g. to 4, then to 8, etc.) until the program runs successfully.\n" +
                        "Alternatively, or in combination with the “Split database” option, consider the following options: " +
                        "reduce the number of variable modifications specified; reduce the range of allowed peptide length (from 7-50 to e.g. 7-35).\n");
                System.exit(1);

            }

            System.out.println("Generated " + numEntries + " modified peptides.");
            // overflowCount counts peptides whose state count was over the limit as well as those
            // cut off at maxVariableModsCombinations.
            System.out.println("Number of peptides with more than " + (params.maxVariableModsCombinations - 1) + " modification patterns: " + overflowCount.sum());

            // The check above guarantees the total fits an int, so these casts keep its value.
            seqIndices = new int[(int) numEntries];
            modStates = new int[(int) numEntries];
            pepMasses = new float[(int) numEntries];
            if (params.storeSiteFlags) {
                isNterm = new boolean[(int) numEntries];
            }
            if (params.storeSiteFlags) {
                isNtermArr = new boolean[(int) numEntries][];
            }

            // Offsets are summed in chunk order on this thread, so each copy task writes a
            // disjoint range and entries keep the table's peptide order; counts 5, 7 and 2 give
            // start offsets 0, 5 and 12.
            int offset = 0;
            List<Future<?>> copies = new ArrayList<>(params.numThreads);
            for (int i = 0; i < params.numThreads; i++) {
                PeptideStore s = stores.get(i).get();
                final int sti = offset;
                copies.add(
                    exec.submit(() -> {
                        int from = 0;
                        for (int to = sti; from < s.count; to++, from++) {
                            seqIndices[to] = s.getStart(from);
                            modStates[to] = s.getPacked(from);
                            pepMasses[to] = s.getScore(from);
                            if (params.storeSiteFlags) {
                                isNterm[to] = s.getFlag(from);
                            }
                            if (params.storeSiteFlags) {
                                isNtermArr[to] = s.getBits(from);
                            }
                        }
                        // Each store is released by its own copy task once its entries are in the
                        // flat arrays.
                        s.release();// Done with store
                    })
                );
                offset += stores.get(i).get().count;
            }

            // Every copy must finish before the table arrays are cleared and before any caller
            // reads the flat arrays.
            for (Future<?> copy : copies) {
                copy.get();
            }

            // Each state now holds its own start, so the per-peptide arrays are dropped; a second
            // generate on the same table would find them null.
            peptides.starts = null;
            peptides.peptideLengths = null;
            peptides.masses = null;
            peptides.modFlags = null;
            peptides.modSites = null;

        } catch (Throwable thrown) {
            // The returned value is never used; writing throw lets the compiler see that the
            // method ends here.
            throw rethrowUnchecked(thrown);
        }
    }


    // Each entry packs the chosen site indices (8 bits each) above a 3-bit count of sites.
    private void enumerate(int nPositions, int firstIndex, int curDepth, int maxDepth, int[] curGroup,
                           long[] comboStore) {
        // Writes subsets in pre-order, the current subset first and then each extension with a
        // larger index, so entry 0 of every table is the empty subset. The first chosen index
        // lands in the highest byte. For 3 positions and maxDepth 2 the seven entries are {}, {0},
        // {0,1}, {0,2}, {1}, {1,2}, {2}, and {1,2} packs as (((1<<8)|2)<<3)|2 = 2066.
        if (curDepth > maxDepth) {
            return;
        }

        long cur = 0;
        for (int i = 0; i < curDepth; i++) {
            cur = (cur << 8) | curGroup[i];
        }
        // writeIndex is shared across the recursion and must be reset to 0 before each top-level
        // call, as initTables does.
        comboStore[writeIndex++] = ((cur << 3) | curDepth);
        if (curDepth == maxDepth) {
            return;
        }

        // Starting at firstIndex keeps indices ascending, so each subset is written exactly once.
        for (int i = firstIndex; i < nPositions; i++) {
            curGroup[curDepth] = i;
            enumerate(nPositions, i + 1, curDepth + 1, maxDepth, curGroup, comboStore);
        }
    }

    /**
     * For each modification type, builds a table for each candidate-site count from 0 upward until
     * the subset count would pass 16777214; columns past that stay -1.
     */
    void initTables() {
        int[] maximumModsLoc = this.params.maxModsPerType;
        this.comboCounts = new int[maximumModsLoc.length][128];
        this.modCombos = new ArrayList[maximumModsLoc.length];

        Arrays.setAll(this.modCombos, idx -> new ArrayList());

        for (int i = 0; i < maximumModsLoc.length; i++) {
            int maxModNum = maximumModsLoc[i];
            int[] tempSubset = new int[maxModNum];

            Arrays.fill(comboCounts[i], -1);

            outer:
            for (int possible1 = 0; possible1 < 128; possible1++) {
                int combinationCount = 0;
                // Sums C(n,0) through C(n,max), stopping early once the limit is passed; 10 sites
                // with at most 3 mods give 1+10+45+120 = 176 subsets.
                for (int k = 0; k <= maxModNum && combinationCount <= 0xffffff - 1; k++) {
                    combinationCount += binomial(possible1, k);
                }
                if (combinationCount > 0xffffff - 1) {
                    // The sum never shrinks as n grows, so the first n over the limit ends the
                    // search for this type; break outer leaves only the site-count loop, not the
                    // loop over types.
                    break outer;
                }
                comboCounts[i][possible1] = combinationCount;
                // Tables are added in order of n, so the list index equals the site count that
                // computeModMasses uses as a key.
                modCombos[i].add(new long[combinationCount]);

                writeIndex = 0;
                enumerate(possible1, 0, 0, maxModNum, tempSubset, modCombos[i].get(possible1));
            }
        }

    }

    /**
     * Returns, for each residue of the peptide, whether it may carry a modification under the
     * current labileSearchMode.
     */
    static boolean[] selectMask(byte[] seq, int seqIdx, int length, boolean isNterm, SearchParams params) {
        // NGLYCAN reads a window from PeptideIndex.extractWindow and maps sequon matches back onto
        // the peptide; any mode without a case falls through to an all-true mask, like OFF without
        // restrictResidues.
        switch (params.labileSearchMode) {
            case NGLYCAN:
                byte[] preCleavage = PeptideIndex.extractWindow(seq, seqIdx, length, 2, isNterm);
                return findNGlycanSites(preCleavage, length, isNterm);
            case LABILE:
                return mapResidues(seq, seqIdx, length, params.residueMask);
            case OFF:
                if (params.restrictResidues) {
                    return mapResidues(seq, seqIdx, length, params.residueMask);
                } else {
                    boolean[] results = new boolean[length];
                    Arrays.fill(results, true);
                    return results;
                }
        }
        boolean[] results = new boolean[length];
        Arrays.fill(results, true);
        return results;
    }

    /**
     * Looks for N, then a residue other than P, then S or T, and marks the N's peptide position.
     * cut lives for a single step: it is set right after an N and is tested and cleared on the
     * next residue. offset counts the window residues that lie outside the peptide.
     */
    static boolean[] findNGlycanSites(byte[] preCleavage, int length, boolean isNterm) {

        boolean cut = false, afterN = false;
        boolean[] mask = new boolean[length];
        final int offset = preCleavage.length - length;
        if (isNterm) {
            for (int i = preCleavage.length - 1; i >= 0; i--) {
                byte ch = preCleavage[i];
                if (cut) {

                    // match NXS NXT
                    if (ch == 'S' || ch == 'T') {
                        // In the backward scan i is the S or T and the N sits two slots later in
                        // the array; subtracting offset turns that window index into a peptide
                        // index.
                        mask[i + 2 - offset] = true;
                    }

                    cut = false;
                }
                if (afterN) {
                    // This runs before afterN is updated, so it sees whether the previous residue
                    // was N.
                    cut = ch != 'P';
                }

                afterN = ch == 'N';
            }
        } else {
            for (int i = 0; i < preCleavage.length; i++) {
                byte ch = preCleavage[i];
                if (cut) {

                    // match NXS NXT
                    if (ch == 'S' || ch == 'T') {
                        // The forward scan uses the window index as the peptide index; N, A, S at
                        // 0..2 sets mask[0] when S is read at i = 2.
                        mask[i - 2] = true;
                    }

                    cut = false;
                }
                if (afterN) {
                    cut = ch != 'P';
                }

                afterN = ch == 'N';
            }
        }

        return mask;
    }

    /**
     * Returns the first set position when isNterm is true and the last one otherwise, or -1 when
     * none is set.
     */
    static int findSetIndex(boolean[] arr, boolean isNterm) {
        if (isNterm) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i]) {
                    return i;
                }
            }
        } else {
            for (int i = arr.length - 1; i >= 0; i--) {
                if (arr[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Each residue byte is used as an index into map, so map needs an entry for every byte value
     * in the slice.
     */
    static boolean[] mapResidues(byte[] seq, int seqIdx, int length, boolean[] map) {
        boolean[] results = new boolean[length];
        for (int i = seqIdx; i < seqIdx + length; i++) {
            results[i - seqIdx] = map[seq[i]];
        }
        return results;
    }

    /**
     * Returns one mass delta per state index, whose mixed-radix digits use radix
     * comboCounts[type][sites] per type; invalid states hold -1e9. When a type has too many sites,
     * or the radices multiply past 16777214, only state 0 with the shared fixed delta is returned.
     */
    private float[] computeModMasses(int seqIdx, int length, byte[] seq) {

        boolean[] seen = new boolean[length];
        float[] modMasses = new float[length];
        int[] modCounts = new int[params.modSiteMasks.size()];
        int[] mappedMods = new int[params.modSiteMasks.size()];
        int[] indices = new int[params.modSiteMasks.size()];
        int[] modSiteLoc = new int[length * params.modSiteMasks.size()];

        // curTotal is the delta every state shares: terminal, protein-terminal and per-residue
        // fixed diffs.
        float curTotal = 0;
        modMasses[0] += params.nTermDiff;
        modMasses[length - 1] += params.cTermDiff;
        // A first residue byte below 'A' or a last one above 'Z' adds the protein terminal diffs.
        if (seq[seqIdx] < 'A') {
            modMasses[0] += params.proteinNTermDiff;
        }
        if (seq[seqIdx + length - 1] > 'Z') {
            modMasses[length - 1] += params.proteinCTermDiff;
        }
        for (int i = 0; i < length; i++) {
            modMasses[i] += params.aminoAcidDiffs[seq[seqIdx + i]];
        }
        for (int i = 0; i < length; i++) {
            curTotal += modMasses[i];
        }
        for (int i = 0; i < length; i++) {

            // compute mapped amino acid
            byte aa = seq[seqIdx + i];
            boolean isAlpha = false, lowerCase = false;
            // Bytes below 'A' or above 'Z' are shifted by 32 onto the uppercase letter, so a mask
            // can match both the shifted and the original code; a byte of 33 becomes 65 and also
            // tests mask[33].
            if (aa < 'A') {
                lowerCase = true;
                isAlpha = true;
                aa += 32;
            } else if (aa > 'Z') {
                isAlpha = true;
                aa -= 32;
            }

            for (int j = 0; j < params.modSiteMasks.size(); j++) {
                byte[] mask = params.modSiteMasks.get(j);
                boolean valid = false;
                valid |= mask[aa] != 0;
                if (isAlpha) {
                    if (lowerCase) {
                        valid |= mask[aa - 32] != 0;
                    } else {
                        valid |= mask[aa + 32] != 0;
                    }
                }
                // The upper half of each mask, offset by 128, is tested only at the first residue
                // (shifted down 32) and the last (shifted up 32); an uppercase 'A' reads mask[161]
                // first and mask[225] last.
                if (i == 0) {
                    valid |= mask[aa - 32 + 128] != 0;
                }
                if (i == length - 1) {
                    valid |= mask[(aa + 32) + 128] != 0;
                }

                if (valid) {
                    // Candidate positions for type j fill slots j*length upward, so modCounts[j]
                    // ends as that type's site count.
                    modSiteLoc[length * j + modCounts[j]++] = i;
                }
            }
        }

        {
            // A Long holds the product so it can't wrap before the check after each factor, and
            // null marks the fallback; a -1 column reaches it without incrementing overflowCount.
            Long total = 1L;
            for (int i = 0; i < params.modSiteMasks.size() && total != null; i++) {
                mappedMods[i] = comboCounts[i][modCounts[i]];
                if (mappedMods[i] < 0) {
                    total = null;
                } else {
                    total *= mappedMods[i];
                }

                if (total != null && total > 16777215 - 1) {
                    overflowCount.increment();
                    total = null;
                }
            }

            float[] ret;
            int validCount = 0;
            if (total == null) {
                ret = new float[]{curTotal};
            } else {
                ret = new float[total.intValue()];
                Arrays.fill(ret, -1e9f);
                // Digits come out lowest type first; with radices {4, 3}, base 7 gives indices {3,
                // 1}.
                for (int base = 0; base < total; base++) {

                    int tempBase = base;
                    boolean valid = true;
                    // seen marks residues already given a variable mod in this state, so it is
                    // cleared for every state.
                    Arrays.fill(seen, false);
                    for (int i = 0; i < params.modSiteMasks.size(); i++) {
                        indices[i] = tempBase % mappedMods[i];
                        tempBase /= mappedMods[i];
                    }

                    float curMass = 0;
                    int curSum = 0;
                    for (int i = 0; i < params.modSiteMasks.size() && valid; i++) {
                        // The entry's low 3 bits are its site count; the bytes above them are
                        // slots into modSiteLoc, not residue positions.
                        long cur = modCombos[i].get(modCounts[i])[indices[i]];

                        int modNum = (int) (cur & 7L);

                        curSum += modNum;
                        // The sum over all types is checked, so a state can fail even when each
                        // type is within its own limit.
                        if (curSum > params.maxVariableModsPerPeptide) {
                            valid = false;
                        }
                        curMass += modNum * params.varModMasses[i];

                        // A subset never repeats a slot within one type, so a clash can only come
                        // from two types choosing the same residue.
                        if (!params.allowMultipleVariableModsOnResidue) {
                            cur >>= 3;
                            for (int j2 = 0; j2 < modNum && valid; j2++) {
                                int curLoc = (int) (cur & 255L);
                                if (seen[modSiteLoc[i * length + curLoc]]) {
                                    valid = false;
                                }
                                seen[modSiteLoc[i * length + curLoc]] = true;
                                cur >>= 8;
                            }
                        }
                    }

                    if (!valid) {
                        ret[base] = -1.0e9f;
                    } else {
                        // Index 0 picks the empty subset of every type, so when valid ret[0]
                        // equals curTotal.
                        ret[base] = curTotal + curMass;

                        validCount++;

                        // Once more than maxVariableModsCombinations valid states are found, the array is
                        // returned as is. Later slots keep -1e9, so generate skips them.
                        if (validCount > params.maxVariableModsCombinations) {
                            overflowCount.increment();
                            return ret;
                        }
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Rebuilds per-residue masses for state modNum: the fixed per-position diffs plus each type's
     * variable mass on its chosen residues. The site scan and decoding repeat computeModMasses
     * step for step, which keeps modNum naming the same state.
     */
    public float[] getModifiedMasses(int seqIdx, int length, byte[] seq, int modNum) {

        boolean[] seen = new boolean[length];
        float[] modMasses = new float[length];
        int[] modCounts = new int[params.modSiteMasks.size()];
        int[] mappedMods = new int[params.modSiteMasks.size()];
        int[] indices = new int[params.modSiteMasks.size()];
        int[] modSiteLoc = new int[length * params.modSiteMasks.size()];

        modMasses[0] += params.nTermDiff;
        modMasses[length - 1] += params.cTermDiff;
        if (seq[seqIdx] < 'A') {
            modMasses[0] += params.proteinNTermDiff;
        }
        if (seq[seqIdx + length - 1] > 'Z') {
            modMasses[length - 1] += params.proteinCTermDiff;
        }
        for (int i = 0; i < length; i++) {
            modMasses[i] += params.aminoAcidDiffs[seq[seqIdx + i]];
        }
        // State 0 is the empty combination, so only fixed diffs apply.
        if (modNum == 0) {
            return modMasses;
        }
        for (int i = 0; i < length; i++) {

            // compute mapped amino acid
            byte aa = seq[seqIdx + i];
            boolean isAlpha = false, lowerCase = false;
            if (aa < 'A') {
                lowerCase = true;
                isAlpha = true;
                aa += 32;
            } else if (aa > 'Z') {
                isAlpha = true;
                aa -= 32;
            }

            for (int j = 0; j < params.modSiteMasks.size(); j++) {
                byte[] mask = params.modSiteMasks.get(j);
                boolean valid = false;
                valid |= mask[aa] != 0;
                if (isAlpha) {
                    if (lowerCase) {
                        valid |= mask[aa - 32] != 0;
                    } else {
                        valid |= mask[aa + 32] != 0;
                    }
                }
                if (i == 0) {
                    valid |= mask[aa - 32 + 128] != 0;
                }
                if (i == length - 1) {
                    valid |= mask[(aa + 32) + 128] != 0;
                }

                if (valid) {
                    modSiteLoc[length * j + modCounts[j]++] = i;
                }
            }
        }

        {
            int total = 1;
            for (int i = 0; i < params.modSiteMasks.size() && total > 0; i++) {
                mappedMods[i] = comboCounts[i][modCounts[i]];
                if (mappedMods[i] < 0) {
                    total = -1;
                } else {
                    total *= mappedMods[i];
                }

                if (total > 16777215 - 1) {
                    total = -1;
                }
            }

            float[] ret = null;

            // A total of 1 means no candidate sites and -1 means the fallback; either way
            // computeModMasses produced only state 0, so a nonzero modNum can't be decoded.
            if (total <= 1) {
                System.err.println("Error! Requesting modified version of unmodifiable peptide");
                System.exit(1);
            } else {
                ret = new float[length];

                int base = modNum;
                boolean valid = true;
                Arrays.fill(seen, false);
                for (int i = 0; i < params.modSiteMasks.size(); i++) {
                    indices[i] = base % mappedMods[i];
                    base /= mappedMods[i];
                }

                int curSum = 0;
                for (int i = 0; i < params.modSiteMasks.size() && valid; i++) {
                    long cur = modCombos[i].get(modCounts[i])[indices[i]];

                    int modNum2 = (int) (cur & 7L);

                    curSum += modNum2;
                    if (curSum > params.maxVariableModsPerPeptide) {
                        valid = false;
                    }

                    cur >>= 3;
                    // Residues are walked here even when several mods per residue are allowed,
                    // since each needs its mass; a residue picked by two types gets both.
                    for (int j2 = 0; j2 < modNum2 && valid; j2++) {
                        int curLoc = (int) (cur & 255L);
                        if (seen[modSiteLoc[i * length + curLoc]] && !params.allowMultipleVariableModsOnResidue) {
                            valid = false;
                        }
                        seen[modSiteLoc[i * length + curLoc]] = true;
                        ret[modSiteLoc[i * length + curLoc]] += params.varModMasses[i];
                        cur >>= 8;
                    }
                }

                if (!valid) {
                    System.err.println("Error! Requesting illegal modified peptide due to conflict");
                    System.exit(1);
                }
                // Fixed diffs are added after the variable masses, so every residue ends with
                // both.
                for (int i = 0; i < length; i++) {
                    ret[i] += modMasses[i];
                }
            }

            return ret;
        }
    }


    /**
     * Same decoding as getModifiedMasses, but only the variable deltas: ret aliases the
     * zero-filled modMasses and no fixed diffs are added, so state 0 returns all zeros.
     */
    public float[] getModDeltas(int seqIdx, int length, byte[] seq, int modNum) {

        boolean[] seen = new boolean[length];
        float[] modMasses = new float[length];
        int[] modCounts = new int[params.modSiteMasks.size()];
        int[] mappedMods = new int[params.modSiteMasks.size()];
        int[] indices = new int[params.modSiteMasks.size()];
        int[] modSiteLoc = new int[length * params.modSiteMasks.size()];

        if (modNum == 0) {
            return modMasses;
        }
        for (int i = 0; i < length; i++) {

            // compute mapped amino acid
            byte aa = seq[seqIdx + i];
            boolean isAlpha = false, lowerCase = false;
            if (aa < 'A') {
                lowerCase = true;
                isAlpha = true;
                aa += 32;
            } else if (aa > 'Z') {
                isAlpha = true;
                aa -= 32;
            }

            for (int j = 0; j < params.modSiteMasks.size(); j++) {
                byte[] mask = params.modSiteMasks.get(j);
                boolean valid = false;
                valid |= mask[aa] != 0;
                if (isAlpha) {
                    if (lowerCase) {
                        valid |= mask[aa - 32] != 0;
                    } else {
                        valid |= mask[aa + 32] != 0;
                    }
                }
                if (i == 0) {
                    valid |= mask[aa - 32 + 128] != 0;
                }
                if (i == length - 1) {
                    valid |= mask[(aa + 32) + 128] != 0;
                }

                if (valid) {
                    modSiteLoc[length * j + modCounts[j]++] = i;
                }
            }
        }

        {
            int total = 1;
            for (int i = 0; i < params.modSiteMasks.size() && total > 0; i++) {
                mappedMods[i] = comboCounts[i][modCounts[i]];
                if (mappedMods[i] < 0) {
                    total = -1;
                } else {
                    total *= mappedMods[i];
                }

                if (total > 16777215 - 1) {
                    total = -1;
                }
            }

            float[] ret = modMasses;

            if (total <= 1) {
                System.err.println("Error! Requesting modified version of unmodifiable peptide");
                System.exit(1);
            } else {

                int base = modNum;
                boolean valid = true;
                Arrays.fill(seen, false);
                for (int i = 0; i < params.modSiteMasks.size(); i++) {
                    indices[i] = base % mappedMods[i];
                    base /= mappedMods[i];
                }

                int curSum = 0;
                for (int i = 0; i < params.modSiteMasks.size() && valid; i++) {
                    long cur = modCombos[i].get(modCounts[i])[indices[i]];

                    int modNum2 = (int) (cur & 7L);

                    curSum += modNum2;
                    if (curSum > params.maxVariableModsPerPeptide) {
                        valid = false;
                    }

                    cur >>= 3;
                    for (int j2 = 0; j2 < modNum2 && valid; j2++) {
                        int curLoc = (int) (cur & 255L);
                        if (seen[modSiteLoc[i * length + curLoc]] && !params.allowMultipleVariableModsOnResidue) {
                            valid = false;
                        }
                        seen[modSiteLoc[i * length + curLoc]] = true;
                        ret[modSiteLoc[i * length + curLoc]] += params.varModMasses[i];
                        cur >>= 8;
                    }
                }

                if (!valid) {
                    System.err.println("Error! Requesting illegal modified peptide due to conflict");
                    System.exit(1);
                }
            }

            return ret;
        }
    }


    /**
     * Same decoding again, but sets bit i of a residue's short for each type i placed on it; the
     * compound |= narrows to short, so only types 0 to 15 can show.
     */
    public short[] getModBitmask(int seqIdx, int length, byte[] seq, int modNum) {

        boolean[] seen = new boolean[length];
        short[] modBitmask = new short[length];
        int[] modCounts = new int[params.modSiteMasks.size()];
        int[] mappedMods = new int[params.modSiteMasks.size()];
        int[] indices = new int[params.modSiteMasks.size()];
        int[] modSiteLoc = new int[length * params.modSiteMasks.size()];

        if (modNum == 0) {
            return modBitmask;
        }
        for (int i = 0; i < length; i++) {

            // compute mapped amino acid
            byte aa = seq[seqIdx + i];
            boolean isAlpha = false, lowerCase = false;
            if (aa < 'A') {
                lowerCase = true;
                isAlpha = true;
                aa += 32;
            } else if (aa > 'Z') {
                isAlpha = true;
                aa -= 32;
            }

            for (int j = 0; j < params.modSiteMasks.size(); j++) {
                byte[] mask = params.modSiteMasks.get(j);
                boolean valid = false;
                valid |= mask[aa] != 0;
                if (isAlpha) {
                    if (lowerCase) {
                        valid |= mask[aa - 32] != 0;
                    } else {
                        valid |= mask[aa + 32] != 0;
                    }
                }
                if (i == 0) {
                    valid |= mask[aa - 32 + 128] != 0;
                }
                if (i == length - 1) {
                    valid |= mask[(aa + 32) + 128] != 0;
                }

                if (valid) {
                    modSiteLoc[length * j + modCounts[j]++] = i;
                }
            }
        }

        {
            int total = 1;
            for (int i = 0; i < params.modSiteMasks.size() && total > 0; i++) {
                mappedMods[i] = comboCounts[i][modCounts[i]];
                if (mappedMods[i] < 0) {
                    total = -1;
                } else {
                    total *= mappedMods[i];
                }

                if (total > 16777215 - 1) {
                    total = -1;
                }
            }

            short[] ret = modBitmask;

            if (total <= 1) {
                System.err.println("Error! Requesting modified version of unmodifiable peptide");
                System.exit(1);
            } else {

                int base = modNum;
                boolean valid = true;
                Arrays.fill(seen, false);
                for (int i = 0; i < params.modSiteMasks.size(); i++) {
                    indices[i] = base % mappedMods[i];
                    base /= mappedMods[i];
                }

                int curSum = 0;
                for (int i = 0; i < params.modSiteMasks.size() && valid; i++) {
                    long cur = modCombos[i].get(modCounts[i])[indices[i]];

                    int modNum2 = (int) (cur & 7L);

                    curSum += modNum2;
                    if (curSum > params.maxVariableModsPerPeptide) {
                        valid = false;
                    }

                    cur >>= 3;
                    for (int j2 = 0; j2 < modNum2 && valid; j2++) {
                        int curLoc = (int) (cur & 255L);
                        if (seen[modSiteLoc[i * length + curLoc]] && !params.allowMultipleVariableModsOnResidue) {
                            valid = false;
                        }
                        seen[modSiteLoc[i * length + curLoc]] = true;
                        // Types 0 and 2 on one residue give 0b101 = 5.
                        ret[modSiteLoc[i * length + curLoc]] |= (1 << i);
                        cur >>= 8;
                    }
                }

                if (!valid) {
                    System.err.println("Error! Requesting illegal modified peptide due to conflict");
                    System.exit(1);
                }
            }

            return ret;
        }
    }

    /**
     * Packs each mass's float bits into the high 32 bits and its old index into the low 32, sorts
     * the longs, then gathers every parallel array through the recovered indices. Equal masses
     * fall back to index order, so they keep their generation order.
     */
    void sortByMass() {

        long[] tmpPepMasses = new long[pepMasses.length];
        for (int l = 0; l < tmpPepMasses.length; l++) {
            // For non-negative masses the IEEE bit pattern grows with the value, so long order
            // matches mass order; 1.0f at index 5 packs to 0x3F80000000000005. The index is
            // non-negative, so adding it never carries into the mass bits.
            tmpPepMasses[l] = (((long) Float.floatToIntBits(pepMasses[l])) << 32) + l;
        }

        Arrays.parallelSort(tmpPepMasses);

        float[] pepMasses2 = new float[tmpPepMasses.length];
        int[] modStates2 = new int[tmpPepMasses.length];
        int[] seqIndices2 = new int[tmpPepMasses.length];
        // These are allocated even when storeSiteFlags is off. They are assigned only
        // when the flag is set.
        boolean[] isNterm2 = new boolean[tmpPepMasses.length];
        boolean[][] isNtermArr2 = new boolean[tmpPepMasses.length][];

        for (int l = 0; l < tmpPepMasses.length; l++) {
            // the low 32 bits hold the original index
            int index = (int) (tmpPepMasses[l] & 0xffffffffL);
            pepMasses2[l] = pepMasses[index];
            modStates2[l] = modStates[index];
            seqIndices2[l] = seqIndices[index];
            if (params.storeSiteFlags) {
                isNterm2[l] = isNterm[index];
            }
            if (params.storeSiteFlags) {
                isNtermArr2[l] = isNtermArr[index];
            }
        }

        pepMasses = pepMasses2;
        modStates = modStates2;
        seqIndices = seqIndices2;
        if (params.storeSiteFlags) {
            isNterm = isNterm2;
        }
        if (params.storeSiteFlags) {
            isNtermArr = isNtermArr2;
        }

        // Exits if the packed ordering did not yield ascending masses.
        for (int l = 1; l < pepMasses.length; l++) {
            if (pepMasses[l] < pepMasses[l - 1]) {
                System.err.println("pepMasses not sorted ascending: " + l + " " + pepMasses[l]
                    + " " + pepMasses[l - 1]);
                System.exit(1);
            }
        }
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is unchecked, so any
     * Throwable, checked or not, is thrown unchanged rather than wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
