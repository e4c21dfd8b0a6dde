/*
 * Runs a spectrum search worker: it takes scan tasks from a shared request queue, searches each
 * one and puts a reply on a shared result queue. searchSpectrum can deisotope the scan and strip
 * neutral losses from it, then builds candidate records through ArrayTrimmer and turns them into
 * PeptideHit objects. It drops duplicate and rejected hits and packs the top-ranked ones into a
 * ResultReply. For each reported hit, buildFragmentHits walks the peptide from both ends and uses
 * findBestPeakIndex to pick an observed peak for every fragment and charge. searchSpectrum writes
 * the processed peaks back into the task's scan, and the fragment matching reads those same arrays
 * later.
 */
package unnamed;

import edu.umich.andykong.msfragger.AminoAcids;
import edu.umich.andykong.msfragger.ArrayTrimmer;
import edu.umich.andykong.msfragger.NeutralLossFilter;
import edu.umich.andykong.msfragger.PackUtil;
import edu.umich.andykong.msfragger.PeakClusterer;
import edu.umich.andykong.msfragger.PeptideHit;
import edu.umich.andykong.msfragger.PsmFactory;
import edu.umich.andykong.msfragger.ResultWriter;
import edu.umich.andykong.msfragger.ScoreModel;
import edu.umich.andykong.msfragger.SearchParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Meant to run on its own thread; several workers can share the same two queues, since
 * ConcurrentLinkedQueue allows concurrent poll and add.
 */
public class SearchWorker implements Runnable {
    private final SearchParams searchParams;
    private final PsmFactory context;
    private final ConcurrentLinkedQueue<ScanTask> requestQueue;
    private final ConcurrentLinkedQueue<ResultReply> resultQueue;
    private final float precursorTolerance;
    private final float fragmentTolerance;
    /**
     * Starting masses of the N-terminal fragment series; buildFragmentHits builds one ion ladder
     * per entry.
     */
    private final double[] forwardOffsets;
    /**
     * Starting masses of the C-terminal fragment series, used like forwardOffsets but walked from
     * the peptide's last residue.
     */
    private final double[] backwardOffsets;
    /**
     * Set by stop and checked once per loop in run, so a search already in progress finishes
     * before the worker exits.
     */
    private boolean stopped = false;

    public SearchWorker(SearchParams searchParams, PsmFactory context,
                        ConcurrentLinkedQueue<ScanTask> requestQueue,
                        ConcurrentLinkedQueue<ResultReply> resultQueue) {
        this.searchParams = searchParams;
        this.context = context;
        this.requestQueue = requestQueue;
        this.resultQueue = resultQueue;
        this.forwardOffsets = searchParams.getFragmentOffsets(true);
        this.backwardOffsets = searchParams.getFragmentOffsets(false);
        // The value is kept as is when units are 1, otherwise it is passed through daToPpm.
        // Clustering receives it only when dataType is positive, and a fixed 100 otherwise.
        if (searchParams.fragmentMassUnits == 1) this.precursorTolerance = (float)searchParams.fragmentMassTolerance;
        else this.precursorTolerance = (float)SearchParams.daToPpm(searchParams.fragmentMassTolerance);
        // When the units value is 1, the tolerance is converted with ppmToDa. Otherwise it is used as
        // is. Peak lookup treats it as an absolute m/z window.
        if (searchParams.fragmentMassUnits == 1) this.fragmentTolerance =(float) SearchParams.ppmToDa(searchParams.fragmentMassTolerance);
        else this.fragmentTolerance = (float)searchParams.fragmentMassTolerance;
    }

