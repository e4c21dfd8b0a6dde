package edu.umich.andykong.msfragger;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.common.collect.Table;

import unnamed.LicenseVerifier;
import unnamed.MassCalibrator;
import unnamed.QValueCalculator;
import unnamed.SearchServer;

/**
 * The main class: the settings of the whole run and the file-name helpers the other classes share.
 */
public class MSFragger {

	/**
	 * The database chunk of a split-database run; null for a normal search.
	 */
	public static String partialIndex = null;

	/**
	 * Set before a real-time search server is built: one in-memory index slice and small heaps.
	 */
	public static boolean realTimeSearch = false;

	/**
	 * When set, each pepXML spectrum_query also gets a precursor_intensity attribute.
	 */
	public static boolean unusedFlag = false;

	static final String USAGE = "Usage: java -Xmx4g -jar search.jar <licence key> [--partial <chunk> | --server <host> <port> | --convert-histogram]\n"
			+ "\t<parameter file> [<spectrum files (mgf, mzML, mzXML, mzBIN, mzBIN_calibrated, raw, d)> | <*_scores_histogram.tsv files>]";

	/**
	 * The start: nothing runs unless the licence key is verified.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println(USAGE);
			System.exit(1);
		}
		if (LicenseVerifier.verifyLicense(args[0]) <= 0) {
			System.err.println("The licence could not be verified.");
			System.exit(1);
		}
		run(Arrays.copyOfRange(args, 1, args.length));
	}

	/**
	 * Everything behind the licence check: an optional mode, the parameter file, then the files.
	 * --partial searches one chunk of a split database, --server serves real-time searches and
	 * --convert-histogram turns *_scores_histogram.tsv files into *_expectscore.tsv files.
	 */
	static void run(String[] args) throws Exception {
		int a = 0;
		String mode = args[0].startsWith("--") ? args[a++] : "";
		partialIndex = mode.equals("--partial") ? args[a++] : null;
		SearchParams params = SearchParams.load(Paths.get(args[mode.equals("--server") ? a + 2 : a]));
		if (mode.equals("--server")) {
			realTimeSearch = true;
			SearchServer server = new SearchServer(params, args[a], Integer.parseInt(args[a + 1]));
			server.start2();
			server.blockUntilShutdown();
			return;
		}
		SearchSetup.initialize(params);
		if (mode.equals("--convert-histogram")) {
			for (a++; a < args.length; a++)
				ScoreModel.convertHistogram(Paths.get(args[a]), params);
			return;
		}
		ArrayList<SearchRunner.SpectrumFile> spectrumFiles = new ArrayList<>();
		Path paramFile = Paths.get(args[a]);
		for (a++; a < args.length; a++) {
			File f = new File(args[a]);
			spectrumFiles.add(new SearchRunner.SpectrumFile(f, splitFileName(f.getName(), false)[1], spectrumFiles.size(), false, false));
		}
		ExecutorService pool = Executors.newFixedThreadPool(params.numThreads);
		try {
			if (params.calibrateMass > 0)
				calibrateMass(pool, params, paramFile, spectrumFiles);
			new SearchRunner(pool, params, spectrumFiles, false, false, false, false);
		} finally {
			pool.shutdown();
		}
	}

