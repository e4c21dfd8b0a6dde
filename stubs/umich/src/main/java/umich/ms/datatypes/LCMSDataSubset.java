// Part of the stand-in for the umich.ms library: names the part of a run to load. Only the whole
// run is offered; no subsets by MS level or retention-time range.
package umich.ms.datatypes;

public enum LCMSDataSubset {
  WHOLE_RUN
}
