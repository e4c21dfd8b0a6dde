// Part of the stand-in for the umich.ms library: the precursor of an MSn scan. mzTarget is the
// isolation-window target m/z, mzTargetMono the selected-ion m/z, mzRangeStart/End the absolute
// isolation-window edges; parentScanNum uses the same numbering as IScan.getNum(). The precursor
// MS level is accepted but not kept: nothing here reads it.
package umich.ms.datatypes.scan.props;

import java.util.List;

public class PrecursorInfo {
  private Integer parentScanNum;
  private String parentScanRefRaw;
  private Double mzTarget;
  private Double mzTargetMono;
  private Double mzRangeStart;
  private Double mzRangeEnd;
  private Integer charge;
  private Double intensity;
  private List<IsolationRange2D> isolationRanges;
  private ActivationInfo activationInfo;

  /** An isolation window in m/z and ion mobility. */
  public static class IsolationRange2D {
    public final double mzLo;
    public final double mzHi;
    public final double imLo;
    public final double imHi;

    public IsolationRange2D(double mzLo, double mzHi, double imLo, double imHi) {
      this.mzLo = mzLo;
      this.mzHi = mzHi;
      this.imLo = imLo;
      this.imHi = imHi;
    }
  }

  public Integer getParentScanNum() {
    return parentScanNum;
  }

  public void setParentScanNum(int parentScanNum) {
    this.parentScanNum = parentScanNum;
  }

  public String getParentScanRefRaw() {
    return parentScanRefRaw;
  }

  public void setParentScanRefRaw(String parentScanRefRaw) {
    this.parentScanRefRaw = parentScanRefRaw;
  }

  public Double getMzTarget() {
    return mzTarget;
  }

  public void setMzTarget(double mzTarget) {
    this.mzTarget = mzTarget;
  }

  public Double getMzTargetMono() {
    return mzTargetMono;
  }

  public void setMzTargetMono(double mzTargetMono) {
    this.mzTargetMono = mzTargetMono;
  }

  public Double getMzRangeStart() {
    return mzRangeStart;
  }

  public void setMzRangeStart(double mzRangeStart) {
    this.mzRangeStart = mzRangeStart;
  }

  public Double getMzRangeEnd() {
    return mzRangeEnd;
  }

  public void setMzRangeEnd(double mzRangeEnd) {
    this.mzRangeEnd = mzRangeEnd;
  }

  public Integer getCharge() {
    return charge;
  }

  public void setCharge(int charge) {
    this.charge = charge;
  }

  public Double getIntensity() {
    return intensity;
  }

  public void setIntensity(double intensity) {
    this.intensity = intensity;
  }

  public void setPrecursorMsLevel(int precursorMsLevel) {
  }

  public List<IsolationRange2D> getIsolationRanges() {
    return isolationRanges;
  }

  public void setIsolationRanges(List<IsolationRange2D> isolationRanges) {
    this.isolationRanges = isolationRanges;
  }

  public ActivationInfo getActivationInfo() {
    return activationInfo;
  }

  public void setActivationInfo(ActivationInfo activationInfo) {
    this.activationInfo = activationInfo;
  }
}
