/*
 * Static helpers for peptide spectrum scoring. They build theoretical b- and y-ion m/z values from
 * residue masses, per-position modification masses and terminal offsets, and match those values
 * against observed peaks. They also supply the medians, resampling, smoothing and similarity
 * measures used on intensity profiles. No method keeps state between calls. The generators and the
 * scorer share one scheme: a cumulative prefix or suffix mass divided by each charge.
 */
package unnamed;

import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import edu.umich.andykong.msfragger.AminoAcids;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.collections.impl.list.mutable.primitive.DoubleArrayList;

public class SignalUtils {
    /**
     * Returns the distinct b and y m/z values for charges 1 to maxCharge, in HashSet order rather
     * than sorted. Residues are looked up by their offset from 'A', variableModMasses needs an
     * entry for every position, and each offset in bOffsets or yOffsets starts its own series.
     */
    public static double[] fragmentMasses(String peptide, float[] variableModMasses, float nTermMass, float cTermMass, int maxCharge, double[] bOffsets, double[] yOffsets, int NterminiN, int CterminiN) {
        Set<Double> fragments = new HashSet<>();
        char[] peptideArray = peptide.toCharArray();
        for (double bOffset : bOffsets) {
            double bmass = nTermMass + bOffset;
            for (int i0 = 0; i0 < peptideArray.length - 1; ++i0) {
                bmass += AminoAcids.residueMasses[(peptideArray[i0] - 'A')] + variableModMasses[i0];
                // Mass is added before this check, so skipped leading positions still count toward
                // every later fragment.
                if (i0 < NterminiN) {
                    continue;
                }

                // m/z of the fragment: neutral mass divided by charge plus the proton mass
                for (int charge = 1; charge <= maxCharge; ++charge) {
                    fragments.add(bmass / charge + 1.0072764158248901);
                }
            }
        }

        // For a 5-residue peptide with CterminiN = 1, endIndex is 3. Position 4 adds its mass but
        // emits nothing, so the first emitted y value spans residues 3 and 4.
        int endIndex = peptideArray.length - CterminiN - 1;
        for (double yOffset : yOffsets) {
            double ymass = cTermMass + yOffset;
            for (int i0 = peptideArray.length - 1; i0 > 0; --i0) {
                ymass += AminoAcids.residueMasses[(peptideArray[i0] - 'A')] + variableModMasses[i0];
                if (i0 > endIndex) {
                    continue;
                }

                for (int charge = 1; charge <= maxCharge; ++charge) {
                    fragments.add(ymass / charge + 1.0072764158248901);
                }
            }
        }

        return Doubles.toArray(fragments);
    }

    /**
     * Same as fragmentMasses, but adds mod at modSite in both series. b never reaches the last
     * position and y never reaches position 0, so a shift at either end moves one series only, and
     * a modSite outside the peptide shifts nothing.
     */
    public static double[] fragmentMassesWithShift(String peptide, float[] variableModMasses, float nTermMass, float cTermMass, int maxCharge, double[] bOffsets, double[] yOffsets, int NterminiN, int CterminiN, float mod, int modSite) {
        Set<Double> fragments = new HashSet<>();
        char[] peptideArray = peptide.toCharArray();
        for (double bOffset : bOffsets) {
            double bmass = nTermMass + bOffset;
            for (int i0 = 0; i0 < peptideArray.length - 1; ++i0) {
                bmass += AminoAcids.residueMasses[(peptideArray[i0] - 'A')] + variableModMasses[i0] + (i0 == modSite ? mod : 0.0f);
                if (i0 < NterminiN) {
                    continue;
                }

                for (int charge = 1; charge <= maxCharge; ++charge) {
                    fragments.add(bmass / charge + 1.0072764158248901);
                }
            }
        }

        int endIndex = peptideArray.length - CterminiN - 1;
        for (double yOffset : yOffsets) {
            double ymass = cTermMass + yOffset;
            for (int i0 = peptideArray.length - 1; i0 > 0; --i0) {
                ymass += AminoAcids.residueMasses[(peptideArray[i0] - 'A')] + variableModMasses[i0] + (i0 == modSite ? mod : 0.0f);
                if (i0 > endIndex) {
                    continue;
                }

                for (int charge = 1; charge <= maxCharge; ++charge) {
                    fragments.add(ymass / charge + 1.0072764158248901);
                }
            }
        }

        return Doubles.toArray(fragments);
    }

