// Part of the stand-in for the umich.ms library: the peak arrays of one scan, index-aligned.
// getIMs() is null unless the source gives one ion mobility per peak.
package umich.ms.datatypes.spectrum;

public interface ISpectrum {
  double[] getMZs();

  double[] getIntensities();

  double[] getIMs();
}
