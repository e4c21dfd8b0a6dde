// Part of the stand-in for the umich.ms library: the PSI-MS data-processing terms the mzML
// writer puts into a processingMethod. Only the three terms the program uses.
package umich.ms.fileio.filetypes.mzml.util;

public enum PSIMSCV {
  MS_CALIBRATION_SPECTRUM("MS:1000928", "calibration spectrum"),
  MS_DEISOTOPE("MS:1000033", "deisotoping"),
  MS_DECHARGING("MS:1000034", "charge deconvolution");

  public final String accession;
  public final String name;

  PSIMSCV(String accession, String name) {
    this.accession = accession;
    this.name = name;
  }
}