    /**
     * Same generation as fragmentMasses, but b and y values are kept in separate sets, index 0 and
     * index 1, so a value shared by both series appears in each array.
     */
    public static double[][] fragmentMassPair(String peptide, float[] variableModMasses, float nTermMass, float cTermMass, int maxCharge, double[] bOffsets, double[] yOffsets, int NterminiN, int CterminiN) {
        Set<Double> fbFragments = new HashSet<>();
        Set<Double> fyFragments = new HashSet<>();
        char[] peptideArray = peptide.toCharArray();
        for (double bOffset : bOffsets) {
            double bmass = nTermMass + bOffset;
            for (int i0 = 0; i0 < peptideArray.length - 1; ++i0) {
                bmass += AminoAcids.residueMasses[(peptideArray[i0] - 'A')] + variableModMasses[i0];
                if (i0 < NterminiN) {
                    continue;
                }

                for (int charge = 1; charge <= maxCharge; ++charge) {
                    fbFragments.add(bmass / charge + 1.0072764158248901);
                }
            }
        }

        int endIndex = peptideArray.length - CterminiN - 1;
        for (double yOffset : yOffsets) {
            double ymass = cTermMass + yOffset;
            for (int i0 = peptideArray.length - 1; i0 > 0; --i0) {
                ymass += AminoAcids.residueMasses[(peptideArray[i0] - 'A')] + variableModMasses[i0];
                if (i0 > endIndex) {
                    continue;
                }

                for (int charge = 1; charge <= maxCharge; ++charge) {
                    fyFragments.add(ymass / charge + 1.0072764158248901);
                }
            }
        }

        double[][] mzs = new double[2][];
        mzs[0] = Doubles.toArray(fbFragments);
        mzs[1] = Doubles.toArray(fyFragments);
        return mzs;
    }

    public static double[][] fragmentMassPairWithShift(String peptide, float[] variableModMasses, float nTermMass, float cTermMass, int maxCharge, double[] bOffsets, double[] yOffsets, int NterminiN, int CterminiN, float mod, int modSite) {
        Set<Double> fbFragments = new HashSet<>();
        Set<Double> fyFragments = new HashSet<>();
        char[] peptideArray = peptide.toCharArray();
        for (double bOffset : bOffsets) {
            double bmass = nTermMass + bOffset;
            for (int i0 = 0; i0 < peptideArray.length - 1; ++i0) {
                bmass += AminoAcids.residueMasses[(peptideArray[i0] - 'A')] + variableModMasses[i0] + (i0 == modSite ? mod : 0.0f);
                if (i0 < NterminiN) {
                    continue;
                }

                for (int charge = 1; charge <= maxCharge; ++charge) {
                    fbFragments.add(bmass / charge + 1.0072764158248901);
                }
            }
        }

        int endIndex = peptideArray.length - CterminiN - 1;
        for (double yOffset : yOffsets) {
            double ymass = cTermMass + yOffset;
            for (int i0 = peptideArray.length - 1; i0 > 0; --i0) {
                ymass += AminoAcids.residueMasses[(peptideArray[i0] - 'A')] + variableModMasses[i0] + (i0 == modSite ? mod : 0.0f);
                if (i0 > endIndex) {
                    continue;
                }

                for (int charge = 1; charge <= maxCharge; ++charge) {
                    fyFragments.add(ymass / charge + 1.0072764158248901);
                }
            }
        }

        double[][] mzs = new double[2][];
        mzs[0] = Doubles.toArray(fbFragments);
        mzs[1] = Doubles.toArray(fyFragments);
        return mzs;
    }

