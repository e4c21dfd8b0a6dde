package unnamed;

import java.util.Locale;

/**
 * Formats a modification mass at a site for the labelled peptide strings of the spectral library.
 */
public class ModValueFormatter {

    /**
     * Returns the mass with an explicit sign and four decimals, e.g. +15.9949; the site ('n', 'c'
     * or the residue letter) does not change the text.
     */
    public String format(float mass, char site) {
        // Locale.US keeps a dot as the decimal separator. 0 prints as +0.0000, and -1.5 as
        // -1.5000.
        return String.format(Locale.US, "%+.4f", mass);
    }
}
