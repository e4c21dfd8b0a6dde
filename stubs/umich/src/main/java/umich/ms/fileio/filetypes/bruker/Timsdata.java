// Part of the stand-in for the umich.ms library: names the loaded timsTOF native library (kept in
// mzBIN headers). No native library is ever loaded here.
package umich.ms.fileio.filetypes.bruker;

public class Timsdata {
  public static String getLoadedLibName() {
    return "no vendor library loaded";
  }
}
