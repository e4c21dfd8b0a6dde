// Part of the stand-in for the umich.ms library: one instrument configuration as plain text.
// analyzer and detector are comma-separated lists, one item per mzML component. The no-argument
// instrument is the unknown one (all fields null).
package umich.ms.datatypes.scan.props;

public class Instrument {
  public final String manufacturer;
  public final String model;
  public final String ionisation;
  public final String analyzer;
  public final String detector;

  public Instrument() {
    this(null, null, null, null, null);
  }

  public Instrument(String manufacturer, String model, String ionisation, String analyzer,
      String detector) {
    this.manufacturer = manufacturer;
    this.model = model;
    this.ionisation = ionisation;
    this.analyzer = analyzer;
    this.detector = detector;
  }
}
