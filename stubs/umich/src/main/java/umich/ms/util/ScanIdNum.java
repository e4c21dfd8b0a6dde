// Part of the stand-in for the umich.ms library: scan number from a native spectrum id. A plain
// integer id gives that integer, an id with a "scan=N" key gives N; anything else (or null) gives
// the fallback.
package umich.ms.util;

public class ScanIdNum {
  public static int getNumFromId(String id, int fallback) {
    if (id == null) {
      return fallback;
    }
    int at = id.lastIndexOf("scan=");
    String num = at < 0 ? id.trim() : id.substring(at + 5).split("\\s")[0];
    try {
      return Integer.parseInt(num);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
