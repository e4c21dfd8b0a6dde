// Part of the stand-in for the umich.ms library: id, MS level and scan mode of one timsTOF frame.
// Never filled here, since .d data cannot be read without the maker's native library.
package umich.ms.fileio.filetypes.bruker;

public class FrameInfo {
  private final int frameId;
  private final int msLevel;
  private final int scanMode;

  public FrameInfo(int frameId, int msLevel, int scanMode) {
    this.frameId = frameId;
    this.msLevel = msLevel;
    this.scanMode = scanMode;
  }

  public int getFrameId() {
    return frameId;
  }

  public int getMsLevel() {
    return msLevel;
  }

  public int getScanMode() {
    return scanMode;
  }
}
