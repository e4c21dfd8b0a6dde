// Part of the stand-in for the umich.ms library: base of the spectrum-file readers. A reader
// parses the whole file in one pass (parse()) on the calling thread; nothing stays open
// afterwards, so close() has nothing to do and the thread count is not used.
package umich.ms.fileio.filetypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;
import umich.ms.datatypes.lcmsrun.RunInfo;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Instrument;

public abstract class AbstractLCMSDataSource<I extends IScan> {
  protected final String path;
  protected boolean excludeEmptyScans;

  protected AbstractLCMSDataSource(String path) {
    this.path = path;
  }

  /** When true, parse() leaves out scans without peaks. */
  public void setExcludeEmptyScans(boolean excludeEmptyScans) {
    this.excludeEmptyScans = excludeEmptyScans;
  }

  public void setNumThreadsForParsing(int numThreads) {
  }

  public void close() {
  }

  /** Reads the run header (instrument configurations). */
  public RunInfo fetchRunInfo() throws Exception {
    Map<String, Instrument> instruments = new LinkedHashMap<>();
    read(null, instruments);
    return new RunInfo(instruments);
  }

  /** Reads every scan of the file with its peaks, in file order. */
  public List<I> parse() throws Exception {
    List<I> scans = new ArrayList<>();
    read(scans, new LinkedHashMap<>());
    return scans;
  }

  /** Reads the header into instruments, then, unless scans is null, every scan into scans. */
  protected abstract void read(List<I> scans, Map<String, Instrument> instruments) throws Exception;

  /** Decodes base64 text (zlib-compressed or not) into 32- or 64-bit floats of the given order. */
  protected static double[] decode(String base64, boolean zlib, boolean is64, ByteOrder order)
      throws IOException {
    byte[] bytes = Base64.getMimeDecoder().decode(base64.trim());
    if (zlib && bytes.length > 0) {
      bytes = new InflaterInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
    }
    ByteBuffer buf = ByteBuffer.wrap(bytes).order(order);
    double[] values = new double[bytes.length / (is64 ? 8 : 4)];
    for (int i = 0; i < values.length; i++) {
      values[i] = is64 ? buf.getDouble() : buf.getFloat();
    }
    return values;
  }
}
