// Part of the stand-in for the umich.ms library: a PSI-MS dissociation-method term (accession,
// name, value) as read from or written to a cvParam.
package umich.ms.fileio.filetypes.mzml.util;

public class ActivationCVTerm {
  public final String accession;
  public final String name;
  public final String value;

  public ActivationCVTerm(String accession, String name, String value) {
    this.accession = accession;
    this.name = name;
    this.value = value;
  }
}
