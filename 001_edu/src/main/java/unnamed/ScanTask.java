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
                    int specKey,
                    String scanNumber,
                    int scanIndex,
                    int charge,
                    byte msLevel,
                    float retentionTime,
                    double isolationLow,
                    double isolationHigh,
                    float precursorCF,
                    float isolatedMz,
                    SearchParams.ActivationType actMethod,
                    byte fragMethod,
                    String windowId,
                    int compensationVoltage,
                    float[] mzArray,
                    float[] intensityArray,
                    float precursorMz,
                    float precursorInt,
                    int precursorCharge) {
        scan = new PeakSpectrum(runName,
                                specKey,
                                scanNumber,
                                scanIndex,
                                (byte) charge,
                                msLevel,
                                retentionTime,
                                isolationLow,
                                isolationHigh,
                                precursorCF,
                                isolatedMz,
                                actMethod,
                                fragMethod,
                                windowId,
                                compensationVoltage,
                                mzArray,
                                intensityArray,
                                precursorMz,
                                precursorInt,
                                precursorCharge);
    }

    /**
     * Builds the spectrum from the values of a scan request; all other fields get defaults.
     */
    public ScanTask(int specKey,
                    int charge,
                    double precursorMz,
                    float[] mzArray,
                    float[] intensityArray,
                    float precursorMz2,
                    float precursorInt2) {
        this("",
             specKey,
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
             precursorMz2,
             precursorInt2,
             0);
    }
}
