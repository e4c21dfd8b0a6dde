// Part of the stand-in for the umich.ms library: reads mzXML with the JDK's StAX parser, flat or
// nested scans. Per scan: num (also used as the id), msLevel, centroided, polarity, retentionTime
// (xs:duration, to minutes), filterLine, compensationVoltage, the precursorMz (m/z, parent scan,
// charge, intensity, activation method mapped to its PSI-MS term, windowWideness as an isolation
// window centred on the m/z) and the interleaved m/z-intensity peaks (base64, zlib or
// uncompressed, 32- or 64-bit, network or little-endian order). msInstrument elements give the
// instrument configurations. Not read: the index, nameValue/comment elements, other attributes.
package umich.ms.fileio.filetypes.mzxml;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.ActivationInfo;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;

public class MZXMLFile extends AbstractLCMSDataSource<ScanDefault> {
  public MZXMLFile(String path) {
    super(path);
  }

  /** Reads the msInstrument elements, then, unless scans is null, all scans into scans. */
  @Override
  protected void read(List<ScanDefault> scans, Map<String, Instrument> instruments) throws Exception {
    Deque<ScanDefault> open = new ArrayDeque<>();
    Map<String, List<String>> instrument = new LinkedHashMap<>();
    String instrumentId = null;
    try (InputStream in = new FileInputStream(path)) {
      XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(in);
      while (r.hasNext()) {
        int event = r.next();
        if (event == XMLStreamConstants.END_ELEMENT && r.getLocalName().equals("scan")) {
          ScanDefault scan = open.pop();
          if (scan.fetchSpectrum() == null) {
            scan.setSpectrum(new SpectrumDefault(new double[0], new double[0], null, 0, 0, 0, 0, 0));
          }
          if (!excludeEmptyScans || scan.fetchSpectrum().getMZs().length > 0) {
            scans.add(scan);
          }
          continue;
        } else if (event == XMLStreamConstants.END_ELEMENT
            && r.getLocalName().equals("msInstrument")) {
          instruments.put(instrumentId, new Instrument(
              part(instrument, "msManufacturer"), part(instrument, "msModel"),
              part(instrument, "msIonisation"), part(instrument, "msMassAnalyzer"),
              part(instrument, "msDetector")));
          instrument.clear();
          continue;
        } else if (event != XMLStreamConstants.START_ELEMENT) {
          continue;
        }
        switch (r.getLocalName()) {
          case "msInstrument":
            instrumentId = r.getAttributeValue(null, "msInstrumentID");
            if (instrumentId == null) {
              instrumentId = "IC" + (instruments.size() + 1);
            }
            break;
          case "msManufacturer":
          case "msModel":
          case "msIonisation":
          case "msMassAnalyzer":
          case "msDetector":
            instrument.computeIfAbsent(r.getLocalName(), k -> new ArrayList<>())
                .add(r.getAttributeValue(null, "value"));
            break;
          case "scan":
            if (scans == null) {
              return;
            }
            int num = Integer.parseInt(r.getAttributeValue(null, "num"));
            String rt = r.getAttributeValue(null, "retentionTime");
            ScanDefault scan = new ScanDefault(num, String.valueOf(num),
                rt == null ? 0 : Duration.parse(rt).toNanos() / 60e9,
                Integer.parseInt(r.getAttributeValue(null, "msLevel")),
                "1".equals(r.getAttributeValue(null, "centroided"))
                    || "true".equals(r.getAttributeValue(null, "centroided")));
            if (rt == null) {
              scan.setRt(null);
            }
            String polarity = r.getAttributeValue(null, "polarity");
            if ("+".equals(polarity) || "-".equals(polarity)) {
              scan.setPolarity("+".equals(polarity) ? Polarity.POSITIVE : Polarity.NEGATIVE);
            }
            scan.setFilterString(r.getAttributeValue(null, "filterLine"));
            String cv = r.getAttributeValue(null, "compensationVoltage");
            if (cv != null) {
              scan.setCompensationVoltages(new ArrayList<>(List.of(Double.parseDouble(cv))));
            }
            open.push(scan);
            break;
          case "precursorMz":
            open.peek().addPrecursor(precursor(r, open));
            break;
          case "peaks":
            open.peek().setSpectrum(peaks(r));
            break;
          default:
            break;
        }
      }
    }
  }

  private static PrecursorInfo precursor(XMLStreamReader r, Deque<ScanDefault> open)
      throws Exception {
    PrecursorInfo p = new PrecursorInfo();
    String parent = r.getAttributeValue(null, "precursorScanNum");
    String intensity = r.getAttributeValue(null, "precursorIntensity");
    String charge = r.getAttributeValue(null, "precursorCharge");
    String window = r.getAttributeValue(null, "windowWideness");
    String activation = r.getAttributeValue(null, "activationMethod");
    double mz = Double.parseDouble(r.getElementText().trim());
    p.setMzTarget(mz);
    p.setMzTargetMono(mz);
    if (parent != null) {
      p.setParentScanNum(Integer.parseInt(parent));
    } else if (open.size() > 1) { // nested scan: the enclosing scan is the parent
      p.setParentScanNum(new ArrayList<>(open).get(1).getNum());
    }
    if (intensity != null) {
      p.setIntensity(Double.parseDouble(intensity));
    }
    if (charge != null) {
      p.setCharge(Integer.parseInt(charge));
    }
    if (window != null) {
      p.setMzRangeStart(mz - Double.parseDouble(window) / 2);
      p.setMzRangeEnd(mz + Double.parseDouble(window) / 2);
    }
    ActivationCVTerm term = activation == null ? null : switch (activation.toUpperCase()) {
      case "CID" -> new ActivationCVTerm("MS:1000133", "collision-induced dissociation", "");
      case "HCD" -> new ActivationCVTerm("MS:1000422", "beam-type collision-induced dissociation",
          "");
      case "ETD" -> new ActivationCVTerm("MS:1000598", "electron transfer dissociation", "");
      case "ECD" -> new ActivationCVTerm("MS:1000250", "electron capture dissociation", "");
      default -> null;
    };
    if (term != null) {
      ActivationInfo info = new ActivationInfo();
      info.setActivationMethod(term);
      p.setActivationInfo(info);
    }
    return p;
  }

  private static SpectrumDefault peaks(XMLStreamReader r) throws Exception {
    boolean is64 = "64".equals(r.getAttributeValue(null, "precision"));
    boolean zlib = "zlib".equals(r.getAttributeValue(null, "compressionType"));
    ByteOrder order = "little".equalsIgnoreCase(r.getAttributeValue(null, "byteOrder"))
        ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
    double[] pairs = decode(r.getElementText(), zlib, is64, order);
    double[] mzs = new double[pairs.length / 2];
    double[] intensities = new double[mzs.length];
    for (int i = 0; i < mzs.length; i++) {
      mzs[i] = pairs[2 * i];
      intensities[i] = pairs[2 * i + 1];
    }
    return new SpectrumDefault(mzs, intensities, null, 0, 0, 0, 0, 0);
  }

  private static String part(Map<String, List<String>> instrument, String element) {
    List<String> values = instrument.get(element);
    return values == null ? null : String.join(",", values);
  }
}
