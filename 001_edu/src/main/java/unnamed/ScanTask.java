/*
 * Wraps one spectrum to be searched; the PeakSpectrum is built once in the constructor and never
 * replaced. The short constructor fills the fields a scan request does not carry with fixed
 * defaults and delegates to the full one.
 */
package unnamed;

import edu.umich.andykong.msfragger.PeakSpectrum;
import edu.umich.andykong.msfragger.SearchParams;

/**
 * Represents a task for searching a scan.
 */
public class ScanTask {
    /**
     * The search spectrum.
     */
    public final PeakSpectrum scan;

    /**
     * Builds the spectrum from all of its fields.
     */
    public ScanTask(String runName,
                    int scanNum,
                    String spectrumId,
                    int parentScanNum,
                    int charge,
                    byte msLevel,
                    float retentionTime,
                    double isolatedMz,
                    double selectedMz,
                    float precursorIntensity,
                    float precursorIm,
                    SearchParams.ActivationType activationType,
                    byte analyzerType,
                    String filterString,
                    int frameId,
                    float[] mzArray,
                    float[] intensityArray,
                    float isolationWindowLower,
                    float isolationWindowUpper,
                    int compensationVoltage) {
        // Charge is narrowed to a byte, so values above 127 wrap; for example 130 becomes -126.
        scan = new PeakSpectrum(runName,
                                scanNum,
                                spectrumId,
                                parentScanNum,
                                (byte) charge,
                                msLevel,
                                retentionTime,
                                isolatedMz,
                                selectedMz,
                                precursorIntensity,
                                precursorIm,
                                activationType,
                                analyzerType,
                                filterString,
                                frameId,
                                mzArray,
                                intensityArray,
                                isolationWindowLower,
                                isolationWindowUpper,
                                compensationVoltage);
    }

    /**
     * Builds the spectrum from the values of a scan request; all other fields get defaults.
     */
    public ScanTask(int scanNum,
                    int charge,
                    double precursorMz,
                    float[] mzArray,
                    float[] intensityArray,
                    float isolationWindowLower,
                    float isolationWindowUpper) {
        // Defaults: empty run name, spectrum id and filter string, parent scan 0, MS level 2,
        // retention time 0, isolated m/z 0, activation UNKNOWN, analyzer 0, frame 0 and
        // compensation voltage 0. The request's precursor m/z is passed as the selected m/z.
        this("",
             scanNum,
             "",
             0,
             (byte) charge,
             (byte) 2,
             0F,
             0D,
             precursorMz,
             0F,
             0F,
             SearchParams.ActivationType.UNKNOWN,
             (byte) 0,
             "",
             0,
             mzArray,
             intensityArray,
             isolationWindowLower,
             isolationWindowUpper,
             0);
    }
}
