package edu.umich.andykong.msfragger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.collections.impl.list.mutable.primitive.FloatArrayList;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;

@SuppressWarnings("Duplicates")
public class PeakClusterer {
    // Precomputed factorials for use in Poisson model
    private static final int[] factorials = {
            1,1,2,6,24,120,720,5040,40320,362880,3628800
    };
    /**
     * Valid only for x in 0..10; the caller's window never exceeds the 20-slot buffer, so a larger
     * index throws ArrayIndexOutOfBoundsException.
     */
    private static int factorial(int x) { return factorials[x]; }

    /**
     * Holds interleaved (p, r) pairs for up to 10 peaks, one buffer per thread so concurrent
     * spectra never share it.
     */
    private static final ThreadLocal<double[]> doubleBuffer = ThreadLocal.withInitial(() -> new double[2*10]);

    // Buffer pool to avoid allocating cluster Candidates; note that this is not a
    // true first-in-first-out queue, so if any references are kept longer than
    // necessary, this will fail!
    private static ThreadLocal<BufferPool> bufferPool = ThreadLocal.withInitial(BufferPool::new);
    /**
     * Hands out pooled Candidates in order; resetting index to 0 reuses every one, so no Candidate
     * may outlive a single clusterSpectrum call.
     */
    static class BufferPool {
        final ArrayList<Candidate> pool = new ArrayList<>();
        int index = 0;
        BufferPool() {
            for (int i = 0; i < 200; i++) {
                pool.add(new Candidate());
            }
        }
        Candidate acquire() {
            // Grows the pool when more than the preallocated 200 candidates are needed, so acquire
            // never fails.
            if (index == pool.size()) {
                pool.add(new Candidate());
            }
            return pool.get(index++);
        }
    }

    /**
     * Returns how many peaks of the cluster to keep: the subcluster grows until
     * its divergence first exceeds the matching empirical threshold.
     */
    private static byte findCutoff(short[] onPeaks, byte peakId, byte clusterLen, byte maxCharge, float[] peak_mz, float[] peak_int, float[] parameters) {
        // Start at peak i, and increase window size
        for (int i = 1; i < clusterLen - peakId; i++) {
            // the cutoff index is exclusive
            double divergence = computeDivergence(onPeaks, peakId, (byte) (peakId + i + 1), maxCharge, peak_mz, peak_int);
            // Window size i uses threshold i-1; windows longer than the table reuse its last
            // entry.
            if (divergence > parameters[Math.min(i - 1, parameters.length - 1)]) {
                return (byte) i;
            }
        }
        // No window exceeded its threshold, so the whole remainder of the cluster is kept.
        return (byte) (clusterLen - peakId);
    }

    // Compute the Kullback-Leibler divergence of a peak subcluster
    private static double computeDivergence(short[] onPeaks, byte peakIndex, byte cutoffIndex, byte maxCharge, float[] peak_mz, float[] peak_int) {
        double idxSum = 0.0, empDivergence = 0.0;
        double intSum = 0.0;
        // Example: at m/z 900 and charge 2, lambda = 900*2/1800 = 1.0.
        double pLambda = 0.0005555555555555556 * peak_mz[onPeaks[peakIndex]] * maxCharge; // lambda scales with m/z * charge

        double offset = Math.exp(-pLambda);
        double pow = 1.0;
        int pIdx = 0;

        double[] buffer = doubleBuffer.get();

        // The window length must stay at or below 10 for the factorial table and the buffer.
        while (pIdx < cutoffIndex - peakIndex) {
            // p = Math.exp(-lambda) * lambda^k / k!, where lambda is constant and k increases with pIdx
            // r = peak intensity, normalized by the total intensity sum below
            // in effect does the Poisson based empirical check
            double p = offset * pow / factorial(pIdx);
            double r = peak_int[onPeaks[pIdx + peakIndex]];
            buffer[2*pIdx] = p;
            buffer[2*pIdx + 1] = r;

            idxSum += p;
            intSum += r;

            pIdx++;
            pow *= pLambda; // pow = lambda^k
        }

        for (int i = 0; i < cutoffIndex - peakIndex; i++) {
            // Both distributions are normalized over the window only, so their sums each come to 1
            // before the divergence is taken.
            double p = buffer[2*i] / idxSum;
            double r = buffer[2*i + 1] / intSum;
            empDivergence = empDivergence + r * Math.log10(r / p); // r * log(r/p)
        }
        // A zero intensity gives 0*log(0) = NaN; reporting 1.0 makes such a window count as
        // divergent.
        return Double.isNaN(empDivergence) ? 1.0 : empDivergence;
    }

