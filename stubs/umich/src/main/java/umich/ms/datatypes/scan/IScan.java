// Part of the stand-in for the umich.ms library: the view of one scan that the program reads.
// Retention times are in minutes; boxed getters return null when the file gave no value.
package umich.ms.datatypes.scan;

import java.util.List;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;

public interface IScan {
  int getNum();

  String getId();

  Integer getMsLevel();

  Double getRt();

  Double getIm();

  int getFrameId();

  List<Double> getCompensationVoltages();

  String getFilterString();

  PrecursorInfo getPrecursor();

  ISpectrum fetchSpectrum();
}
