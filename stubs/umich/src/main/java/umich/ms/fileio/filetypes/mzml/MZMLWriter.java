// Part of the stand-in for the umich.ms library: writes plain (unindexed) mzML 1.1 from scans
// built with ScanDefault. Per spectrum: MS level, centroid/profile, polarity, base peak, TIC,
// user params from the scan's extra info, scan start time (minutes), filter string, FAIMS
// compensation voltage, inverse ion mobility, scan window, the precursor (spectrum reference,
// isolation window as target and offsets, selected ion m/z, charge, intensity, activation term)
// and the m/z (64-bit) and intensity (32-bit) arrays, zlib-compressed. The header holds the
// source file reference, the software list, one dataProcessing with the given processing methods
// and the instrument configurations (manufacturer and model as user params, one component per
// comma-separated source, analyzer and detector item, as user params). Spectra are written in the
// order given, on one thread. No index, no chromatograms, no template file is read.
package umich.ms.fileio.filetypes.mzml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;
import umich.ms.fileio.filetypes.mzml.util.PSIMSCV;

/**
 * writeMzML writes the header sections in mzML order, then passes each scan to writeSpectrum,
 * which sends every cvParam through cv (a null value writes nothing, so a missing field leaves no
 * element) and each peak array through writeArray, which packs the values little-endian before
 * deflating and base64-encoding them.
 */
public class MZMLWriter {
  private static final String MZ = "MS:1000040";
  private static final String COUNTS = "MS:1000131";

  private final List<MsSoftware> softwares;
  private final String dataProcessingId;
  private final List<?> processingMethods;

  /** One processingMethod element; processingMethodType holds it as mzML text. */
  public static class ProcessingMethod {
    private final int order;
    private final String softwareRef;
    private final StringBuilder cvParams = new StringBuilder();
    private final StringBuilder userParams = new StringBuilder();
    public String processingMethodType;

    public ProcessingMethod(int order, String softwareRef) {
      this.order = order;
      this.softwareRef = softwareRef;
      update();
    }

    public void addParams(String name, String value) {
      userParams.append("<userParam name=\"").append(esc(name)).append("\" value=\"")
          .append(esc(value)).append("\"/>\n");
      update();
    }

    public void addCvParams(PSIMSCV term) {
      cvParams.append("<cvParam cvRef=\"MS\" accession=\"").append(term.accession)
          .append("\" name=\"").append(term.name).append("\" value=\"\"/>\n");
      update();
    }

    private void update() {
      processingMethodType = "<processingMethod order=\"" + order + "\" softwareRef=\""
          + esc(softwareRef) + "\">\n" + cvParams + userParams + "</processingMethod>\n";
    }
  }

  /** The thread count and the last flag are not used: writing runs on one thread. */
  public MZMLWriter(List<MsSoftware> softwares, String softwareRef, List<?> processingMethods,
      int nThreads, boolean flag) {
    this.softwares = softwares;
    this.dataProcessingId = softwareRef + "_processing";
    this.processingMethods = processingMethods;
  }