    private static final ThreadLocal<LongArrayList> sortBuffer = ThreadLocal.withInitial(() -> new LongArrayList(4000));
    public static float filterParallel(ExecutorService executor, int cpuThreads, ArrayList<PeakSpectrum> spectra, int maxCharge, float ppmTolerance, byte maxClusterSize, float[] emp_parameters, float[] clusterDist, double minPeakIntensity, byte precursorCharge, int topN, boolean chargeAdjustment) {
        try {
            long pre_time = System.nanoTime();
            // clap thread assignment strategy to make sure each thread gets similar work loads in case of multi threads
            ArrayList<ArrayList<PeakSpectrum>> clappedSpectra = new ArrayList<>();
            clappedSpectra.add( new ArrayList<>());
            // Aims for about 32 batches per thread. Example: 10000 spectra on 4 threads gives a
            // batch size of 10000/128+1 = 79.
            int divider = spectra.size() / (cpuThreads * 32) + 1;
            // Runs sequentially, because clappedSpectra is not thread-safe.
            spectra.stream().forEachOrdered(spectrum -> {
                ArrayList<PeakSpectrum> last = clappedSpectra.get(clappedSpectra.size() - 1);
                if (last.size() == divider) {
                    last = new ArrayList<>();
                    clappedSpectra.add(last);
                }
                last.add(spectrum);
            });

            LongAdder doneSpectra = new LongAdder();

            ArrayList<Future<?>> futures = new ArrayList<>();
            for (ArrayList<PeakSpectrum> batch : clappedSpectra) {
                Future<?> future = executor.submit(() -> {
                    for (PeakSpectrum spectrum : batch) {
                        PeakList topPeaks = selectTopPeaks(spectrum.peakMz, spectrum.peakIntensities, topN);
                        PeakList clusteredSpectrum = clusterSpectrum(maxCharge, topPeaks.mzValues, topPeaks.intensities, ppmTolerance, maxClusterSize, emp_parameters, clusterDist, minPeakIntensity, spectrum.charge, precursorCharge, chargeAdjustment);
                        spectrum.peakMz = clusteredSpectrum.mzValues;
                        spectrum.peakIntensities = clusteredSpectrum.intensities;
                    }
                    doneSpectra.add(batch.size());
                });
                futures.add(future);
            }

            // Waits for every batch and rethrows the first task failure, unwrapped by the catch
            // below.
            for (Future<?> future : futures) {
                future.get();
            }
            return (System.nanoTime() - pre_time) * 1E-9f;
        } catch (Throwable e){
            throw sneakyThrow(e);
        }
    }

    public static PeakList selectTopPeaks(float[] mz, float[] intensity, int numPeaks) {
        // A topN of 0 means no limit; the original arrays are returned without copying.
        if (numPeaks == 0 || numPeaks >= intensity.length) {
            return new PeakList(mz, intensity);
        }
        // Take the top k by intensity
        float[] sortedIntensity = Arrays.copyOf(intensity, intensity.length);
        Arrays.sort(sortedIntensity);
        FloatArrayList resultMass = new FloatArrayList(intensity.length);
        FloatArrayList resultIntensity = new FloatArrayList(intensity.length);
        for (int i = 0; i < intensity.length; i++) {
            // The comparison is strict, so peaks tied with the k-th intensity are dropped and
            // fewer than numPeaks may be returned.
            float minIntensity = sortedIntensity[sortedIntensity.length - numPeaks];
            if (minIntensity < intensity[i]) {
                resultMass.add(mz[i]);
                resultIntensity.add(intensity[i]);
            }
        }
        return new PeakList(resultMass.toArray(), resultIntensity.toArray());
    }

