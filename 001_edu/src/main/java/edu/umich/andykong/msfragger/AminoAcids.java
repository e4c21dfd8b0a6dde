package edu.umich.andykong.msfragger;

/**
 * Monoisotopic residue masses indexed by letter - 'A'; letters that name no residue hold 0.
 */
public class AminoAcids {
    public static double[] residueMasses = {
        71.03711,   // A
        0,          // B
        103.00919,  // C
        115.02694,  // D
        129.04259,  // E
        147.06841,  // F
        57.02146,   // G
        137.05891,  // H
        113.08406,  // I
        0,          // J
        128.09496,  // K
        113.08406,  // L
        131.04049,  // M
        114.04293,  // N
        237.14773,  // O
        97.05276,   // P
        128.05858,  // Q
        156.10111,  // R
        87.03203,   // S
        101.04768,  // T
        150.95364,  // U
        99.06841,   // V
        186.07931,  // W
        0,          // X
        163.06333,  // Y
        0           // Z
    };
}
