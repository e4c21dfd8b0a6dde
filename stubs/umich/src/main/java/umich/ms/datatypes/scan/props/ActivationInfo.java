// Part of the stand-in for the umich.ms library: the activation (dissociation) method of a
// precursor. Energies are not kept.
package umich.ms.datatypes.scan.props;

import umich.ms.fileio.filetypes.mzml.util.ActivationCVTerm;

public class ActivationInfo {
  private ActivationCVTerm activationMethod;

  public ActivationCVTerm getActivationMethod() {
    return activationMethod;
  }

  public void setActivationMethod(ActivationCVTerm activationMethod) {
    this.activationMethod = activationMethod;
  }
}
