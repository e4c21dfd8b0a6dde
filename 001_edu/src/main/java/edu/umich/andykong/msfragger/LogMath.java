/*
 * Approximates ln(a) as ln 2 times log2(a). log2 strips powers of 16 and 2 and adds
 * MantissaLog.log2 of the rest; any a ≤ 1 yields 0.
 */
package edu.umich.andykong.msfragger;

public class LogMath {
    public static double naturalLog(double a) {
        return 0.6931471805599453 * log2(a); // ln(2) * log2(a)
    }


    private static double log2(double a) {
        int log2 = 0;
        if (a <= 1.0) {
            return 0;
        }
        while (a >= 16.0) {
            a /= 16.0;
            log2 += 4;
        }
        while (a >= 2.0) {
            a /= 2.0;
            ++log2;
        }
        return (double) log2 + MantissaLog.log2(a);
    }

}
