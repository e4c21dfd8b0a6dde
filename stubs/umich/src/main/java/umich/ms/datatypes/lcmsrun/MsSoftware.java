// Part of the stand-in for the umich.ms library: a software entry for the mzML softwareList.
package umich.ms.datatypes.lcmsrun;

public class MsSoftware {
  public final String name;
  public final String version;

  public MsSoftware(String name, String version) {
    this.name = name;
    this.version = version;
  }
}
