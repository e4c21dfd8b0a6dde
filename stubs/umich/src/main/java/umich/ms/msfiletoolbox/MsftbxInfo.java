// Part of the stand-in for the umich.ms library: the version string stored in mzBIN headers.
package umich.ms.msfiletoolbox;

public class MsftbxInfo {
  public static String getVersion() {
    // Always this fixed string, never a real library version.
    return "stand-in 1.0";
  }
}