    /**
     * Matches the theoretical fragments against parallel peak arrays, scanned linearly so they
     * need not be sorted. It returns the number of cleavage sites explained by both series, the
     * longest run of explained sites, and the intensity-weighted mean ppm error.
     */
    public static MatchResult scoreMatch(char[] peptide, float[] variableModMasses, float nTermMass, float cTermMass, int maxCharge, double[] bOffsets, double[] yOffsets, float[] masses, float[] intensities, double tol, int massTolMode, int NterminiN, int CterminiN) {
        // Both arrays are indexed by cleavage site k, which lies between residues k and k+1.
        boolean[] b = new boolean[peptide.length];
        boolean[] y = new boolean[peptide.length];
        double totalMassError = 0.0;
        double totalIntensity = 0.0;

        for (double bOffset : bOffsets) {
            double bmass = nTermMass + bOffset;
            for (int i0 = 0; i0 < peptide.length - 1; ++i0) {
                bmass += AminoAcids.residueMasses[(peptide[i0] - 'A')] + variableModMasses[i0];
                if (i0 < NterminiN) {
                    continue;
                }

                for (int charge = 1; charge <= maxCharge; ++charge) {
                    double fragMass = bmass / charge + 1.0072764158248901;
                    // massTolMode 1 means the tolerance is given in ppm
                    double errorDa = massTolMode == 1 ? 1e-6 * tol * fragMass : tol;
                    // Among peaks within tolerance only the most intense is kept, with its own ppm
                    // error; a zero-intensity peak can never be chosen.
                    float matchedIntensity = 0.0f;
                    double massError = 0.0;
                    for (int i = 0; i < masses.length; ++i) {
                        float observedMass = masses[i];
                        float intensity = intensities[i];
                        if (Math.abs(fragMass - observedMass) < errorDa) {
                            if (intensity > matchedIntensity) {
                                matchedIntensity = intensity;
                                massError = Math.abs(fragMass - observedMass) * 1e6 / fragMass;
                            }
                        }
                    }

                    // A peak matching several fragments or charges adds its intensity once for
                    // each.
                    if (matchedIntensity > 0.0) {
                        totalMassError += massError * matchedIntensity;
                        totalIntensity += matchedIntensity;
                        b[i0] = true;
                    }
                }
            }
        }

        int endIndex = peptide.length - CterminiN - 1;
        for (double yOffset : yOffsets) {
            double ymass = cTermMass + yOffset;
            for (int i0 = peptide.length - 1; i0 > 0; --i0) {
                ymass += AminoAcids.residueMasses[(peptide[i0] - 'A')] + variableModMasses[i0];
                if (i0 > endIndex) {
                    continue;
                }

                for (int charge = 1; charge <= maxCharge; ++charge) {
                    double fragMass = ymass / charge + 1.0072764158248901;
                    double errorDa = massTolMode == 1 ? 1e-6 * tol * fragMass : tol;
                    float matchedIntensity = 0.0f;
                    double massError = 0.0;
                    for (int i = 0; i < masses.length; ++i) {
                        float observedMass = masses[i];
                        float intensity = intensities[i];
                        if (Math.abs(fragMass - observedMass) < errorDa) {
                            if (intensity > matchedIntensity) {
                                matchedIntensity = intensity;
                                massError = Math.abs(fragMass - observedMass) * 1e6 / fragMass;
                            }
                        }
                    }

                    if (matchedIntensity > 0.0) {
                        totalMassError += massError * matchedIntensity;
                        totalIntensity += matchedIntensity;
                        // The y fragment starting at residue i0 marks site i0 - 1, lining it up
                        // with the b fragment ending at residue i0 - 1.
                        y[i0 - 1] = true;
                    }
                }
            }
        }

        int matchedIons = 0;
        int maxConsecutiveIons = 0;

        // Sites sit in slots 1 to n-1, and the two end slots act as sentinels so a run can start
        // or end at a terminus.
        boolean[] bys = new boolean[b.length + 1];
        for (int i = 0; i < b.length; ++i) {
            bys[i + 1] = b[i] || y[i];
            if (b[i] && y[i]) {
                ++matchedIons;
            }
        }
        bys[0] = true;
        bys[bys.length - 1] = true;

        // maxRun is the longest stretch of true slots minus one. For four residues with sites 0
        // and 1 explained and site 2 not, bys is T,T,T,F,T and the result is 2. With every site
        // explained the result is 4.
        int tmp = 0;
        for (int i = 0; i < bys.length; ++i) {
            if (bys[i]) {
                ++tmp;
                if (i == bys.length - 1 && (tmp - 1) > maxConsecutiveIons) {
                    maxConsecutiveIons = tmp - 1;
                }
            } else {
                if ((tmp - 1) > maxConsecutiveIons) {
                    maxConsecutiveIons = tmp - 1;
                }

                tmp = 0;
            }
        }

        return new MatchResult(matchedIons, maxConsecutiveIons, totalIntensity < 1e-3 ? 0 : totalMassError / totalIntensity);
    }