    /**
     * Returns status 2 when there are no candidates or the leading candidate falls below the cut,
     * and status 0 with up to outputReportTopN ranked hits otherwise. The task's peak arrays are
     * replaced when deisotoping is on.
     */
    public ResultReply searchSpectrum(ScanTask task) {
        // Cluster peaks
        if (searchParams.deisotope > 0) {
            // Keeps at most 3000 peaks when dataType is positive and 1000 otherwise, before
            // clustering.
            PeakClusterer.PeakList clustered = PeakClusterer.selectTopPeaks(task.scan.peakMz, task.scan.peakIntensities, searchParams.dataType>0?3000:1000);
            clustered = PeakClusterer.clusterSpectrum(searchParams.deisotope, clustered.mzValues, clustered.intensities,
                    searchParams.dataType>0?precursorTolerance:100, (byte)6,
                    new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f}, new float[]{0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f}, 5.0,
                    task.scan.charge, searchParams.precursorChargeHigh, true);
            task.scan.peakMz = clustered.mzValues;
            task.scan.peakIntensities = clustered.intensities;
        }
        // Remove neutral loss
        if (searchParams.deneutralloss) {
            // The window is half the fragment tolerance but never below 0.005: a tolerance of 0.02
            // gives 0.01, and 0.004 gives 0.005.
            NeutralLossFilter.applyNeutralLossFilter(task.scan, (float)Math.max(5e-3, 0.5 * fragmentTolerance));
        }
        // Compute fragments
        ScoreModel data = ArrayTrimmer.computeFragmentsFor(searchParams, context, task.scan);
        if (data.mainQueue.size == 0)
            return ResultReply.newBuilder().setScanNum(task.scan.scanNum).setStatus(2).build();

        // The upper 32 bits of the first queued record, read as an int and divided by 128, must
        // reach 1.0: an upper value of 100 gives 0.78 and returns status 2, while 256 gives 2.0
        // and goes on.
        if ((int)(data.mainQueue.peek() >> 32) / 128.0f < 1.0f)
            return ResultReply.newBuilder().setScanNum(task.scan.scanNum).setStatus(2).build();

        // Find best match
        data.fitExpectModel();
        // Records taken from the secondary queue go into this set, so the same record popped later
        // from the main queue is not turned into a second hit.
        HashSet<Long> hashes = new HashSet<>();
        ArrayList<PeptideHit> hits = new ArrayList<>();
        if (data.secondaryQueue != null) {
            while (data.secondaryQueue.size > 0) {
                long record = data.secondaryQueue.pop();
                PeptideHit hit = new PeptideHit(data.numIons, data.precursorMass, data.charge, record, data.massTolerance, data.rtScore, true, searchParams, context.index, data.entryMap, 0, 0);
                hits.add(hit);
                hashes.add(record);
            }
        }
        while (data.mainQueue.size > 0) {
            long record = data.mainQueue.pop();
            if (!hashes.contains(record)) {
                PeptideHit hit = new PeptideHit(data.numIons, data.precursorMass, data.charge, record, data.massTolerance, data.rtScore, false, searchParams, context.index, data.entryMap, 0, 0);
                hits.add(hit);
            }
        }

        // Each hit is loaded before the expect value is computed, since that computation reads
        // hit.score, packedInfo and passed.
        for (PeptideHit hit : hits) {
            hit.load();
            hit.expectMass = data.expectScore(hit.score, PackUtil.unpackFlags(hit.packedInfo) > 0, hit.passed);
        }

        if (searchParams.outputReportTopN > 1 && hits.size() > 1) {
            // Remove duplicates
            ArrayList<PeptideHit> dups = new ArrayList<>(hits.size() - 1);
            // Sorting first means each hit is compared only with hits ranked ahead of it, so the
            // first copy in sort order is kept and later copies are collected in dups.
            Collections.sort(hits);
            for (int i = 1; i < hits.size(); ++i) {
                PeptideHit hp = hits.get(i);
                boolean bfound = false;
                for (int j = 0; j < i; ++j) {
                    PeptideHit hq = hits.get(j);

                    // Hits count as duplicates only if they share charge, matched-ion count and
                    // peptide, and their peptide mass (within 1e-4), score (within 1e-6) and every
                    // mod mass (within 1e-4) match.
                    if (hp.charge == hq.charge && hp.hits == hq.hits
                            && Math.abs(hp.baseScore - hq.baseScore) < 1e-4
                            && Math.abs(hp.score - hq.score) < 1e-6
                            && hp.sequence.contentEquals(hq.sequence)) {
                        bfound = true;
                        // Mod masses are compared position by position over hp's array, which
                        // assumes hq carries at least as many entries.
                        for (int k = 0; k < hp.fragmentMasses.length; ++k) {
                            if (Math.abs(hp.fragmentMasses[k] - hq.fragmentMasses[k]) > 1e-4f) {
                                bfound = false;
                                break;
                            }
                        }
                    }
                    if (bfound) {
                        dups.add(hp);
                        break;
                    }
                }
            }
            hits.removeAll(dups);
        }

