/*
 * Scores one synthetic HCD spectrum, built from the b and y ions of a known peptide, against a
 * one-piece fragment index. ArrayTrimmer.computeFragmentsFor fills a ScoreModel whose mainQueue
 * heap holds the candidates. Each heap entry becomes a PeptideHit, and load() must run before its
 * sequence and score are read. The best entry must be the source peptide, and every other entry
 * must be one of the two isobaric sequences with a score no higher.
 */
package edu.umich.andykong.msfragger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PsmFactoryTest {

    @TempDir
    Path dir;

    @Test
    void spectrumOfKnownPeptideScoresItFirst() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        SearchParams params = PeptideIndexTest.params(dir, 1);
        FragmentIndexer index = new FragmentIndexer(params);
        index.initialize(pool, 0);
        index.loadIndexPiece(pool, 0);

        // singly charged b and y ions of the peptide; EVILSRPNGEATAK has the same mass
        String peptide = "LIVESRPAGEANTK";
        double proton = 1.00727646, water = 18.010565, total = 0;
        for (char c : peptide.toCharArray()) {
            total += AminoAcids.residueMasses[c - 'A'];
        }
        List<Float> mz = new ArrayList<>();
        double b = 0;
        // The loop stops one short of the length, so each of the 13 cleavage points gives a b ion
        // (prefix plus proton) and its complementary y ion (rest plus water plus proton), 26 peaks
        // in all.
        for (int i = 0; i < peptide.length() - 1; i++) {
            b += AminoAcids.residueMasses[peptide.charAt(i) - 'A'];
            mz.add((float) (b + proton));
            mz.add((float) (total - b + water + proton));
        }
        // Sorting first makes the intensities below rise with m/z rank, from 1000 for the lowest
        // peak to 3500 for the 26th.
        Collections.sort(mz);
        float[] peakMz = new float[mz.size()];
        float[] peakIntensities = new float[mz.size()];
        for (int i = 0; i < peakMz.length; i++) {
            peakMz[i] = mz.get(i);
            peakIntensities[i] = 1000 + 100 * i;
        }
        // Doubly charged precursor: (neutral residue sum + water) / 2 plus one proton. The
        // isolation bounds passed next are this value minus and plus 1.
        double precursorMz = (total + water) / 2 + proton;
        PeakSpectrum scan = new PeakSpectrum("run", 1, "run.1.1.2", 0, (byte) 2, (byte) 2, 60f, precursorMz,
            precursorMz, 1e6f, -1f, SearchParams.ActivationType.HCD, (byte) 1, "", 0, peakMz, peakIntensities,
            (float) precursorMz - 1, (float) precursorMz + 1, 0);

        ScoreModel s = ArrayTrimmer.computeFragmentsFor(params, new PsmFactory(index, params), scan);
        PeptideHit top = new PeptideHit(s.numIons, s.precursorMass, s.charge, s.mainQueue.max(), s.massTolerance,
            s.rtScore, false, params, index, s.entryMap, s.scanCount, s.mzMax);
        top.load();
        assertEquals(peptide, top.sequence);
        // the queue holds only candidates of the precursor's mass
        for (int i = 0; i < s.mainQueue.size; i++) {
            PeptideHit hit = new PeptideHit(s.numIons, s.precursorMass, s.charge, s.mainQueue.heap[i],
                s.massTolerance, s.rtScore, false, params, index, s.entryMap, s.scanCount, s.mzMax);
            hit.load();
            assertTrue(Set.of(peptide, "EVILSRPNGEATAK").contains(hit.sequence), hit.sequence);
            assertTrue(hit.score <= top.score);
        }
        pool.shutdown();
    }
}
