// Part of the stand-in for the umich.ms library: peak arrays held in memory. The intensity
// statistics passed to the constructor are not kept: nothing here reads them (the mzML writer
// takes base peak and TIC from the scan).
package umich.ms.datatypes.spectrum.impl;

import umich.ms.datatypes.spectrum.ISpectrum;

public class SpectrumDefault implements ISpectrum {
  private final double[] mzs;
  private final double[] intensities;
  private final double[] ims;

  public SpectrumDefault(double[] mzs, double[] intensities, double[] ims, double minInt,
      double minIntNonZero, double maxInt, double basePeakMz, double tic) {
    this.mzs = mzs;
    this.intensities = intensities;
    this.ims = ims;
  }

  @Override
  public double[] getMZs() {
    return mzs;
  }

  @Override
  public double[] getIntensities() {
    return intensities;
  }

  @Override
  public double[] getIMs() {
    return ims;
  }
}
