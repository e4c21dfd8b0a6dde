// Part of the stand-in for the umich.ms library: run-level header of a spectrum file. Only the
// instrument configurations are read (keyed by configuration id).
package umich.ms.datatypes.lcmsrun;

import java.util.Map;
import umich.ms.datatypes.scan.props.Instrument;

public class RunInfo {
  private final Map<String, Instrument> instruments;

  public RunInfo(Map<String, Instrument> instruments) {
    this.instruments = instruments;
  }

  public Map<String, Instrument> getInstruments() {
    return instruments;
  }
}