    /**
     * count is the number of sites explained by both b and y, maxRun the longest run, and score
     * the weighted ppm error (0 when matched intensity is below 1e-3).
     */
    public static class MatchResult {
        public final int count;
        public final int maxRun;
        public final double score;

        public MatchResult(int count, int maxRun, double score) {
            this.count = count;
            this.maxRun = maxRun;
            this.score = score;
        }
    }

    /**
     * Returns the middle value, or the mean of the two middle values for an even count: 3, 1, 2, 5
     * gives 2.5. An empty list ends the whole process with status 1 instead of throwing.
     */
    public static double medianDouble(DoubleArrayList list) {
        if (list.isEmpty()) {
            System.err.println("There is no element in the input list.");
            System.exit(1);
            return 0.0; // Unreachable
        }

        double[] tlist = list.toArray();
        Arrays.parallelSort(tlist);

        if (tlist.length % 2 == 0) {
            return (tlist[tlist.length / 2] + tlist[tlist.length / 2 - 1]) / 2;
        } else {
            return tlist[list.size() / 2];
        }
    }

    public static double medianFloat(List<Float> list) {
        if (list.isEmpty()) {
            System.err.println("There is no element in the input list.");
            System.exit(1);
            return 0.0; // Unreachable
        }

        float[] tlist = Floats.toArray(list);
        Arrays.parallelSort(tlist);

        if (tlist.length % 2 == 0) {
            // The even-count average is taken in float before widening to double.
            return (tlist[tlist.length / 2] + tlist[tlist.length / 2 - 1]) / 2.0f;
        } else {
            return tlist[list.size() / 2];
        }
    }

    /**
     * Median of absolute deviations from the given median, scaled by 1.4826 so it estimates the
     * standard deviation for normal data.
     */
    public static double medianAbsoluteDeviation(DoubleArrayList list, double median) {
        DoubleArrayList tlist = new DoubleArrayList(list.size());
        list.forEach(a -> tlist.add(Math.abs(a - median)));

        return 1.4826 * medianDouble(tlist);
    }

    /**
     * Resamples onto evenly spaced masses between the same first and last mass, keeping both
     * endpoint values. masses must be ascending for the binary search, and the output arrays need
     * at least values.length entries.
     */
    public static void resampleUniform(float[] masses, float[] values, float[] newMasses, float[] newValues) {
        int pointCount = values.length;

        float binSize = (masses[pointCount - 1] - masses[0]) / (pointCount - 1);
        for (int i = 0; i < pointCount; ++i) {
            newMasses[i] = masses[0] + i * binSize;
        }

        newValues[0] = values[0];
        newValues[pointCount - 1] = values[pointCount - 1];
        for (int i = 1; i < pointCount - 1; ++i) {
            // On a miss binarySearch returns -(insertion point) - 1, so -idx - 1 is the first
            // larger mass and -idx - 2 the one before it.
            int idx = Arrays.binarySearch(masses, newMasses[i]);

            if (idx < 0) {
                // linear interpolation between the neighbouring original points
                int idx_l = Math.max(0, -1 * idx - 2);
                int idx_r = Math.min(pointCount - 1, -1 * idx - 1);

                // For masses 0, 1, 3 with values 0, 10, 30, the bin size is 1.5. The point at 1.5
                // falls between indices 1 and 2 and gets 10 + 0.5 * 20 / 2 = 15.
                newValues[i] = (float) (values[idx_l] + (newMasses[i] - masses[idx_l]) * (values[idx_r] - values[idx_l]) / (masses[idx_r] - masses[idx_l]));
            } else {
                newValues[i] = values[idx];
            }
        }
    }

    /**
     * Five-point quadratic smoothing with weights -3, 12, 17, 12, -3 over 35, which sum to 1.
     * Inputs shorter than five come back as the same array.
     */
    public static float[] quadraticSmooth(float[] values) {
        if (values.length < 5) {
            return values;
        } else {
            // Zero padding means the first and last two outputs treat missing neighbours as 0.
            float[] tmpValues = new float[values.length + 4];
            System.arraycopy(values, 0, tmpValues, 2, values.length);

            float[] newValues = new float[values.length];
            for (int i = 2; i < tmpValues.length - 2; ++i) {
                newValues[i - 2] = (float) ((17.0 * tmpValues[i] + 12.0 * (tmpValues[i - 1] + tmpValues[i + 1]) - 3.0 * (tmpValues[i - 2] + tmpValues[i + 2])) / 35.0);
            }

            return newValues;
        }
    }

