/*
 * Builds an in-memory fragment index over a peptide table, in slices sized to fit a memory budget.
 * initialize loads the peptide table and derives the bin width, the memory budget and the bin
 * count. It then calls generateIndexPieces, which cuts the peptide range into slices whose
 * estimated index size fits that budget. loadIndexPiece builds one slice in two parallel passes:
 * tasks count how many fragments each peptide sub-range puts in every bin, those counts become
 * per-task write offsets, and matching fill tasks write into bin arrays of exactly the right size.
 * A decoy index is built alongside the forward one only when localizeDeltaMass is set, and
 * releaseBinData drops the forward bins.
 */
package edu.umich.andykong.msfragger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import lombok.SneakyThrows;

public class FragmentIndexer extends FragmentIndex {

    /**
     * Each bin's array is sized by loadIndexPiece to exactly the number of fragments its counting
     * pass found, so the count and fill steps must cover the same ions.
     */
    long[][] fragmentIndex;         // bins of fragment index
    /**
     * Built only when localizeDeltaMass is set, with bin sizes taken from spareBins.
     */
    long[][] decoyFragmentIndex;    // bins of decoy fragment index
    private final SearchParams params;

    /**
     * The superclass and params get the same SearchParams, and initialize writes binWidth and
     * availableMemoryMb back into it.
     */
    public FragmentIndexer(SearchParams searchParam) {
        super(searchParam);
        params = searchParam;
    }

    // Initialize fragment indexes.
    @Override
    public void initialize(ExecutorService es, int preprocessMemory) {
        // Minus one marks that no slice's bins are built yet; loadIndexPiece sets it only after every
        // fill task has finished.
        loadedPieceIndex = -1; // no slices are loaded

        // create peptide index
        fragmentTable = new PeptideIndex(params);
        // The peptide table must be loaded here, before anything below reads its masses, offsets
        // and lengths.
        fragmentTable.load(es);

        // find bin width
        if(params.fragmentMassUnits == 0)
            params.binWidth = params.fragmentMassTolerance;
        else if (params.fragmentMassUnits == 1) {
            // Unit 1 is a relative tolerance in ppm, turned into one fixed width at a reference
            // m/z: 5000 when instrumentType is 1, otherwise REFERENCE_MZ. With unit 0 the
            // tolerance itself is the width.
            double referenceMz;
            if (params.instrumentType == 1)
                referenceMz = 5000;
            else
                referenceMz = SearchParams.REFERENCE_MZ;
            // Example: 20 ppm at 5000 m/z gives 20 * 5000 * 1e-6 = 0.1 Da. A unit code other than
            // 0 or 1 leaves binWidth as it was.
            params.binWidth = params.fragmentMassTolerance * referenceMz * 1e-6;
        }

        // Find total memory available for this search
        double availableMemory = (Runtime.getRuntime().maxMemory() - 12L * fragmentTable.peptideOffsets.length)/Math.pow(2, 20) - preprocessMemory;
        // The budget in MiB is the JVM maximum heap, minus 12 bytes per peptide entry, minus
        // preprocessMemory, and only 80% of that is kept. Example: a 16384 MiB heap with a
        // negligible peptide cost and 2048 for preprocessing gives (16384 - 2048) * 0.8 ≈ 11469
        // MiB.
        availableMemory *= 0.8; // use only 80% of it
        // A budget under 1 GiB ends the program instead of attempting a search.
        if(availableMemory < 1024) {
            System.err.println("Insufficient memory!");
            System.exit(1);
        }
        // Stored on params because generateIndexPieces sizes the slices from it.
        params.availableMemoryMb = availableMemory;

        System.out.printf("Selected fragment index width %.2f Da.\n", params.binWidth);
        binWidth = params.binWidth;

        // The largest ion mass offset and the largest precursor shift both widen the top bin, so
        // the heaviest fragment of the heaviest peptide still lands inside the array.
        double maxMass = 0;
        for(FragmentIon ion : params.ionSpecs)
            if(ion.massOffset > maxMass)
                maxMass = ion.massOffset;

        // Shifts count only when precursor matching is on and a shift list exists. Because the
        // maximum starts at zero, negative shifts never lower it.
        double maxPrecursorShift = 0;
        if(params.matchPrecursor && params.precursorShifts != null)
            for(double shift : params.precursorShifts)
                if(shift > maxPrecursorShift)
                    maxPrecursorShift = shift;


        // Initialize the slices.
        long binCountLong = (long) ((fragmentTable.masses[fragmentTable.masses.length - 1] + params.cTermMass + params.nTermMass + maxPrecursorShift + maxMass) /binWidth) + 1;
        // The bin count is computed in long so that an oversized mass range is reported and exits
        // instead of wrapping when cast to int. The last entry of masses is taken as the upper
        // peptide mass. Example: 5000 Da plus about 20 Da of terminal masses and offsets at 0.01
        // Da width gives 502,001 bins.
        if (binCountLong > Integer.MAX_VALUE) {
            System.err.printf("Bin count %d is larger than the maximum value of int (%d).\n", binCountLong, Integer.MAX_VALUE);
            System.exit(1);
        }

        binCount = (int)binCountLong;

        // Slice planning relies on availableMemoryMb and binWidth having been set above.
        generateIndexPieces(es);
    }

