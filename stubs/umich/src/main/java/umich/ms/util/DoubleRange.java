// Part of the stand-in for the umich.ms library: a closed range of two doubles.
package umich.ms.util;

public class DoubleRange {
  public final double lo;
  public final double hi;

  public DoubleRange(double lo, double hi) {
    this.lo = lo;
    this.hi = hi;
  }
}
