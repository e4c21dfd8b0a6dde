package edu.umich.andykong.msfragger;

public class MantissaLog {
    // log2 of a mantissa in [1,2); LogMath adds the exponent part.
    public static double log2(double a) {
        return Math.log(a) * 1.4426950408889634; // 1 / ln(2)
    }
}