    @Override
    @SneakyThrows
    public void loadIndexPiece(ExecutorService es, int slice) {
        // Fill the fragment index bins.
        final int sliceSize = pieceEndBins[slice] - pieceStartBins[slice];
        final int sliceTaskCount = 4 * params.numThreads;
        // Count the number of fragments that belong in each bin.
        ArrayList<Future<int[]>> forwardBinCountFutures = new ArrayList<>();
        ArrayList<Future<int[]>> decoyBinCountFutures = new ArrayList<>();

        for(int t = 0; t < sliceTaskCount; t++) {
            // start and end are peptide indexes, not bin indexes. The long arithmetic keeps
            // sliceSize * t from overflowing, and the last task ends exactly at the slice end.
            // Example: 1000 peptides and 8 tasks give ranges of 125.
            final int start = pieceStartBins[slice] + (int)((long)sliceSize * t / sliceTaskCount);
            final int end = pieceStartBins[slice] + (int)((long)sliceSize * (t + 1) / sliceTaskCount);
            // Decoy counts run only when a decoy index will be built, so decoyBinCountFutures
            // stays empty otherwise.
            forwardBinCountFutures.add(es.submit(() -> forwardBinCounts(start, end)));
            if(params.localizeDeltaMass)
                decoyBinCountFutures.add(es.submit(() -> decoyBinCounts(start, end)));
        }
        // Obtain the respective indexes and sums.
        binSizes = new int[binCount];
        // Turns each task's per-bin counts into that task's starting offsets. In every bin, a
        // task's array entry is overwritten with the total from earlier tasks, while binSizes
        // accumulates the full total. Example: bin 7 with counts 3 and 2 from tasks 0 and 1 gives
        // offsets 0 and 3 and a bin size of 5.
        for (Future<int[]> binCountFuture : forwardBinCountFutures) {
            int[] binCount = binCountFuture.get();
            // Here the local array shadows the binCount field, so this.binCount is the number of
            // bins.
            for(int i = 0; i < this.binCount; i++) {
                final int binSum = binCount[i];
                binCount[i] = binSizes[i];
                binSizes[i] += binSum;
            }
        }
        // Create forward bins.
        fragmentIndex = new long[binCount][];
        // Each bin is allocated at its exact final size, so fill tasks write into disjoint ranges
        // of the same arrays without locking.
        for (int i = 0; i < binCount; i++)
            fragmentIndex[i] = new long[binSizes[i]];

        if(params.localizeDeltaMass) {
            // spareBins plays the role of binSizes for the decoy index and goes through the same
            // offset conversion.
            spareBins = new int[binCount];
            for (Future<int[]> binCountFuture : decoyBinCountFutures) {
                int[] binCount = binCountFuture.get();
                for (int i = 0; i < this.binCount; i++) {
                    final int binSum = binCount[i];
                    binCount[i] = spareBins[i];
                    spareBins[i] += binSum;
                }
            }

            // Create decoy bins.
            decoyFragmentIndex = new long[binCount][];
            for (int i = 0; i < binCount; i++)
                decoyFragmentIndex[i] = new long[spareBins[i]];
        }

        List<Future<?>> futures = new ArrayList<>(sliceTaskCount * 2);
        // The second pass recomputes the same peptide ranges with identical arithmetic, so fill
        // task t covers exactly the range that counting task t measured.
        for(int t = 0; t < sliceTaskCount; t++) {
            final int start = pieceStartBins[slice] + (int)((long)sliceSize * t / sliceTaskCount);
            final int end = pieceStartBins[slice] + (int)((long)sliceSize * (t + 1) / sliceTaskCount);
            // get returns the same array the offset loop rewrote, so each fill task starts at its
            // own offset in every bin. Each fill variant must add the same ions as the counting
            // variant chosen in forwardBinCounts, since bins have no spare room: labile modes both
            // count and fill the modified ion lists.
            final int[] binCount = forwardBinCountFutures.get(t).get();

            // fill forward bins
            if(params.labileSearchMode != SearchParams.BinMode.OFF)
                futures.add(es.submit(() -> fillAllBins(start, end, binCount)));
            else
                futures.add(es.submit(() -> fillForwardBins(start, end, binCount)));


            // fill decoy bins
            if(params.localizeDeltaMass) {
                final int[] binCountDecoy = decoyBinCountFutures.get(t).get();
                // The per-peptide decoy fill is used only when labile search is off and
                // singleDecoy is unset. Any other setting uses fillDecoyAllBins.
                if(params.labileSearchMode == SearchParams.BinMode.OFF && !params.singleDecoy)
                    futures.add(es.submit(() -> fillDecoyBins(start, end, binCountDecoy)));
                else
                    futures.add(es.submit(() -> fillDecoyAllBins(start, end, binCountDecoy)));
            }
        }

        // loadedPieceIndex is set only once every fill task has finished, so readers never see a
        // half-filled slice as active.
        for(Future<?> future : futures)
            future.get();
        loadedPieceIndex = slice;
    }

