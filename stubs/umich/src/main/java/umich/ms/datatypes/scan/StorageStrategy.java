// Part of the stand-in for the umich.ms library: how scans keep their spectra. Spectra are always
// kept in memory here, so the only strategy is STRONG.
package umich.ms.datatypes.scan;

public enum StorageStrategy {
  STRONG
}