    private static final float NEUTRON_MASS = 1.0033548378f;
    public static PeakList clusterSpectrum(int maxCharge, float[] mz, float[] intensity, float ppmTolerance, byte maxClusterSize, float[] emp_parameters, float[] clusterDist, double minPeakIntensity, byte precursorCharge, byte defaultCharge, boolean chargeAdjustment) {
        BufferPool buffer = bufferPool.get();
        // Reclaims every Candidate from the previous call on this thread.
        buffer.index = 0;

        // if the precursor charge is undetermined (0), fall back to the default charge
        byte maxNeutrons = (byte) Math.max(1, precursorCharge == 0 ? defaultCharge - 1 : precursorCharge - 1);
        if (mz.length < 2) {
            return new PeakList(mz, intensity);
        }

        float delta = ppmTolerance * 1E-6f;
        ArrayList<Candidate> clusterCandidates = new ArrayList<>(); // given the pairs, create cluster candidates by combining them

        // find neutron pairs
        for (int i = 0; i < mz.length; i++) {
            for (int j = i + 1; j < mz.length; j++) {
                double mz_diff = (mz[j] - mz[i]);
                double tol_mz = delta * mz[j];
                // Relies on mz being ascending: once the gap exceeds one neutron spacing plus
                // tolerance, later j only get farther away.
                if (mz_diff > NEUTRON_MASS + tol_mz) {
                    break;
                }

                // check if this mass difference corresponds to isotopic peak
                // ionDist is an int because 1.0033... is the distance between isotopic ions
                long ionDist = (long) (NEUTRON_MASS / mz_diff + 0.5); // +0.5 is for rounding to closest int

                if (ionDist <= maxNeutrons) {
                    float estimated_mz_diff = NEUTRON_MASS / (float) (ionDist);
                    if ((Math.abs(estimated_mz_diff - mz_diff)) < tol_mz) {
                        // we have a pair of isotopic peaks.
                        // Go through appendable clusters and append any suitable peaks to them
                        for (Candidate testCluster : clusterCandidates) {
                            // Extends only clusters of the same charge whose last peak is i,
                            // forming chains i -> j; indices holds 6, which bounds maxClusterSize.
                            if (ionDist == (long) testCluster.charge && testCluster.count < maxClusterSize && i == testCluster.indices[testCluster.count - 1]) {
                                // if same charge position, and still cluster < max_cluster size
                                testCluster.addIndex((short) j);
                            }
                        }
                        // The pair itself is also kept as its own two-peak candidate, alongside
                        // any chain it extended.
                        Candidate newCandidate = Candidate.create(buffer, (byte) ionDist, (short) i, (short) j);

                        clusterCandidates.add(newCandidate);
                    }
                }
            }
        }

        // boolean array for marking peaks that should be excluded from the scan
        boolean[] excludePeaks = new boolean[mz.length];

        // initialize array for holding the leader (reference )
        // This is for isotopic cluster, where two peaks are mapped to the same peak
        short[] parentIdentifier = new short[mz.length];
        Arrays.fill(parentIdentifier, (short) -1);

        // initialize cluster array
        // mark the most probable clusters at each index position using peakMap
        // This is for isotopic cluster, where two peaks are mapped to the same peak
        Candidate[] peakMap = new Candidate[mz.length];

        short[] peakChargeTable = new short[mz.length];

        // Ties at the same leader put longer clusters first, so the strict count comparison in
        // peakMap keeps the first longest one.
        clusterCandidates.sort(
                Comparator
                        .comparingInt((Candidate candidate) -> candidate.indices[0])
                        .thenComparing(Comparator.comparingInt((Candidate candidate) -> candidate.count).reversed())
                        .thenComparingInt(candidate -> candidate.charge)
        ); // first sort by first peak index. If tie, sort by size (descending), if tie sort by charge

        for (Candidate testCluster : clusterCandidates) { // for each Candidate
            // Truncates the candidate to its accepted prefix before its peaks are marked.
            byte j = findCutoff(testCluster.indices, (byte) 0, testCluster.count, testCluster.charge, mz, intensity, emp_parameters);
            testCluster.count = j;
            // Only leaders above the intensity floor can suppress their isotope peaks.
            if ((intensity[testCluster.indices[0]] > minPeakIntensity) && j > 1) {
                // cluster length must be > 1 as j = 1 is the same peak
                // j is exclusive
                for (int k = 1; k < j; k++) {
                    excludePeaks[testCluster.indices[k]] = true;
                    // The first cluster to claim a peak records itself as that peak's parent;
                    // later claims do not overwrite it.
                    if (parentIdentifier[testCluster.indices[k]] == -1) {
                        parentIdentifier[testCluster.indices[k]] = testCluster.indices[0];
                    }
                }

                if (peakMap[testCluster.indices[0]] == null || peakMap[testCluster.indices[0]].count < testCluster.count) {
                    // keep the longest cluster for each leading peak
                    peakMap[testCluster.indices[0]] = testCluster;
                    peakChargeTable[testCluster.indices[0]] = (short) testCluster.charge;
                }
            }
        }

        // for every peak that is leader, reset their exclude flag
        for (short peakIndex : parentIdentifier) {
            if (peakIndex != -1) {
                excludePeaks[peakIndex] = false;
            }
        }

        // each entry packs the m/z bits (high 32) with the peak index (low 32), so sorting orders by m/z
        PeakList result;
        if (chargeAdjustment) {
            result = chargeAdjustedPeaks(maxCharge, excludePeaks, peakChargeTable, mz, intensity);
        } else {
            LongArrayList sortBuffer = PeakClusterer.sortBuffer.get();
            sortBuffer.clear();
            for (int i = 0; i < mz.length; i++) {
                if (!excludePeaks[i]) {
                    // The m/z values are positive, so the raw float bits sort in the same order as
                    // the values. The low 32 bits hold the index for recovering the intensity.
                    long v = (((long)Float.floatToRawIntBits(mz[i])) << 32) | i;
                    sortBuffer.add(v);
                }
            }
            sortBuffer.sortThis();
            float[] retMz = new float[sortBuffer.size()];
            float[] retInt = new float[retMz.length];

            for (int i = 0; i < sortBuffer.size(); i++) {
                long v = sortBuffer.get(i);
                retMz[i] = Float.intBitsToFloat((int)(v >> 32));
                retInt[i] = intensity[(int)v];
            }
            result = new PeakList(retMz, retInt);
        }
        return result;
    }