    // Discard the fragment index bins of the active slice.
    @Override
    public void releaseBinData() {
        // Clearing the entries before dropping the outer array lets the bin arrays be collected
        // even if other references to the outer array remain.
        Arrays.fill(fragmentIndex, null);
        fragmentIndex = null;
        binSizes = null;
        // Minus one again marks that no slice is active.
        loadedPieceIndex = -1;
        System.gc();
    }

    // THREADED HELPERS
    // Count the number of fragments that belong in each bin for a range of peptides.
    private int[] forwardBinCounts(int start, int end) {
        // A fresh zeroed array per task, with one counter per bin. After it is returned,
        // loadIndexPiece reuses it in place as that task's write offsets.
        int[] binCount = new int[this.binCount];
        // The labile branch also counts primaryModIons and secondaryModIons, matching what
        // fillAllBins adds.
        if(params.labileSearchMode == SearchParams.BinMode.OFF)
            countIonBins(params.primaryIons, params.secondaryIons, start, end, binCount, fragmentTable, params, binWidth);
        else
            countAllIonBins(params.primaryIons, params.secondaryIons, params.primaryModIons, params.secondaryModIons, start, end, binCount, fragmentTable, params, binWidth);
        return binCount;

    }

    private int[] decoyBinCounts(int start, int end) {
        int[] binCount = new int[this.binCount];
        // The decoy count variant depends only on labile mode, while the decoy fill choice also
        // checks singleDecoy.
        if(params.labileSearchMode == SearchParams.BinMode.OFF)
            countMirrorBins(params.primaryIons, params.secondaryIons, start, end, binCount, fragmentTable, params, binWidth);
        else
            countMirrorBinsChecked(params.primaryIons, params.secondaryIons, start, end, binCount, fragmentTable, params, binWidth);
            
        return binCount;
    }

    private void fillForwardBins(int start, int end, int[] binCount) {
        for (int seq = start; seq < end; seq++) {
            // For each peptide this gets its start in peptideBytes, its packed length and variant
            // index, and the masses for that variant. It also makes a copy of its residues with
            // the terminal case flipped, so the shared peptideBytes is never altered while tasks
            // run in parallel.
            int off = fragmentTable.peptideOffsets[seq];
            byte len = PackUtil.length(fragmentTable.peptideLengths[seq]);
            int off2 = PackUtil.variantIndex(fragmentTable.peptideLengths[seq]);
            float[] primaryMasses = fragmentTable.indexBuilder.getModifiedMasses(off, len, fragmentTable.peptideBytes, off2);
            byte[] fragmentBytes = Arrays.copyOfRange(fragmentTable.peptideBytes, off, off + len);
            flipTerminalCase(fragmentBytes);
            // Obtain fragments.
            for (FragmentIon ion : params.primaryIons) {
                // Primary ions go through the forward adder and secondary ions through the reverse
                // adder over the same masses. binCount carries this task's per-bin offsets into
                // each call.
                addForwardIons(ion.massOffset, ion, fragmentIndex, binCount, seq, len, primaryMasses, fragmentBytes, params, binWidth);
                }
            for (FragmentIon ion : params.secondaryIons)
                addReverseIons(ion.massOffset, ion, fragmentIndex, binCount, seq, len, primaryMasses, fragmentBytes, params, binWidth);
            // Precursor entries are added only when matchPrecursor is set, which is why initialize
            // widens the top bin by the largest precursor shift.
            if(params.matchPrecursor)
                addPrecursorIons(fragmentTable, fragmentIndex, binCount, seq, params, binWidth);
        }
    }

