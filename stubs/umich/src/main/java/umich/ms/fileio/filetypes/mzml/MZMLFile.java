// Part of the stand-in for the umich.ms library: reads mzML with the JDK's StAX parser. Per
// spectrum: id, scan number (from the id, else index + 1), MS level, polarity,
// scan start time (to minutes), filter string, FAIMS compensation voltage, inverse ion mobility,
// the first precursor (spectrum reference, isolation window, selected ion m/z, charge, intensity,
// dissociation method) and the m/z and intensity arrays (base64, zlib or uncompressed, 32- or
// 64-bit). Referenceable param groups are followed. The run header gives the instrument
// configurations. Not read: chromatograms, indexes, MS-Numpress arrays (refused with an error),
// integer arrays, the centroid flag and other cvParams.
package umich.ms.fileio.filetypes.mzml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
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
import umich.ms.util.ScanIdNum;

public class MZMLFile extends AbstractLCMSDataSource<ScanDefault> {
  // state of the spectrum being read
  private ScanDefault scan;
  private PrecursorInfo precursor;
  private Double isoTarget;
  private Double isoLowerOffset;
  private Double isoUpperOffset;
  private boolean is64;
  private boolean zlib;
  private String arrayType;
  private double[] mzs;
  private double[] intensities;
  // state of the instrument configuration being read
  private String manufacturer;
  private String model;
  private final Map<String, List<String>> components = new HashMap<>();

  public MZMLFile(String path) {
    super(path);
  }

  /** Reads the header into instruments, then, unless scans is null, all spectra into scans. */
  @Override
  protected void read(List<ScanDefault> scans, Map<String, Instrument> instruments) throws Exception {
    Map<String, List<String[]>> groups = new HashMap<>();
    Map<String, Integer> idToNum = new HashMap<>();
    Deque<String> elements = new ArrayDeque<>();
    List<String[]> groupBeingRead = null;
    String instrumentId = null;
    int index = 0;
    try (InputStream in = new FileInputStream(path)) {
      XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(in);
      while (r.hasNext()) {
        int event = r.next();
        if (event == XMLStreamConstants.END_ELEMENT) {
          String name = elements.pop();
          if (name.equals("referenceableParamGroup")) {
            groupBeingRead = null;
          } else if (name.equals("instrumentConfiguration")) {
            instruments.put(instrumentId, new Instrument(manufacturer, model,
                joined("source"), joined("analyzer"), joined("detector")));
            instrumentId = null;
          } else if (name.equals("precursor")) {
            endPrecursor();
          } else if (name.equals("spectrum")) {
            scan.setSpectrum(new SpectrumDefault(mzs, intensities, null, 0, 0, 0, 0, 0));
            if (!excludeEmptyScans || mzs.length > 0) {
              scans.add(scan);
            }
            scan = null;
          } else if (name.equals("spectrumList")) {
            return;
          }
          continue;
        }
        if (event != XMLStreamConstants.START_ELEMENT) {
          continue;
        }
        String name = r.getLocalName();
        String parent = elements.peek();
        if (name.equals("binary")) {
          // getElementText consumes the end tag, so binary is not pushed
          double[] values = decode(r.getElementText(), zlib, is64, ByteOrder.LITTLE_ENDIAN);
          if ("mz".equals(arrayType)) {
            mzs = values;
          } else if ("intensity".equals(arrayType)) {
            intensities = values;
          }
          continue;
        }
        elements.push(name);
        switch (name) {
          case "referenceableParamGroup":
            groupBeingRead = new ArrayList<>();
            groups.put(attr(r, "id"), groupBeingRead);
            break;
          case "cvParam":
          case "userParam":
            String[] p = {attr(r, "accession"), attr(r, "name"), attr(r, "value"),
                attr(r, "unitAccession")};
            if (groupBeingRead != null) {
              groupBeingRead.add(p);
            } else {
              param(parent, instrumentId != null, p);
            }
            break;
          case "referenceableParamGroupRef":
            for (String[] g : groups.getOrDefault(attr(r, "ref"), List.of())) {
              param(parent, instrumentId != null, g);
            }
            break;
          case "instrumentConfiguration":
            instrumentId = attr(r, "id");
            manufacturer = null;
            model = null;
            components.clear();
            break;
          case "run":
            if (scans == null) {
              return;
            }
            break;
          case "spectrum":
            String id = attr(r, "id");
            String indexAttr = r.getAttributeValue(null, "index");
            int num = ScanIdNum.getNumFromId(id,
                (indexAttr == null ? index : Integer.parseInt(indexAttr)) + 1);
            index++;
            idToNum.put(id, num);
            scan = new ScanDefault(num, id, 0, 0, false);
            scan.setRt(null);
            scan.setMsLevel(null);
            mzs = new double[0];
            intensities = new double[0];
            break;
          case "precursor":
            if (scan == null) {
              break;
            }
            precursor = new PrecursorInfo();
            String ref = r.getAttributeValue(null, "spectrumRef");
            if (ref != null) {
              precursor.setParentScanRefRaw(ref);
              precursor.setParentScanNum(
                  idToNum.getOrDefault(ref, ScanIdNum.getNumFromId(ref, 0)));
            }
            isoTarget = null;
            isoLowerOffset = null;
            isoUpperOffset = null;
            break;
          case "binaryDataArray":
            is64 = true;
            zlib = false;
            arrayType = null;
            break;
          default:
            break;
        }
      }
    }
  }