	/**
	 * The mass calibration before the main search: a first search keeps each scan's best match, with
	 * no variable modifications unless use_all_mods_in_first_search is set (its own configuration
	 * text keeps its peptide index apart from the main one). With a decoy prefix, only targets at
	 * q-value 0.01 or below are kept. MassCalibrator measures each run's precursor and fragment
	 * errors from them and writes <stem>.mzBIN_calibrated, which the run's entry then points at.
	 */
	static void calibrateMass(ExecutorService pool, SearchParams params, Path paramFile,
			ArrayList<SearchRunner.SpectrumFile> spectrumFiles) throws Exception {
		SearchParams firstParams = params;
		if (!params.useAllModsInFirstSearch) {
			firstParams = SearchParams.load(paramFile);
			firstParams.variableMods.clear();
			firstParams.configText += "\n# first search of the mass calibration: no variable modifications\n";
			firstParams.configHash = firstParams.configText.hashCode();
			SearchSetup.initialize(firstParams);
		}
		Table<String, Integer, SearchRunner.ModificationSpec> matches =
				new SearchRunner(pool, firstParams, spectrumFiles, true, true, true, false).getResults();
		if (params.decoyPrefix != null) {
			QValueCalculator.computeQValues(matches);
			matches.values().removeIf(m -> m.isFixed || m.getScore() > 0.01f);
		}

		double precursorTolerance = params.precursorTrueUnits == 1 ? params.precursorTrueTolerance
				: SearchParams.daToPpm(params.precursorTrueTolerance);
		double fragmentTolerance = params.fragmentMassUnits == 1 ? params.fragmentMassTolerance
				: SearchParams.daToPpm(params.fragmentMassTolerance);
		for (int i = 0; i < spectrumFiles.size(); i++) {
			SearchRunner.SpectrumFile f = spectrumFiles.get(i);
			ArrayTrimmer at = new ArrayTrimmer(f, params, new FragmentIndex(params), i + 1, false, false, false);
			at.load(pool, true, false);
			// filterPeaks keeps the loaded peaks in originalMz, which the calibrated files are written from
			Map<Integer, PeakSpectrum> ms2 = new HashMap<>();
			for (PeakSpectrum s : at.scans) {
				s.filterPeaks(params, true);
				if (s.peakMz != null)
					ms2.put(s.scanNum, s);
			}
			// precursor corrections by retention time and m/z, as the fragments'; MS1 goes into the
			// calibrated file when DIA or DDA+ reads it from there
			MassCalibrator mc = new MassCalibrator(pool, f, at.getMs1Scans(), ms2,
					matches.row(splitFileName(f.file.getName(), false)[0]), params.getFragmentOffsets(true),
					params.getFragmentOffsets(false), precursorTolerance, fragmentTolerance, params.numThreads,
					params.writeCalibratedMzml, params.writeMzbinAll, params.deisotope > 0, true,
					params.deisotope > 0, params.deisotope > 0, params.deneutralloss, params.dataType > 0);
			System.out.printf(Locale.US, "Mass calibration of %s:\n"
					+ "\tbefore: precursor error %.2f ppm (MAD %.2f), fragment error %.2f ppm (MAD %.2f)\n"
					+ "\tafter: precursor error %.2f ppm (MAD %.2f), fragment error %.2f ppm (MAD %.2f)\n",
					f.file.getName(), mc.precursorMeanError, mc.precursorErrorSpread, mc.fragmentMeanError,
					mc.fragmentErrorSpread, mc.referenceMeanError, mc.referenceErrorSpread,
					mc.referenceFragmentMeanError, mc.referenceFragmentErrorSpread);
			spectrumFiles.set(i, new SearchRunner.SpectrumFile(new File(splitFileName(f.file.getAbsolutePath(), true)[0]
					+ ".mzBIN_calibrated"), f.name, f.index, f.isMzml, f.isDecoy, f.expectValue));
		}
	}

	/**
	 * Splits a path at the last dot of its file name into [stem, extension]; the stem keeps the
	 * folder when keepDir is set. A name without a dot gives an empty extension.
	 */
	public static String[] splitFileName(String path, boolean keepDir) {
		String name = keepDir ? path : new File(path).getName();
		int dot = name.lastIndexOf('.');
		if (dot <= Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar)))
			return new String[] {name, ""};
		return new String[] {name.substring(0, dot), name.substring(dot + 1)};
	}

	/**
	 * Swaps, in place, every run that has a <stem>.mzBIN next to it for an entry that reads it. The
	 * run keeps its name (original extension), index and flags. ArrayTrimmer.load writes that file
	 * in the first slice of a search over several slices, with the scans as loaded, so the reload
	 * gives the same scans in the same order.
	 */
	public static void replaceWithMzBin(ArrayList<SearchRunner.SpectrumFile> spectrumFiles, int nThreads, boolean flag) {
		for (int i = 0; i < spectrumFiles.size(); i++) {
			SearchRunner.SpectrumFile f = spectrumFiles.get(i);
			String[] stemExt = splitFileName(f.file.getAbsolutePath(), true);
			File mzBin = new File(stemExt[0] + ".mzBIN");
			if (!stemExt[1].toLowerCase().startsWith("mzbin") && mzBin.isFile())
				spectrumFiles.set(i, new SearchRunner.SpectrumFile(mzBin, f.name, f.index, f.isMzml, f.isDecoy, f.expectValue));
		}
	}
}