    private void fillAllBins(int start, int end, int[] binCount) {  // also fill modified masses
        for (int seq = start; seq < end; seq++) {
            int off = fragmentTable.peptideOffsets[seq];
            byte len = PackUtil.length(fragmentTable.peptideLengths[seq]);
            int off2 = PackUtil.variantIndex(fragmentTable.peptideLengths[seq]);
            float[] primaryMasses = fragmentTable.indexBuilder.getModifiedMasses(off, len, fragmentTable.peptideBytes, off2);
            byte[] fragmentBytes = Arrays.copyOfRange(fragmentTable.peptideBytes, off, off + len);
            flipTerminalCase(fragmentBytes);
            // Obtain fragments.
            for (FragmentIon ion : params.primaryIons) {
                addForwardIons(ion.massOffset, ion, fragmentIndex, binCount, seq, len, primaryMasses, fragmentBytes, params, binWidth);
                }
            for (FragmentIon ion : params.secondaryIons)
                addReverseIons(ion.massOffset, ion, fragmentIndex, binCount, seq, len, primaryMasses, fragmentBytes, params, binWidth);
            
            // Beyond what fillForwardBins adds, labile modes add the modified ion lists through
            // the split adders, which also receive fragmentTable.
            for (FragmentIon ion : params.primaryModIons) {
                addForwardIonsSplit(ion.massOffset, ion, fragmentIndex, binCount, seq, len, primaryMasses, fragmentBytes, params, binWidth, fragmentTable);
                }
            for (FragmentIon ion : params.secondaryModIons)
                addReverseIonsSplit(ion.massOffset, ion, fragmentIndex, binCount, seq, len, primaryMasses, fragmentBytes, params, binWidth, fragmentTable);

            if(params.matchPrecursor)
                addPrecursorIons(fragmentTable, fragmentIndex, binCount, seq, params, binWidth);
        }
    }

    private void fillDecoyBins(int start, int end, int[] binCount) {
        for (int seq = start; seq < end; seq++) {
            int off = fragmentTable.peptideOffsets[seq];
            byte len = PackUtil.length(fragmentTable.peptideLengths[seq]);
            int off2 = PackUtil.variantIndex(fragmentTable.peptideLengths[seq]);
            float[] primaryMasses = fragmentTable.indexBuilder.getModifiedMasses(off, len, fragmentTable.peptideBytes, off2);
            byte[] fragmentBytes = Arrays.copyOfRange(fragmentTable.peptideBytes, off, off + len);
            flipTerminalCase(fragmentBytes);
            // Obtain fragments.
            for (FragmentIon ion : params.primaryIons)
                addCenteredIonsAll(ion.massOffset, ion, decoyFragmentIndex, binCount, seq, len, primaryMasses, fragmentBytes, params, binWidth);
            // Decoy bins get centered ions for both primary and secondary ions and no precursor
            // entries.
            for (FragmentIon ion : params.secondaryIons)
                addCenteredReverseIons(ion.massOffset, ion, decoyFragmentIndex, binCount, seq, len, primaryMasses, fragmentBytes, params, binWidth);
        }
    }

    private void fillDecoyAllBins(int start, int end, int[] binCount) {
        for (int seq = start; seq < end; seq++) {
            int off = fragmentTable.peptideOffsets[seq];                                   // off: start index
            byte len = PackUtil.length(fragmentTable.peptideLengths[seq]);                   // len: peptide length
            int off2 = PackUtil.variantIndex(fragmentTable.peptideLengths[seq]);
            float[] primaryMasses = fragmentTable.indexBuilder.getModifiedMasses(off, len, fragmentTable.peptideBytes, off2);         // primary masses
            byte[] fragmentBytes = Arrays.copyOfRange(fragmentTable.peptideBytes, off, off + len);                  // fragment bytes
            flipTerminalCase(fragmentBytes);
            // Obtain fragments.
            for (FragmentIon ion : params.primaryIons) {
                // Unlike fillDecoyBins, these centered adders also receive fragmentTable.
                addCenteredIons(ion.massOffset, ion, decoyFragmentIndex, binCount, seq, len, primaryMasses, fragmentBytes, params, binWidth, fragmentTable);
                }
            for (FragmentIon ion : params.secondaryIons)
                addCenteredReverseIonsSplit(ion.massOffset, ion, decoyFragmentIndex, binCount, seq, len, primaryMasses, fragmentBytes, params, binWidth, fragmentTable);
        }
    }

