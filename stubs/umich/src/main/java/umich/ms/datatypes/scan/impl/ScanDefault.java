// Part of the stand-in for the umich.ms library: a scan held in memory, built by the mzML/mzXML
// readers and by the program for the mzML writer. Scan range, scan type and storage strategy are
// accepted but not kept: nothing here reads them. Frame ids exist only in ion-mobility frame
// files, which this stand-in cannot read, so getFrameId() is always 0.
package umich.ms.datatypes.scan.impl;

import java.util.List;
import java.util.Map;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.scan.props.ScanType;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.util.DoubleRange;

public class ScanDefault implements IScan {
  private final int num;
  private final String id;
  private Double rt;
  private Integer msLevel;
  private final boolean centroided;
  private ISpectrum spectrum;
  private Double im;
  private Polarity polarity;
  private List<Double> compensationVoltages;
  private String filterString;
  private PrecursorInfo precursor;
  private Map<String, String> metaExtraInfo;
  private double basePeakMz;
  private double basePeakIntensity;
  private double tic;
  private double scanMzWindowLower;
  private double scanMzWindowUpper;

  /** rt is in minutes. */
  public ScanDefault(int num, String id, double rt, int msLevel, boolean centroided) {
    this.num = num;
    this.id = id;
    this.rt = rt;
    this.msLevel = msLevel;
    this.centroided = centroided;
  }

  @Override
  public int getNum() {
    return num;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public Integer getMsLevel() {
    return msLevel;
  }

  public void setMsLevel(Integer msLevel) {
    this.msLevel = msLevel;
  }

  @Override
  public Double getRt() {
    return rt;
  }

  public void setRt(Double rt) {
    this.rt = rt;
  }

  public boolean isCentroided() {
    return centroided;
  }

  @Override
  public ISpectrum fetchSpectrum() {
    return spectrum;
  }

  public void setSpectrum(ISpectrum spectrum) {
    this.spectrum = spectrum;
  }

  @Override
  public Double getIm() {
    return im;
  }

  public void setIm(double im) {
    this.im = im;
  }

  @Override
  public int getFrameId() {
    return 0;
  }

  public Polarity getPolarity() {
    return polarity;
  }

  public void setPolarity(Polarity polarity) {
    this.polarity = polarity;
  }

  @Override
  public List<Double> getCompensationVoltages() {
    return compensationVoltages;
  }

  public void setCompensationVoltages(List<Double> compensationVoltages) {
    this.compensationVoltages = compensationVoltages;
  }

  @Override
  public String getFilterString() {
    return filterString;
  }

  public void setFilterString(String filterString) {
    this.filterString = filterString;
  }

  @Override
  public PrecursorInfo getPrecursor() {
    return precursor;
  }

  /** Keeps the first precursor given; getPrecursor() returns it. */
  public void addPrecursor(PrecursorInfo precursor) {
    if (this.precursor == null) {
      this.precursor = precursor;
    }
  }

  public Map<String, String> getMetaExtraInfo() {
    return metaExtraInfo;
  }

  public void setMetaExtraInfo(Map<String, String> metaExtraInfo) {
    this.metaExtraInfo = metaExtraInfo;
  }

  public double getBasePeakMz() {
    return basePeakMz;
  }

  public void setBasePeakMz(double basePeakMz) {
    this.basePeakMz = basePeakMz;
  }

  public double getBasePeakIntensity() {
    return basePeakIntensity;
  }

  public void setBasePeakIntensity(double basePeakIntensity) {
    this.basePeakIntensity = basePeakIntensity;
  }

  public double getTic() {
    return tic;
  }

  public void setTic(double tic) {
    this.tic = tic;
  }

  public double getScanMzWindowLower() {
    return scanMzWindowLower;
  }

  public void setScanMzWindowLower(double scanMzWindowLower) {
    this.scanMzWindowLower = scanMzWindowLower;
  }

  public double getScanMzWindowUpper() {
    return scanMzWindowUpper;
  }

  public void setScanMzWindowUpper(double scanMzWindowUpper) {
    this.scanMzWindowUpper = scanMzWindowUpper;
  }

  public void setScanRange(DoubleRange scanRange) {
  }

  /**
   * The argument is dropped here, unlike the umich.ms ScanDefault, which keeps the scan type.
   */
  public void setScanType(ScanType scanType) {
  }

  /**
   * Does nothing here, whereas in the umich.ms ScanDefault this changes how the scan holds its
   * spectrum.
   */
  public void setStorageStrategy(StorageStrategy storageStrategy) {
  }
}
