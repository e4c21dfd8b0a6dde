/*
 * Assigns each match a q-value. Matches are sorted by their natural ordering, those with isFixed
 * count as decoys and the rest as targets, and walking from the end the decoy/target ratio over
 * positions 0..i becomes a running minimum stored through setScore.
 */
package unnamed;

import com.google.common.collect.Table;
import edu.umich.andykong.msfragger.SearchRunner;

import java.util.Arrays;

public class QValueCalculator {
    public static void computeQValues(Table<String, Integer, SearchRunner.ModificationSpec> psms) {
        SearchRunner.ModificationSpec[] matches =
                psms.values().toArray(new SearchRunner.ModificationSpec[0]);
        Arrays.parallelSort(matches);

        float decoy = 0;
        float target = 0;

        for (SearchRunner.ModificationSpec psm : matches) {
            if (psm.isFixed) {
                ++decoy;
            } else {
                ++target;
            }
        }

        // walk from the last match upwards, keeping the running minimum of decoy/target
        float minQ = 1;
        for (int i = matches.length - 1; i >= 0; --i) {
            // After sorting [target, decoy, target], the ratios from the end are 1/2, 1/1 and 0/1,
            // which give scores 0, 0.5 and 0.5.
            float fdr = decoy / target;
            if (fdr < minQ) {
                minQ = fdr;
            }
            matches[i].setScore(minQ);

            if (matches[i].isFixed) {
                --decoy;
            } else {
                --target;
            }
        }
    }
}
