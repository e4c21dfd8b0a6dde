// Part of the stand-in for the umich.ms library: Bruker timsTOF .d folders. Decoding their frames
// needs the instrument maker's native library, which this build does not have, so opening one
// stops with an unchecked exception that says so. Nothing here reads .d data.
package umich.ms.fileio.filetypes.bruker;

import java.util.List;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.spectrum.ISpectrum;

public class BrukerTdfFileBase {
  /** How MS2 spectra of a frame are reported. */
  public enum MS2_REPORTING {
    EACH_PASEF_WINDOW_AS_SEPARATE_SCAN,
    FULL_2D_SPECTRUM_AS_ONE_SCAN
  }

  public BrukerTdfFileBase(String path, MS2_REPORTING reporting, int threads) {
    throw new UnsupportedOperationException("Cannot read " + path + ": Bruker timsTOF .d data "
        + "needs the instrument maker's native library (" + Timsdata.getLoadedLibName() + "). "
        + "Convert the data to mzML first.");
  }

  public List<FrameInfo> readFrameInfos() {
    throw new IllegalStateException("no .d file is open");
  }

  public List<IScan> readMs1AsPasef(int frameId) {
    throw new IllegalStateException("no .d file is open");
  }

  public List<IScan> readPrmCentroidedSpectrumForFrame(int frameId) {
    throw new IllegalStateException("no .d file is open");
  }

  public ISpectrum readRawSpectrum(int frameId) {
    throw new IllegalStateException("no .d file is open");
  }

  public void close() {
  }
}
