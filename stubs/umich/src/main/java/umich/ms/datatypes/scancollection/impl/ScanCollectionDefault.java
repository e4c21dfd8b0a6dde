// Part of the stand-in for the umich.ms library: loads all scans of a data source into memory,
// keyed by scan number in ascending order. Storage strategy and autoload are accepted but have no
// effect: spectra are always loaded with their scans and kept in memory.
package umich.ms.datatypes.scancollection.impl;

import java.util.Map;
import java.util.TreeMap;
import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;

public class ScanCollectionDefault {
  private final Map<Integer, IScan> mapNum2scan = new TreeMap<>();
  private AbstractLCMSDataSource<?> source;

  public void setDefaultStorageStrategy(StorageStrategy storageStrategy) {
  }

  public void isAutoloadSpectra(boolean autoload) {
  }

  public void setDataSource(AbstractLCMSDataSource<?> source) {
    this.source = source;
  }

  /** Only the whole run exists as a subset, so subset is not looked at. */
  public void loadData(LCMSDataSubset subset) throws Exception {
    for (IScan scan : source.parse()) {
      mapNum2scan.put(scan.getNum(), scan);
    }
  }

  public Map<Integer, IScan> getMapNum2scan() {
    return mapNum2scan;
  }
}
