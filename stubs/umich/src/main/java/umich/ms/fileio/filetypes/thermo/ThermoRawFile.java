// Part of the stand-in for the umich.ms library: Thermo .raw files. Reading them needs the
// instrument maker's native reader library, which this build does not have, so every read stops
// with an exception that says so. Convert .raw files to mzML first.
package umich.ms.fileio.filetypes.thermo;

import java.util.List;
import java.util.Map;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;

public class ThermoRawFile extends AbstractLCMSDataSource<ScanDefault> {
  public ThermoRawFile(String path) {
    super(path);
  }

  @Override
  protected void read(List<ScanDefault> scans, Map<String, Instrument> instruments) {
    // Throws for every file, valid or not; the library reads them.
    throw new UnsupportedOperationException("Cannot read " + path + ": Thermo .raw files need "
        + "the instrument maker's native reader library, which this build does not include. "
        + "Convert the file to mzML and use that instead.");
  }
}
