/*
 * Removes peaks that look like water or ammonia losses from stronger peaks in each spectrum's
 * m/z-sorted peak list, spreading the spectra over executor tasks. The constructor runs
 * applyNeutralLossFilter on contiguous slices and waits for every task. applyNeutralLossFilter
 * marks peaks in a copy of the m/z array through suppressNeighbors, then rebuilds both arrays from
 * the survivors.
 */
package edu.umich.andykong.msfragger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

@SuppressWarnings("Duplicates")
public class NeutralLossFilter {

    public NeutralLossFilter(ExecutorService executor, int cpuThreads, float mzTolerance, ArrayList<PeakSpectrum> spectra) {
        try {
            // E.g. 8 threads give max(4, 8) = 8 batches per thread, 64 in all; with 1000 spectra,
            // batch 0 covers [0, 15) and batch 1 covers [15, 31). The long product keeps size
            // times batchNum from overflowing int.
            int nLossBatchesPerThread = Math.max(4, 64 / cpuThreads);
            List<Future<?>> futures = new ArrayList<>(nLossBatchesPerThread * cpuThreads);

            for (int batchNum = 0; batchNum < nLossBatchesPerThread * cpuThreads; ++batchNum) {
                final int startIndex = (int) (((long) spectra.size()) * batchNum / (nLossBatchesPerThread * cpuThreads));
                final int stopIndex = (int) (((long) spectra.size()) * (batchNum + 1) / (nLossBatchesPerThread * cpuThreads));

                futures.add(executor.submit(() -> {
                    for (int i=startIndex; i<stopIndex; ++i) {
                        final PeakSpectrum s = spectra.get(i);
                        if (s == null || s.peakMz == null || s.peakMz.length <= 0) {
                            continue;
                        }
                        applyNeutralLossFilter(s, mzTolerance);
                    }
                }));
            }
            for (Future<?> future : futures) {
                // get blocks until each task ends; a task failure surfaces as the
                // ExecutionException from get and is rethrown unchanged.
                future.get();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    public static void applyNeutralLossFilter(PeakSpectrum spectrum, float mzTolerance) {
        float maxIntensity = 0f;

        for (float intensity : spectrum.peakIntensities) {
            if (intensity > maxIntensity) {
                maxIntensity = intensity;
            }
        }

        float[] MS2Copy = new float[spectrum.peakMz.length];
        System.arraycopy(spectrum.peakMz, 0, MS2Copy, 0, MS2Copy.length);

        int peak1Index;
        // Searches use the unmodified peakMz, so a peak already marked can still suppress others.
        for (peak1Index=0; peak1Index<spectrum.peakMz.length; peak1Index++) {
            suppressNeighbors(spectrum, peak1Index, 18.010565f, MS2Copy, mzTolerance); // water
            suppressNeighbors(spectrum, peak1Index, 17.026548f, MS2Copy, mzTolerance); // ammonia
        }

        int numKeep = 0;
        for (float newMS2Entry : MS2Copy) {
            if (newMS2Entry > 0f) {
                ++numKeep;
            }
        }

        float[] sortedMS2 = new float[numKeep];
        float[] sortedIntensities = new float[numKeep];
        int count = 0;
        for (int x = 0; x < MS2Copy.length; x++) {
            if (MS2Copy[x] > 0f) {
                sortedMS2[count] = MS2Copy[x];
                sortedIntensities[count] = spectrum.peakIntensities[x];
                count++;
            }
        }

        spectrum.peakMz = sortedMS2;
        spectrum.peakIntensities = sortedIntensities;
    }

    /**
     * Marks as -1 each peak that is strictly weaker than peak1 and lies in the half-open window
     * [mz - loss - tol, mz - loss + tol); peaks of equal intensity survive. E.g. a peak at 500.0
     * with tolerance 0.02 covers 481.969435 to 482.009435 for water. peakMz must be sorted
     * ascending.
     */
    private static void suppressNeighbors(PeakSpectrum spectrum, int peak1, float loss, float[] newMS2, float mzTolerance) {
        int peak2 = Arrays.binarySearch(spectrum.peakMz, spectrum.peakMz[peak1] - loss - mzTolerance);
        int peak3 = Arrays.binarySearch(spectrum.peakMz, spectrum.peakMz[peak1] - loss + mzTolerance);

        if (peak2 < 0) {
            // A negative result encodes -(insertion point) - 1; this recovers the index of the
            // first peak above the bound.
            peak2 = -1 * peak2 - 1;
        }
        if (peak3 < 0) {
            peak3 = -1 * peak3 - 1;
        }

        peak3 = Math.min(newMS2.length, peak3);
        for (int peak4=peak2; peak4 < peak3; peak4++) {
            if (spectrum.peakIntensities[peak1] > spectrum.peakIntensities[peak4]) {
                newMS2[peak4] = -1f;
            }
        }
    }

    // Rethrows any throwable without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