  /** Applies one cvParam/userParam {accession, name, value, unitAccession} found under parent. */
  private void param(String parent, boolean inInstrument, String[] p) throws IOException {
    String accession = p[0];
    String name = p[1];
    String value = p[2];
    if (inInstrument) {
      if (parent.equals("instrumentConfiguration")) {
        if (name.equals("instrument manufacturer")) {
          manufacturer = value;
        } else if (model == null && !name.equals("instrument serial number")) {
          model = value.isEmpty() ? name : value;
        }
      } else {
        components.computeIfAbsent(parent, k -> new ArrayList<>()).add(name);
      }
      return;
    }
    if (scan == null) {
      return;
    }
    switch (accession) {
      case "MS:1000511": // ms level
        scan.setMsLevel(Integer.parseInt(value));
        break;
      case "MS:1000130": // positive scan
        scan.setPolarity(Polarity.POSITIVE);
        break;
      case "MS:1000129": // negative scan
        scan.setPolarity(Polarity.NEGATIVE);
        break;
      case "MS:1000016": // scan start time, in minutes (UO:0000031) or seconds
        scan.setRt(Double.parseDouble(value) / ("UO:0000031".equals(p[3]) ? 1 : 60));
        break;
      case "MS:1000512": // filter string
        scan.setFilterString(value);
        break;
      case "MS:1001581": // FAIMS compensation voltage
        scan.setCompensationVoltages(new ArrayList<>(List.of(Double.parseDouble(value))));
        break;
      case "MS:1002815": // inverse reduced ion mobility
        scan.setIm(Double.parseDouble(value));
        break;
      case "MS:1000827": // isolation window target m/z
        isoTarget = Double.parseDouble(value);
        break;
      case "MS:1000828": // isolation window lower offset
        isoLowerOffset = Double.parseDouble(value);
        break;
      case "MS:1000829": // isolation window upper offset
        isoUpperOffset = Double.parseDouble(value);
        break;
      case "MS:1000744": // selected ion m/z
        precursor.setMzTargetMono(Double.parseDouble(value));
        break;
      case "MS:1000041": // charge state
        precursor.setCharge(Integer.parseInt(value));
        break;
      case "MS:1000042": // peak intensity
        precursor.setIntensity(Double.parseDouble(value));
        break;
      case "MS:1000521": // 32-bit float
        is64 = false;
        break;
      case "MS:1000523": // 64-bit float
        is64 = true;
        break;
      case "MS:1000574": // zlib compression
        zlib = true;
        break;
      case "MS:1000576": // no compression
        zlib = false;
        break;
      case "MS:1000514": // m/z array
        arrayType = "mz";
        break;
      case "MS:1000515": // intensity array
        arrayType = "intensity";
        break;
      default:
        if (name.contains("Numpress")) {
          throw new IOException("MS-Numpress compressed arrays are not supported (" + path + ")");
        }
        // the first dissociation term names the activation method
        if (parent.equals("activation") && name.contains("dissociation")
            && precursor.getActivationInfo() == null) {
          ActivationInfo activation = new ActivationInfo();
          activation.setActivationMethod(new ActivationCVTerm(accession, name, value));
          precursor.setActivationInfo(activation);
        }
    }
  }

  /** Turns the isolation window (target and offsets) into the precursor's absolute edges. */
  private void endPrecursor() {
    if (scan == null) {
      return;
    }
    Double center = isoTarget != null ? isoTarget : precursor.getMzTargetMono();
    if (isoTarget != null) {
      precursor.setMzTarget(isoTarget);
    }
    if (center != null && isoLowerOffset != null && isoUpperOffset != null) {
      precursor.setMzRangeStart(center - isoLowerOffset);
      precursor.setMzRangeEnd(center + isoUpperOffset);
    }
    scan.addPrecursor(precursor);
  }

  private String joined(String component) {
    List<String> names = components.get(component);
    return names == null ? null : String.join(",", names);
  }

  private static String attr(XMLStreamReader r, String name) {
    String value = r.getAttributeValue(null, name);
    return value == null ? "" : value;
  }
}