    /**
     * Three-point smoothing whose weights sum to 1 inside the array. At the ends the missing
     * neighbour is dropped without renormalising, so the end weights total 0.7259314. Inputs of
     * two or fewer elements come back as the same array.
     */
    public static float[] gaussianSmooth(float[] values) {
        float[] v = new float[values.length];

        if (values.length > 2) {
            //     0.4518628              0.2740686              0.2740686
            v[0] = (float) (values[1] * 0.2740686 + values[0] * 0.4518628);
            v[v.length - 1] = (float) (values[v.length - 2] * 0.2740686 + values[v.length - 1] * 0.4518628);
            for (int i = 1; i < v.length - 1; ++i) {
                v[i] = (float) ((values[i - 1] + values[i + 1]) * 0.2740686 + values[i] * 0.4518628);
            }
        } else {
            v = values;
        }

        return v;
    }

    /**
     * Pearson correlation of the intensities in a[startIdx..endIdx) against b. Null entries read
     * as 0, and the window is scaled to sum 1 when its sum is nonzero. A length mismatch throws.
     */
    public static double correlation(FragmentIndex.PrecursorResult[] a, int startIdx, int endIdx, double[] b) {
        double[] arr = new double[endIdx - startIdx];
        double arrSum = 0.0;
        for (int i = startIdx; i < endIdx; ++i) {
            if (a[i] != null) {
                arr[i - startIdx] = a[i].intensity;
                arrSum += arr[i - startIdx];
            }
        }

        if (arr.length != b.length) {
            throw new RuntimeException("Correlation calculation error: length of two arrays are not equal.");
        }

        for (int i = 0; arrSum != 0.0 && i < arr.length; ++i) {
            arr[i] /= arrSum;
        }

        double mean1 = mean(arr);
        double mean2 = mean(b);
        double covSum = 0.0;
        double var1Sum = 0.0;
        double var2Sum = 0.0;
        for (int j = 0; j < arr.length; ++j) {
            double dif1 = arr[j] - mean1;
            double dif2 = b[j] - mean2;

            covSum += dif1 * dif2;
            var1Sum += Math.pow(dif1, 2.0);
            var2Sum += Math.pow(dif2, 2.0);
        }

        // A constant b makes every dif2 zero and so covSum exactly zero, so this check rules out a
        // zero denominator.
        if (covSum != 0.0 && var1Sum != 0.0) {
            return covSum / Math.sqrt(var1Sum * var2Sum);
        } else {
            return 0.0;
        }
    }

    /**
     * Scales the window to sum 1 before comparing. A window summing to 0 becomes NaN entries,
     * which klDivergence reports as 1.0 when some b entry is nonzero.
     */
    public static double klDivergenceRange(double[] a, int startIdx, int endIdx, double[] b) {
        double[] arr = new double[endIdx - startIdx];
        double arrSum = 0.0;
        for (int i = startIdx; i < endIdx; ++i) {
            arr[i - startIdx] = a[i];
            arrSum += arr[i - startIdx];
        }

        for (int i = 0; i < arr.length; ++i) {
            arr[i] /= arrSum;
        }

        return klDivergence(arr, b);
    }

    /**
     * Sums a[i] * log10(a[i] / b[i]), skipping pairs with a zero. For a = 0.5, 0.5 and b = 0.25,
     * 0.75 this is 0.5 * 0.30103 + 0.5 * -0.17609, about 0.0625.
     */
    public static double klDivergence(double[] a, double[] b) {
        if (a.length != b.length) {
            throw new RuntimeException("KL divergence calculation error: length of two arrays are not equal.");
        }

        double sum = 0.0;
        for (int i = 0; i < a.length; ++i) {
            double x = a[i];
            double y = b[i];
            if (x != 0.0 && y != 0.0) {
                sum += a[i] * Math.log10(x / y);
            }
        }

        if (Double.isNaN(sum)) {
            return 1.0;
        }

        return sum;
    }

    public static double mean(double[] a) {
        double sum = 0.0;
        for (double i : a) {
            sum += i;
        }
        // An empty array gives 0 / 0, which is NaN.
        return sum / a.length;
    }
}