  /**
   * Writes scans (all ScanDefault) to outputPath. sourceFile names the original data file and is
   * only referenced, not read; nativeIdFormat is the accession of the scans' id format.
   */
  public void writeMzML(String sourceFile, String runName, String nativeIdFormat, IScan[] scans,
      String outputPath, Object unused, Map<String, Instrument> instruments) throws IOException {
    try (Writer w = Files.newBufferedWriter(Path.of(outputPath))) {
      w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
          + "<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\">\n"
          + "<cvList count=\"2\">\n"
          + "<cv id=\"MS\" fullName=\"Proteomics Standards Initiative Mass Spectrometry Ontology\""
          + " URI=\"https://raw.githubusercontent.com/HUPO-PSI/psi-ms-CV/master/psi-ms.obo\"/>\n"
          + "<cv id=\"UO\" fullName=\"Unit Ontology\""
          + " URI=\"http://ontologies.berkeleybop.org/uo.obo\"/>\n"
          + "</cvList>\n<fileDescription>\n<fileContent>\n");
      boolean ms1 = false;
      boolean msn = false;
      for (IScan scan : scans) {
        ms1 |= scan.getMsLevel() == 1;
        msn |= scan.getMsLevel() > 1;
      }
      if (ms1) {
        cv(w, "MS:1000579", "MS1 spectrum", "", null, null);
      }
      if (msn) {
        cv(w, "MS:1000580", "MSn spectrum", "", null, null);
      }
      File source = new File(sourceFile).getAbsoluteFile();
      w.write("</fileContent>\n<sourceFileList count=\"1\">\n<sourceFile id=\"SF1\" name=\""
          + esc(source.getName()) + "\" location=\"" + esc(source.getParentFile().toURI().toString())
          + "\">\n");
      cv(w, nativeIdFormat, "MS:1000768".equals(nativeIdFormat) ? "Thermo nativeID format"
          : "native spectrum identifier format", "", null, null);
      w.write("</sourceFile>\n</sourceFileList>\n</fileDescription>\n");

      w.write("<softwareList count=\"" + softwares.size() + "\">\n");
      for (MsSoftware software : softwares) {
        w.write("<software id=\"" + esc(software.name) + "\" version=\"" + esc(software.version)
            + "\"/>\n");
      }
      w.write("</softwareList>\n");

      String defaultInstrument = instruments.isEmpty() ? "unknown"
          : instruments.keySet().iterator().next();
      w.write("<instrumentConfigurationList count=\"" + Math.max(1, instruments.size()) + "\">\n");
      if (instruments.isEmpty()) {
        w.write("<instrumentConfiguration id=\"unknown\"/>\n");
      }
      for (Map.Entry<String, Instrument> e : instruments.entrySet()) {
        writeInstrument(w, e.getKey(), e.getValue());
      }
      w.write("</instrumentConfigurationList>\n");

      w.write("<dataProcessingList count=\"1\">\n<dataProcessing id=\"" + esc(dataProcessingId)
          + "\">\n");
      for (Object method : processingMethods) {
        w.write(method.toString());
      }
      w.write("</dataProcessing>\n</dataProcessingList>\n");

      w.write("<run id=\"" + esc(runName) + "\" defaultInstrumentConfigurationRef=\""
          + esc(defaultInstrument) + "\" defaultSourceFileRef=\"SF1\">\n<spectrumList count=\""
          + scans.length + "\" defaultDataProcessingRef=\"" + esc(dataProcessingId) + "\">\n");
      for (int i = 0; i < scans.length; i++) {
        writeSpectrum(w, i, (ScanDefault) scans[i]);
      }
      w.write("</spectrumList>\n</run>\n</mzML>\n");
    }
  }

  private static void writeInstrument(Writer w, String id, Instrument instrument)
      throws IOException {
    w.write("<instrumentConfiguration id=\"" + esc(id) + "\">\n");
    if (instrument.manufacturer != null) {
      w.write("<userParam name=\"instrument manufacturer\" value=\""
          + esc(instrument.manufacturer) + "\"/>\n");
    }
    if (instrument.model != null) {
      w.write("<userParam name=\"instrument model\" value=\"" + esc(instrument.model) + "\"/>\n");
    }
    List<String> components = new ArrayList<>();
    String[][] parts = {split(instrument.ionisation), split(instrument.analyzer),
        split(instrument.detector)};
    String[] kinds = {"source", "analyzer", "detector"};
    for (int k = 0; k < 3; k++) {
      for (String item : parts[k]) {
        components.add("<" + kinds[k] + " order=\"" + (components.size() + 1)
            + "\">\n<userParam name=\"" + esc(item) + "\"/>\n</" + kinds[k] + ">\n");
      }
    }
    if (!components.isEmpty()) {
      w.write("<componentList count=\"" + components.size() + "\">\n"
          + String.join("", components) + "</componentList>\n");
    }
    w.write("</instrumentConfiguration>\n");
  }

  private static void writeSpectrum(Writer w, int index, ScanDefault s) throws IOException {
    double[] mzs = s.fetchSpectrum().getMZs();
    int level = s.getMsLevel();
    w.write("<spectrum index=\"" + index + "\" id=\"" + esc(s.getId())
        + "\" defaultArrayLength=\"" + mzs.length + "\">\n");
    cv(w, "MS:1000511", "ms level", level, null, null);
    cv(w, level > 1 ? "MS:1000580" : "MS:1000579", level > 1 ? "MSn spectrum" : "MS1 spectrum",
        "", null, null);
    cv(w, s.isCentroided() ? "MS:1000127" : "MS:1000128",
        s.isCentroided() ? "centroid spectrum" : "profile spectrum", "", null, null);
    if (s.getPolarity() != null) {
      cv(w, s.getPolarity() == Polarity.POSITIVE ? "MS:1000130" : "MS:1000129",
          s.getPolarity() == Polarity.POSITIVE ? "positive scan" : "negative scan", "", null, null);
    }
    cv(w, "MS:1000504", "base peak m/z", s.getBasePeakMz(), MZ, "m/z");
    cv(w, "MS:1000505", "base peak intensity", s.getBasePeakIntensity(), COUNTS,
        "number of detector counts");
    cv(w, "MS:1000285", "total ion current", s.getTic(), COUNTS, "number of detector counts");
    if (s.getMetaExtraInfo() != null) {
      for (Map.Entry<String, String> e : s.getMetaExtraInfo().entrySet()) {
        w.write("<userParam name=\"" + esc(e.getKey()) + "\" value=\"" + esc(e.getValue())
            + "\"/>\n");
      }
    }
    w.write("<scanList count=\"1\">\n");
    cv(w, "MS:1000795", "no combination", "", null, null);
    w.write("<scan>\n");
    cv(w, "MS:1000016", "scan start time", s.getRt(), "UO:0000031", "minute");
    if (s.getFilterString() != null && !s.getFilterString().isEmpty()) {
      cv(w, "MS:1000512", "filter string", s.getFilterString(), null, null);
    }
    List<Double> cvs = s.getCompensationVoltages();
    if (cvs != null && !cvs.isEmpty() && cvs.get(0) != 0) {
      cv(w, "MS:1001581", "FAIMS compensation voltage", cvs.get(0), "UO:0000218", "volt");
    }
    if (s.getIm() != null && s.getIm() > 0) {
      cv(w, "MS:1002815", "inverse reduced ion mobility", s.getIm(), "MS:1002814",
          "volt-second per square centimeter");
    }
    w.write("<scanWindowList count=\"1\">\n<scanWindow>\n");
    cv(w, "MS:1000501", "scan window lower limit", s.getScanMzWindowLower(), MZ, "m/z");
    cv(w, "MS:1000500", "scan window upper limit", s.getScanMzWindowUpper(), MZ, "m/z");
    w.write("</scanWindow>\n</scanWindowList>\n</scan>\n</scanList>\n");

    PrecursorInfo p = s.getPrecursor();
    if (p != null) {
      w.write("<precursorList count=\"1\">\n<precursor"
          + (p.getParentScanRefRaw() == null ? "" : " spectrumRef=\"" + esc(p.getParentScanRefRaw())
          + "\"") + ">\n");
      if (p.getMzTarget() != null) {
        w.write("<isolationWindow>\n");
        cv(w, "MS:1000827", "isolation window target m/z", p.getMzTarget(), MZ, "m/z");
        if (p.getMzRangeStart() != null && p.getMzRangeEnd() != null) {
          cv(w, "MS:1000828", "isolation window lower offset",
              p.getMzTarget() - p.getMzRangeStart(), MZ, "m/z");
          cv(w, "MS:1000829", "isolation window upper offset",
              p.getMzRangeEnd() - p.getMzTarget(), MZ, "m/z");
        }
        w.write("</isolationWindow>\n");
      }
      w.write("<selectedIonList count=\"1\">\n<selectedIon>\n");
      cv(w, "MS:1000744", "selected ion m/z", p.getMzTargetMono(), MZ, "m/z");
      if (p.getCharge() != null && p.getCharge() > 0) {
        cv(w, "MS:1000041", "charge state", p.getCharge(), null, null);
      }
      cv(w, "MS:1000042", "peak intensity", p.getIntensity(), COUNTS, "number of detector counts");
      w.write("</selectedIon>\n</selectedIonList>\n<activation>\n");
      ActivationCVTerm term = p.getActivationInfo() == null ? null
          : p.getActivationInfo().getActivationMethod();
      if (term != null) {
        cv(w, term.accession, term.name, term.value, null, null);
      }
      w.write("</activation>\n</precursor>\n</precursorList>\n");
    }

    w.write("<binaryDataArrayList count=\"2\">\n");
    writeArray(w, mzs, true, "MS:1000514", "m/z array", MZ, "m/z");
    writeArray(w, s.fetchSpectrum().getIntensities(), false, "MS:1000515", "intensity array",
        COUNTS, "number of detector counts");
    w.write("</binaryDataArrayList>\n</spectrum>\n");
  }

  private static void writeArray(Writer w, double[] values, boolean is64, String accession,
      String name, String unitAccession, String unitName) throws IOException {
    ByteBuffer buf = ByteBuffer.allocate(values.length * (is64 ? 8 : 4))
        .order(ByteOrder.LITTLE_ENDIAN);
    for (double v : values) {
      if (is64) {
        buf.putDouble(v);
      } else {
        buf.putFloat((float) v);
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
      z.write(buf.array());
    }
    String text = Base64.getEncoder().encodeToString(bytes.toByteArray());
    w.write("<binaryDataArray encodedLength=\"" + text.length() + "\">\n");
    cv(w, is64 ? "MS:1000523" : "MS:1000521", is64 ? "64-bit float" : "32-bit float", "", null,
        null);
    cv(w, "MS:1000574", "zlib compression", "", null, null);
    cv(w, accession, name, "", unitAccession, unitName);
    w.write("<binary>" + text + "</binary>\n</binaryDataArray>\n");
  }

  /** Writes a cvParam; nothing when value is null. */
  private static void cv(Writer w, String accession, String name, Object value,
      String unitAccession, String unitName) throws IOException {
    if (value == null) {
      return;
    }
    w.write("<cvParam cvRef=\"MS\" accession=\"" + accession + "\" name=\"" + esc(name)
        + "\" value=\"" + esc(value.toString()) + "\"");
    if (unitAccession != null) {
      w.write(" unitCvRef=\"" + unitAccession.substring(0, 2) + "\" unitAccession=\""
          + unitAccession + "\" unitName=\"" + unitName + "\"");
    }
    w.write("/>\n");
  }

  private static String[] split(String list) {
    return list == null ? new String[0] : list.split(",");
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