    @Override
    void generateIndexPieces(ExecutorService es) {
        // Plan the slices.
        long totalFragmentCount = 0;
        // Checkpoints.
        long[] checkpoints = new long[1000];
        // Find the total number of possible fragments (including duplicates).
        int ionTypeCount = params.localizeDeltaMass ? 2 * params.ionSpecs.size() : params.ionSpecs.size();
        // A peptide of length n yields n - 1 fragments per ion type, and ion types count twice
        // when a decoy index is built too. Example: length 10 with 4 ion specs and decoys gives 9
        // * 8 = 72.
        for (int i = 0; i < fragmentTable.peptideLengths.length; i++) {
            final int fragmentCount = PackUtil.length(fragmentTable.peptideLengths[i]) - 1;
            totalFragmentCount += (long)fragmentCount * ionTypeCount;
            // checkpoints[b] records the running total at the last peptide of each thousandth b of
            // the table, which maps cumulative fragment counts back to peptide positions. Example:
            // with 5000 peptides, i = 4 moves 1000 * 5 / 5000 to 1 from 0, so checkpoints[0] gets
            // the total after five peptides.
            if (1000L * (i + 1) / fragmentTable.peptideLengths.length != 1000L * i / fragmentTable.peptideLengths.length)
                checkpoints[(int)(1000L * i / fragmentTable.peptideLengths.length)] = totalFragmentCount;
        }
        // totalFragmentCount is a long, which is 8 bytes

        double indexSizeFloat = (double) totalFragmentCount * Long.BYTES / (1 << 20) * 2.0;
        // The size estimate in MiB is 8 bytes per fragment, doubled. Example: 500 million
        // fragments give 500e6 * 8 / 1048576 * 2 ≈ 7629 MiB. Real-time search never slices: it
        // needs half the estimate to fit in availableMemoryMb and otherwise exits.
        if(MSFragger.realTimeSearch) {
            if (indexSizeFloat * 0.5 > params.availableMemoryMb) {
                System.err.printf("In real time search, MSFragger requires at least %.2f GB memory, there are only %.2f GB left.\n", indexSizeFloat / 1024, params.availableMemoryMb / 1024);
                System.exit(1);
            } else {
                pieceCount = 1;
            }
        }
        else
            pieceCount = (int)Math.ceil(indexSizeFloat / params.availableMemoryMb);
        // Otherwise pieceCount was the ceiling of estimate over budget, e.g. 7629 MiB against 3000
        // MiB gives 3. The field gets the MiB estimate plus pieceCount. The local
        // totalFragmentCount shadows that field and is what the slicing and the printout use.
        this.totalFragmentCount = Double.valueOf(indexSizeFloat).longValue() + pieceCount; // java doubles have 8 bytes, long are 8 bytes
        binWidth = params.binWidth;
        // Set up slices.
        pieceFiles = new File[pieceCount];
        pieceStartBins = new int[pieceCount];
        pieceEndBins = new int[pieceCount];
        for (int i = 1; i <= pieceCount; i++) {
            // Each slice ends where the cumulative count reaches i / pieceCount of the total. A
            // miss gives the insertion point, which is the first checkpoint above the target; a
            // hit at k ends after thousandth k. Either way the thousandth is scaled to a peptide
            // index. Example: 10000 peptides and insertion point 500 give an end of 5000. When the
            // last checkpoint holds the total, the last slice ends at the peptide count.
            final int k = Arrays.binarySearch(checkpoints, (long)i * totalFragmentCount / pieceCount);
            if (k < 0)
                pieceEndBins[i - 1] = ((int)((-k - 1) * ((long)fragmentTable.peptideLengths.length) / 1000));
            else
                pieceEndBins[i - 1] = ((int)(((long)k + 1) * fragmentTable.peptideLengths.length / 1000));
        }
        // Each slice starts where the previous one ends, and the first keeps 0 from the zeroed
        // array.
        if (pieceCount - 1 >= 0) System.arraycopy(pieceEndBins, 0, pieceStartBins, 1, pieceCount - 1);
        System.out.printf("%d fragments to be searched in %d slices (%.2f GB total)\n", totalFragmentCount, pieceCount, indexSizeFloat / 1024);
    }

}
