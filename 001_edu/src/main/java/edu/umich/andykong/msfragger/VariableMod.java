package edu.umich.andykong.msfragger;

/**
 * One entry of the mass offset file: a mass difference and the residues that may carry it (none
 * listed: any residue).
 */
public class VariableMod {
    public float massDelta;
    public String[] residues;

    VariableMod(float massDelta, String[] residues) {
        this.massDelta = massDelta;
        // The array is stored as given, not copied, and stays shared with the caller.
        this.residues = residues;
    }
}
