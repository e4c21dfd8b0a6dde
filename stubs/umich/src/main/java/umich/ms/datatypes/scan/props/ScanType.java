// Part of the stand-in for the umich.ms library: scan type. Only FULL exists; nothing reads it.
package umich.ms.datatypes.scan.props;

public enum ScanType {
  FULL
}
