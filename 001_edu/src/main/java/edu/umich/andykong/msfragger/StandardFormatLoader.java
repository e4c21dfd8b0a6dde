/*
 * Reads one LC-MS run through the umich.ms file reader chosen by the file extension, and turns
 * each kept scan into a PeakSpectrum. The constructor only stores settings, and loadWithFilters
 * does all the work, so scans and getScans are filled only after it returns. Each scan passes
 * checks on MS level, activation and analyzer, and peak cleaning. MS2 scans also pass charge,
 * peak-count and precursor checks before they are built. Any failure, checked or unchecked, leaves
 * loadWithFilters as the original throwable through sneakyThrow.
 */
package edu.umich.andykong.msfragger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

import edu.umich.andykong.msfragger.SearchParams.PrecursorMode;

import static edu.umich.andykong.msfragger.MSFragger.splitFileName;

/**
 * Loads the spectra of an mzML, mzXML or Thermo RAW file: MS2 scans into scans, MS1 scans (when
 * loadMs1 or ms1Tracing asks for them) into the array getScans returns.
 */
class StandardFormatLoader {

	private final File file;
	private final boolean loadMs1;
	private final int chargeLimit;
	private final int minPeaks;
	private final PrecursorMode precursorMode;
	private final int threads;
	private final boolean requireIsolationWindow;
	private final boolean ms1Tracing;
	/**
	 * Package-visible MS2 result of loadWithFilters; null before the first call.
	 */
	PeakSpectrum[] scans;
	/**
	 * MS1 result; it holds spectra only when loadMs1 or ms1Tracing was set, and is an empty array
	 * otherwise after a load.
	 */
	private PeakSpectrum[] ms1Scans;

	StandardFormatLoader(File file, boolean loadMs1, int chargeLimit, int minPeaks, PrecursorMode precursorMode,
			int threads, boolean requireIsolationWindow, boolean ms1Tracing) {
		this.file = file;
		this.loadMs1 = loadMs1;
		this.chargeLimit = chargeLimit;
		this.minPeaks = minPeaks;
		this.precursorMode = precursorMode;
		this.threads = threads;
		this.requireIsolationWindow = requireIsolationWindow;
		this.ms1Tracing = ms1Tracing;
	}

	/**
	 * Returns the MS1 scans; empty unless MS1 was asked for.
	 */
	PeakSpectrum[] getScans() {
		return ms1Scans;
	}

