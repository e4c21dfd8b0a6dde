// Part of the stand-in for the umich.ms library: scan polarity, read from mzML/mzXML and written
// to mzML.
package umich.ms.datatypes.scan.props;

public enum Polarity {
  POSITIVE,
  NEGATIVE
}