        // Drop rejected hits
        ArrayList<PeptideHit> alFiltered = new ArrayList<>();
        for (PeptideHit h : hits) {
            if (!ResultWriter.isRejected(h, searchParams.outputMaxExpect, searchParams.minMatchedFragments))
                alFiltered.add(h);
        }

        // Sorted again so that rank, the top-N cut and the next-score lookup all follow the order
        // PeptideHit defines.
        Collections.sort(alFiltered);

        // Trim list to user selected number of top hits
        ResultReply.Builder builder = ResultReply.newBuilder();
        for (int i = 0; i < alFiltered.size() && i < searchParams.outputReportTopN; ++i) {
            PeptideHit h = alFiltered.get(i);
            String proteins;
            // Recomputed with the same arguments that gave hit.expectMass above.
            float expect = data.expectScore(h.score, PackUtil.unpackFlags(h.packedInfo) > 0, h.passed);
            // The difference between the hit's mass and the indexed peptide mass plus both
            // terminal masses.
            float delta = h.mass - (context.index.fragmentTable.masses[h.tableIndex] + searchParams.nTermMass + searchParams.cTermMass);
            proteins = context.index.fragmentTable.sequences.getProtein(h.peptideStart);
            float nexthyp = 0;
            // The last hit has no successor, so its next score stays 0.
            if (i < alFiltered.size() - 1) {
                PeptideHit nexth = alFiltered.get(i + 1);
                if (nexth != null) nexthyp = nexth.score;
            }
            // A hit counts as a decoy when its protein string starts with the configured decoy
            // prefix.
            SensorReading.Builder builder2 = SensorReading.newBuilder()
                    .setRank(i + 1).setHyperscore(h.score).setExpect(expect).setPeptideSequence(h.sequence)
                    .setMassDiff(delta).setNTermMass(h.nTermMod).setCTermMass(h.cTermMod).setIsDecoy(proteins.startsWith(searchParams.decoyPrefix))
                    .setProteins(proteins).setNextscore(nexthyp).setNumMatchedIons(h.hits).setNumTotalIons(h.countVariants());
            for (float f : h.fragmentMasses) builder2.addModMasses(f);
            for (Settings hit : buildFragmentHits(h.sequence, h.fragmentMasses, h.nTermMod, h.cTermMod,
                    searchParams.maxFragmentCharge, task.scan.peakMz, task.scan.peakIntensities))
                builder2.addMatchedFragments(hit);
            builder.addHits(builder2.build());
        }
        builder.setStatus(0).setScanNum(task.scan.scanNum);
        return builder.build();
    }

    /**
     * Polls without blocking and sleeps 1 ms when the queue is empty. A task whose search throws
     * is logged and gets no reply on the result queue.
     */
    @Override
    public void run() {
        while (!stopped) {
            ScanTask task = requestQueue.poll();
            if (task == null) {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    System.err.println("Something was wrong in waiting for the scan requests: " + e.getMessage());
                }
            } else {
                try {
                    resultQueue.add(searchSpectrum(task));
                } catch (Exception e) {
                    System.err.println("Something was wrong in search spectrum " + task.scan.scanNum + " in real time: " + e.getMessage());
                }
            }
        }
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Residue masses are looked up by character minus 65, so the sequence must hold uppercase
     * letters, and mods needs one entry per residue. Ion type 1 is the N-terminal series and type
     * 2 the C-terminal one. Both stop one residue short of the full peptide, so a peptide of
     * length L yields L-1 positions per series, offset and charge.
     */
    private List<Settings> buildFragmentHits(String pepstr, float[] mods,
                                                    float n_mod, float c_mod, int maxCharge,
                                                    float[] mzs, float[] ints) {
        final char[] peptide = pepstr.toCharArray();
        List<Settings> settings = new ArrayList<>(pepstr.length() * 2);
        for (double nOffset : forwardOffsets) {
            float mass = (float) (n_mod + nOffset);
            for (int fragPos = 0; fragPos < peptide.length - 1; fragPos++) {
                // The mass is cumulative: after position p it holds the offset, n_mod and every
                // residue and mod mass from index 0 through p.
                mass += AminoAcids.residueMasses[(int) peptide[fragPos] - 65] + mods[fragPos];
                for (int charge = 1; charge <= maxCharge; charge++) {
                    // 1.0072764 is the proton mass
                    int hitPeak = findBestPeakIndex(mzs, ints, mass / charge
                            + 1.0072764f, fragmentTolerance);
                    if (hitPeak >= 0) {
                        Settings.Builder builder =
                                Settings.newBuilder().setMz(mzs[hitPeak])
                                        .setIntensity(ints[hitPeak]).setIonType(1)
                                        .setPosition(fragPos + 1).setCharge(charge);

                        // The first residue also carries the N-terminal mod, so its reported mod
                        // mass is n_mod plus its own mod. Modified is true only for a positive
                        // sum.
                        if (fragPos == 0)
                            builder.setModified((n_mod + mods[fragPos] > 0)).setModMass(n_mod + mods[fragPos]);
                        else
                            builder.setModified((mods[fragPos] > 0)).setModMass(mods[fragPos]);

                        settings.add(builder.build());
                    }
                }
            }
        }
        for (double cOffset : backwardOffsets) {
            float mass = (float) (c_mod + cOffset);
            // Walks from the last residue down to index 1, so position L - fragPos counts residues
            // from the C-terminus: with L = 5, fragPos 4 is position 1.
            for (int fragPos = peptide.length - 1; fragPos > 0; fragPos--) {
                mass += AminoAcids.residueMasses[(int) peptide[fragPos] - 65] + mods[fragPos];
                for (int charge = 1; charge <= maxCharge; charge++) {
                    int hitPeak = findBestPeakIndex(mzs, ints, mass / charge
                            + 1.0072764f, fragmentTolerance);
                    if (hitPeak >= 0) {
                        Settings.Builder builder =
                                Settings.newBuilder().setMz(mzs[hitPeak])
                                        .setIntensity(ints[hitPeak]).setIonType(2)
                                        .setPosition(peptide.length - fragPos).setCharge(charge);

                        // The last residue also carries the C-terminal mod, mirroring the
                        // N-terminal case above.
                        if (fragPos == peptide.length - 1)
                            builder.setModified((c_mod + mods[fragPos] > 0)).setModMass(c_mod + mods[fragPos]);
                        else
                            builder.setModified((mods[fragPos] > 0)).setModMass(mods[fragPos]);

                        settings.add(builder.build());
                    }
                }
            }
        }
        return settings;
    }

    /**
     * mzs must be sorted ascending for the binary searches. Among the peaks in the window, the one
     * with the highest intensity wins, and ties keep the lower index. Returns -1 when the window
     * is empty or every intensity in it is 0 or less.
     */
    private static int findBestPeakIndex(float[] mzs, float[] ints, float mz,
                                         float tolerance) {
        int start = Arrays.binarySearch(mzs, mz - tolerance);
        int end = Arrays.binarySearch(mzs, mz + tolerance);
        // A negative result encodes the insertion point as -(point) - 1: for mzs {100.0, 100.5,
        // 101.0}, mz 100.5 and tolerance 0.02, both searches miss, start becomes 1 and end becomes
        // 2, so only index 1 is scanned.
        if (start < 0) start = -start - 1;
        if (end < 0) end = Math.min(mzs.length, -end - 1);
        float maxIntensity = 0;
        int bestPeak = -1;
        for (int i = start; i < end; ++i)
            if (ints[i] > maxIntensity) {
                maxIntensity = ints[i];
                bestPeak = i;
            }
        return bestPeak;
    }
}