	/**
	 * Reads the whole file. The activation and analyzer filters apply only when applyFilters is set.
	 * MS2 scans with a precursor charge above chargeLimit, or with fewer than minPeaks peaks left,
	 * are dropped.
	 */
	void loadWithFilters(Set<SearchParams.ActivationType> activationFilter, Set<Byte> analyzerFilter, boolean applyFilters) {
		try {
			// Index 1 is taken as the extension and index 0 as the run name; lower-casing lets
			// "Run.mzML" match "mzml".
			String ext = splitFileName(file.getName(), false)[1].toLowerCase();
			String runName = splitFileName(file.getName(), false)[0];
			AbstractLCMSDataSource<?> source;
			switch (ext) {
				case "mzml": source = new MZMLFile(file.getAbsolutePath()); break;
				case "mzxml": source = new MZXMLFile(file.getAbsolutePath()); break;
				case "raw": source = new ThermoRawFile(file.getAbsolutePath()); break;
				// Any other extension ends the load before a source is opened, and the catch below
				// passes the exception on unchanged.
				default: throw new RuntimeException("Unrecognized file extension: " + ext);
			}
			ScanCollectionDefault collection = new ScanCollectionDefault();
			// Spectra are kept strongly referenced and loaded with the scans, so fetchSpectrum in
			// the loop can return data after loadData.
			collection.setDefaultStorageStrategy(StorageStrategy.STRONG);
			collection.isAutoloadSpectra(true);
			source.setExcludeEmptyScans(true);
			source.setNumThreadsForParsing(threads);
			collection.setDataSource(source);
			collection.loadData(LCMSDataSubset.WHOLE_RUN);

			List<PeakSpectrum> ms2 = new ArrayList<>();
			List<PeakSpectrum> ms1 = new ArrayList<>();
			for (IScan scan : collection.getMapNum2scan().values()) {
				// Null scans, null levels and levels 3 and above are skipped; MS1 goes on only
				// when loadMs1 or ms1Tracing is set.
				if (scan == null || scan.getMsLevel() == null || scan.getMsLevel() > 2)
					continue;
				boolean isMs2 = scan.getMsLevel() == 2;
				if (!isMs2 && !loadMs1 && !ms1Tracing)
					continue;
				ISpectrum spectrum = scan.fetchSpectrum();
				if (spectrum == null || spectrum.getMZs() == null || spectrum.getMZs().length == 0)
					continue;

				SearchParams.ActivationType activation = PeakSpectrum.activationFromScan(scan);
				byte analyzerType = PeakSpectrum.analyzerFromScan(scan);
				// With applyFilters false, neither check is called and every activation and
				// analyzer passes.
				if (applyFilters && (!SearchParams.isActivationAllowed(activationFilter, activation, scan.getMsLevel())
						|| !SearchParams.isAnalyzerAllowed(analyzerFilter, analyzerType, scan.getMsLevel())))
					continue;

				// Peaks at intensity 0.001 or below, or at m/z 10 or below, are dropped.
				int numPeaks = 0;
				// Kept peaks are packed to the front of full-length arrays. Example: (5, 100),
				// (200, 0), (300, 50) keeps only m/z 300, so numPeaks is 1.
				float[] peakMz = new float[spectrum.getMZs().length];
				float[] peakIntensities = new float[peakMz.length];
				for (int i = 0; i < peakMz.length; i++) {
					double mz = spectrum.getMZs()[i];
					double intensity = spectrum.getIntensities()[i];
					if (intensity > 0.001 && mz > 10) {
						peakMz[numPeaks] = (float) mz;
						peakIntensities[numPeaks] = (float) intensity;
						numPeaks++;
					}
				}
				// The arrays are replaced only when a peak was dropped; otherwise the full-length
				// arrays are used as they are.
				if (numPeaks < peakMz.length) {
					peakMz = ArrayTrimmer.truncate(peakMz, numPeaks);
					peakIntensities = ArrayTrimmer.truncate(peakIntensities, numPeaks);
				}

				// A missing retention time becomes 0.
				float rt = scan.getRt() == null ? 0 : scan.getRt().floatValue();
				int cv = 0;
				// Only the first compensation voltage is kept, rounded to the nearest integer:
				// -45.6 gives -46, and no voltage gives 0.
				if (scan.getCompensationVoltages() != null && !scan.getCompensationVoltages().isEmpty())
					cv = (int) Math.round(scan.getCompensationVoltages().get(0));

				// MS1 spectra bypass the charge, peak-count and precursor checks. Their parent,
				// charge, precursor and isolation slots are 0 and ion mobility is -1, unlike in
				// the MS2 call below.
				if (!isMs2) {
					ms1.add(new PeakSpectrum(runName, scan.getNum(), scan.getId(), 0, (byte) 0, (byte) 1, rt,
							0, 0, 0, -1, SearchParams.ActivationType.UNKNOWN, (byte) 0, PeakSpectrum.filterStringOf(scan),
							scan.getFrameId(), peakMz, peakIntensities, 0, 0, cv));
					continue;
				}

				// A missing precursor or charge gives charge 0, which passes any chargeLimit of 0
				// or more.
				byte charge = scan.getPrecursor() == null || scan.getPrecursor().getCharge() == null ? 0
						: scan.getPrecursor().getCharge().byteValue();
				// Example: with chargeLimit 4 and minPeaks 15, a 5+ scan is dropped, and so is one
				// left with 14 peaks after cleaning.
				if (charge > chargeLimit || numPeaks < minPeaks)
					continue;
				// This runs after the charge and peak checks, so only a scan that would be kept
				// can stop the load. It also ensures the unboxing below never meets two nulls.
				if (scan.getPrecursor() == null || (scan.getPrecursor().getMzTarget() == null
						&& scan.getPrecursor().getMzTargetMono() == null))
					throw new IllegalStateException("No precursor mz information found in scan " + scan.getNum());

				// The isolated m/z is the target, else the monoisotopic m/z. ISOLATED mode prefers the
				// target for the selected m/z too; other modes prefer the monoisotopic m/z.
				Double target = scan.getPrecursor().getMzTarget();
				Double mono = scan.getPrecursor().getMzTargetMono();
				double isolatedMz = target != null ? target : mono;
				double selectedMz;
				// Example: target 500.25 and mono 499.75 give isolatedMz 500.25. selectedMz is
				// 500.25 in ISOLATED mode and 499.75 otherwise.
				if (precursorMode == PrecursorMode.ISOLATED)
					selectedMz = target != null ? target : mono;
				else
					selectedMz = mono != null ? mono : target;

				float precursorIntensity = scan.getPrecursor().getIntensity() == null ? 0
						: scan.getPrecursor().getIntensity().floatValue();
				// Missing ion mobility is stored as -1 and a missing parent scan as 0.
				float im = scan.getIm() == null ? -1f : scan.getIm().floatValue();
				int parentScanNum = scan.getPrecursor().getParentScanNum() == null ? 0
						: scan.getPrecursor().getParentScanNum();

				float isolationLow = 0;
				float isolationHigh = 0;
				// Both window ends must be present; each is rounded to two decimal places.
				if (scan.getPrecursor().getMzRangeStart() != null && scan.getPrecursor().getMzRangeEnd() != null) {
					isolationLow = SearchParams.roundToPlaces(scan.getPrecursor().getMzRangeStart(), 2);
					isolationHigh = SearchParams.roundToPlaces(scan.getPrecursor().getMzRangeEnd(), 2);
				} else if (requireIsolationWindow) {
					System.err.println("Could not get isolation window info from scan " + scan.getNum() + ".");
					System.exit(1);
				}

				ms2.add(new PeakSpectrum(runName, scan.getNum(), scan.getId(), parentScanNum, charge, (byte) 2, rt,
						isolatedMz, selectedMz, precursorIntensity, im, activation, analyzerType,
						PeakSpectrum.filterStringOf(scan), scan.getFrameId(), peakMz, peakIntensities,
						isolationLow, isolationHigh, cv));
			}
			// Reached only when the loop finishes; the result arrays are set after the source is
			// closed.
			source.close();

			scans = ms2.toArray(new PeakSpectrum[0]);
			ms1Scans = ms1.toArray(new PeakSpectrum[0]);
		} catch (Throwable e) {
			// The throw keyword only satisfies the compiler; sneakyThrow itself throws the
			// original object, whether checked or unchecked.
			throw sneakyThrow(e);
		}
	}

	// rethrows the given throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so a checked
		// exception leaves without a throws clause.
		throw (T) thrown;
	}
}