    private static PeakList chargeAdjustedPeaks(int maxCharge, boolean[] excludePeaks, short[] peakChargeIndex, float[] peak_mz, float[] peak_intensity) {
        // peak_mz and peak_intensity are sorted by mz from previous processing step
        LongArrayList sortBuffer = PeakClusterer.sortBuffer.get();
        sortBuffer.clear();
        final float H_MASS = 1.0072764f;
        for (int i = 0; i < peak_mz.length; i++) {
            if (excludePeaks[i]) {
                continue;
            }
            // When the charge is unknown, the peak is emitted once per charge 1..maxCharge, each
            // with the same intensity.
            if (peakChargeIndex[i] == 0) {
                // charge not determined
                for (int charge = 1; charge <= maxCharge; charge++) {
                    // Converts a singly charged m/z to the singly protonated mass at the given
                    // charge. Example: (501.0073-1.0073)*2+1.0073 = 1001.0073.
                    float new_mz = (float) ((peak_mz[i] - H_MASS) * charge + H_MASS);
                    long v = (((long)Float.floatToRawIntBits(new_mz)) << 32) | i;
                    sortBuffer.add(v);
                }
            } else {
                float new_mz = (float) ((peak_mz[i] - H_MASS) * peakChargeIndex[i] + H_MASS);
                long v = (((long)Float.floatToRawIntBits(new_mz)) << 32) | i;
                sortBuffer.add(v);
            }
        }
        sortBuffer.sortThis();
        float[] resultMz = new float[sortBuffer.size()];
        float[] resultInt = new float[resultMz.length];

        for (int i = 0; i < sortBuffer.size(); i++) {
            long v = sortBuffer.get(i);
            resultMz[i] = Float.intBitsToFloat((int)(v >> 32));
            resultInt[i] = peak_intensity[(int)v];
        }
        return new PeakList(resultMz, resultInt);
    }

    // Rethrows any throwable without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class PeakList {
        public final float[] mzValues;
        public final float[] intensities;

        PeakList(float[] mzValues, float[] intensities) {
            this.mzValues = mzValues;
            this.intensities = intensities;
        }

        @Override
        public String toString() {
            return "mz: " + Arrays.toString(mzValues) + "\n" +
                    "int:" + Arrays.toString(intensities);
        }
    }

    static class Candidate {
        byte charge;
        byte count = 0;
        short[] indices = new short[2 * 3];

        public static Candidate create(BufferPool pool, byte charge, short parentIndex, short daughterIndex) {
            Candidate ret = pool.acquire();
            ret.charge = charge;
            ret.count = 2;
            ret.indices[0] = parentIndex;
            ret.indices[1] = daughterIndex;
            return ret;
        }

        public void addIndex(short index) {
            indices[count++] = index;
        }
    }
}
