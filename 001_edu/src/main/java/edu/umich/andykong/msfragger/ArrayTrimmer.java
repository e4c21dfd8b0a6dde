/*
 * Loads one run of spectra (MGF, mzXML, mzML, raw, mzBIN or a .d directory) into a list of MS2
 * PeakSpectrum objects, with MS1 spectra kept when asked, then cleans them up: excluded scans are
 * removed, duplicate scan numbers stop the process, peaks are sorted, and optional deisotoping and
 * neutral-loss filtering run. computeFragments then fills fragResults, one ScoreModel per scan in
 * the same order as scans. writeFragTemp saves those results to one .fragtmp file per index slice.
 * processResults later checks all slices with isFragTempValid, merges them and either collects top
 * hits into a shared table (fast mode) or writes the output files chosen by data type. The calls
 * must come in that order: load, the searches, writeFragTemp for each slice, then processResults.
 */
package edu.umich.andykong.msfragger;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import org.eclipse.collections.api.tuple.primitive.LongObjectPair;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.PrecursorInfo.IsolationRange2D;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase.MS2_REPORTING;
import umich.ms.fileio.filetypes.bruker.FrameInfo;
import umich.ms.fileio.filetypes.bruker.Timsdata;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;
import umich.ms.msfiletoolbox.MsftbxInfo;

import unnamed.DiaIndex;
import unnamed.MassCalibrator;
import unnamed.SpectrumMatcher;

import edu.umich.andykong.msfragger.ScoreModel.PsmRecord;
import edu.umich.andykong.msfragger.SearchParams.BinMode;
import edu.umich.andykong.msfragger.SearchParams.PrecursorMode;
import edu.umich.andykong.msfragger.SearchRunner.ModificationSpec;
import edu.umich.andykong.msfragger.SearchRunner.SpectrumFile;

import static edu.umich.andykong.msfragger.MSFragger.splitFileName;

/**
 * Contains spectral/scan information and search results for a single file used in the current search.
 */
public class ArrayTrimmer {

	private final SearchParams params;
	private final FragmentIndex fragmentIndex;
	final SpectrumFile fileEntry;
	final int fileIndex;
	int scanCount; // number of loaded scans, also the length of fragResults
	int[] scanNumbers;
	ArrayList<PeakSpectrum> scans;
	/**
	 * One entry per scan, at the same index as in scans; load allocates it only when
	 * allocateMatchScores is set, and processResults rebuilds it at the size read from the
	 * .fragtmp headers.
	 */
	ScoreModel[] fragResults;
	/**
	 * Stays -1 unless deisotoping runs in load, which stores the value
	 * PeakClusterer.filterParallel returns.
	 */
	float calibratedError = -1.0f;
	/**
	 * Gives the folder for the .fragtmp files; getDir() is called each time a path is built, so
	 * every slice file of a run lands in the same folder.
	 */
	private final LongBuffer tempDirSupplier;
	/**
	 * Run name passed to every PeakSpectrum this class builds, and the row key used in
	 * topHitsTable.
	 */
	private final String baseName;
	/**
	 * When set, processResults only fills the top-hits table and writes no result files.
	 */
	private final boolean fastMode;
	private final boolean decoyFlag;

	/**
	 * Filled by the mzBIN and standard-format loaders (an empty array when the mzBIN loader is not
	 * asked for MS1); the MGF and .d loaders leave it untouched, so it can be null.
	 */
	private PeakSpectrum[] ms1Scans;

	/**
	 * True when the file name ends in "_calibrated"; load then skips the .mzBIN_all output,
	 * deisotoping and neutral-loss filtering.
	 */
	private final boolean calibrated;

	/**
	 * Gates the activation and analyzer filters in the standard-format and mzBIN loaders; the MGF
	 * and .d loaders only print warnings.
	 */
	private final boolean applyFilters;

	/**
	 * Only stores settings; no file is opened until load is called.
	 */
	public ArrayTrimmer(SpectrumFile fileEntry, SearchParams params, FragmentIndex fragmentSearch, int fileIndex,
			boolean fastMode, boolean decoyFlag, boolean applyFilters) {
		this.fileEntry = fileEntry;
		this.fileIndex = fileIndex;

		// The .fragtmp folder is the current directory when a partial index is in use, the
		// spectrum file's own folder when tempDir is empty, and the configured tempDir otherwise.
		this.tempDirSupplier = MSFragger.partialIndex != null ? () -> Paths.get(""):
				params.tempDir.equals("") ? () -> Paths.get(fileEntry.file.getAbsolutePath()).getParent() : () -> Paths.get(params.tempDir);
		this.params = params;
		this.fragmentIndex = fragmentSearch;
		this.baseName = splitFileName(fileEntry.file.getName(), false)[0];
		this.fastMode = fastMode;
		this.decoyFlag = decoyFlag;
		this.calibrated = fileEntry.file.getName().endsWith("_calibrated");

		this.applyFilters = applyFilters;
	}

	public PeakSpectrum[] getMs1Scans() {
		return ms1Scans;
	}

	/**
	 * Any exception in a loader or in the steps after it prints a message and exits the process,
	 * so a call that returns always returns true.
	 */
	public boolean load(ExecutorService executor, boolean loadMs1, boolean allocateMatchScores) {
		try {
			// The extension is lowercased, so upper- and mixed-case extensions select the same
			// loader.
			switch(splitFileName(fileEntry.file.getName(), false)[1].toLowerCase()) {
			case "mgf":
				loadMgf(executor, allocateMatchScores);
				break;
			case "mzxml":
			case "mzml":
			case "raw":
				loadStandardFormat(loadMs1, allocateMatchScores);
				break;
			case "mzbin":
			case "mzbin_calibrated":
				loadMzBin(loadMs1, allocateMatchScores);
				break;
			case "d":
				loadBruker(params.minimumPeaks, params.precursorMassMode, allocateMatchScores, executor);
				break;
			// Thrown inside the try, so an unsupported extension ends in the catch below and exits
			// the process.
			default:
				throw new Exception("Unsupported file format: " + fileEntry.file.getName());
			}

			// From the second index slice on, the main class's replaceWithMzBin reloads each run from
			// <stem>.mzBIN, so a run read from another format is written there first, as loaded (with
			// its MS1 scans when data_type > 0: the rescoring of the last slice traces them).
			String ext = splitFileName(fileEntry.file.getName(), false)[1].toLowerCase();
			// .d runs are left out because loadBruker already writes its own .mzBIN.
			if (fragmentIndex.pieceCount > 1 && !ext.startsWith("mzbin") && !ext.equals("d")) {
				List<MZBINFile.MZBINSpectrum> loaded = scans.stream().map(PeakSpectrum::toMzBinSpectrum).collect(Collectors.toList());
				if (ms1Scans != null)
					loaded.addAll(Arrays.stream(ms1Scans).map(PeakSpectrum::toMzBinSpectrum).collect(Collectors.toList()));
				new MZBINFile(splitFileName(fileEntry.file.getAbsolutePath(), true)[0] + ".mzBIN", loaded,
						MsftbxInfo.getVersion(), Timsdata.getLoadedLibName()).writeMZBIN();
			}

			// Excluded scans are removed before the duplicate check and the peak sort, so they
			// never count toward either, and fragResults and scanCount follow the scans left.
			if (!params.excludedScans.isEmpty()) {
				// Matched on specKey, not on the numeric scan number.
				scans.removeIf(scan->params.excludedScans.contains(scan.specKey));
				// fragResults is resized only if the loader allocated it, so it stays the same
				// length as scans.
				if (allocateMatchScores)
					fragResults = new ScoreModel[scans.size()];
				scanCount = scans.size();
			}

			// check duplicated scan numbers
			Set<Integer> scanNums = new HashSet<>(scans.size());
			for (PeakSpectrum s: scans)
				scanNums.add(s.scanNum);
			// Two scans sharing a scan number shrink the set; for example, numbers 5, 5 and 7 give
			// a set of size 2 against 3 scans, and the run is rejected.
			if (scanNums.size() != scans.size()) {
				System.err.println("There are scans with duplicated scan numbers. Please double check "+fileEntry.file.getAbsolutePath());
				System.exit(1);
			}

			// Sorting happens before the mzML and MGF copies below and before the peak filters, so
			// all of them receive peaks in ascending m/z order.
			sortPeaksByMz(scans, executor, params.numThreads);

			// Only raw and .d inputs not already flagged as converted get an _uncalibrated.mzML
			// copy (and an MGF copy when asked). A write failure is only printed, and isMzml is
			// set true either way, so the copy is attempted at most once per entry.
			if ((fileEntry.name.equalsIgnoreCase("d") || fileEntry.name.equalsIgnoreCase("raw")) &&
					!fileEntry.isMzml) {
				try {
					Map<String, Instrument> instruments = getInstruments2(splitFileName(fileEntry.file.getAbsolutePath(), true)[0]+"."+fileEntry.name);
					MassCalibrator.writeMzML2(fileEntry.file.getAbsolutePath(), baseName,
							splitFileName(fileEntry.file.getAbsolutePath(), true)[0]+"_uncalibrated.mzML", scans, false,
							params.numThreads, false, false, false, false, instruments);
					if (params.writeUncalibratedMgf) {
						MassCalibrator.writeMgf(splitFileName(fileEntry.file.getAbsolutePath(), true)[0]+"_uncalibrated.mgf", scans, false);
					}
				} catch(Exception e) {
					System.err.println(e.getMessage());
					System.err.println("Could not write "+ splitFileName(fileEntry.file.getAbsolutePath(), true)[0]+"_uncalibrated.mzML" +
							" or "+splitFileName(fileEntry.file.getAbsolutePath(), true)[0]+"_uncalibrated.mzML. It will not affect MSFragger's result.");
				}
				fileEntry.isMzml = true;
			}

			if (!calibrated) { // skipped for files that are already calibrated
				// Writes MS2 plus any MS1 spectra, sorted, to .mzBIN_all when no mass calibration
				// is requested; setting isDecoy afterwards stops the write from repeating on later
				// loads of the same entry.
				if (params.calibrateMass == 0 && params.writeMzbinAll && !fileEntry.isDecoy) {
					List<MZBINFile.MZBINSpectrum> mzBinSpectra = scans.stream().map(PeakSpectrum::toMzBinSpectrum).collect(Collectors.toList());
					if (ms1Scans != null)
						mzBinSpectra.addAll(Arrays.stream(ms1Scans).map(PeakSpectrum::toMzBinSpectrum).collect(Collectors.toList()));
					Collections.sort(mzBinSpectra);
					new MZBINFile(splitFileName(fileEntry.file.getAbsolutePath(), true)[0] + ".mzBIN_all", mzBinSpectra, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName()).writeMZBIN();
					fileEntry.isDecoy = true;
				}

				if (params.deisotope > 0) {
					// errBin is always in ppm: the tolerance is used as is when fragmentMassUnits
					// is 1 and converted from Da otherwise. It is passed on only when dataType is
					// above 0; otherwise a fixed 100 is used.
					double errBin = params.fragmentMassUnits == 1 ? params.fragmentMassTolerance : SearchParams.daToPpm(params.fragmentMassTolerance);
					calibratedError = PeakClusterer.filterParallel(executor, params.numThreads, scans, params.deisotope,
							params.dataType > 0 ? (float) errBin : 100f,
							(byte) 6, new float[] { 0.05f, 0.1f, 0.2f, 0.4f, 0.6f },
							new float[] { 0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f }, 5.0,
							params.precursorChargeHigh, params.dataType > 0 ? 3000 : 1000, true);
				}

				if (params.deneutralloss) {
					// tol is always in Da. The filter window is half of it but at least 0.005; for
					// example, 0.02 Da gives 0.01, while 0.006 Da gives 0.003, which is raised to
					// 0.005.
					double tol = params.fragmentMassUnits == 1 ? SearchParams.ppmToDa(params.fragmentMassTolerance) : params.fragmentMassTolerance;
					new NeutralLossFilter(executor, params.numThreads,
							(float) Math.max(0.005, 0.5 * tol), scans);
				}
			}

		}
		catch (Exception e) {
			System.err.println("\nCould not load file " + fileEntry.file.getAbsolutePath() + ". The file may be corrupted.");
			e.printStackTrace();
			System.exit(1);
		}


		return true;
	}

	/**
	 * Returns true if there are fewer than two values or if the median relative difference (in ppm) between
	 * consecutive values is above 100.
	 */
	static boolean hasLargeMassError(float[] mdiffs) {
		// Each value is the gap to the next element relative to that next element. For {1000,
		// 1000.2} that is 0.2 * 1e6 / 1000.2, about 199.96 ppm, which is above 100, so the result
		// is true.
		if (mdiffs.length>1) {
			float[] ppms = new float[mdiffs.length-1];
			for (int i=0; i<mdiffs.length-1; i++)
				ppms[i] = (mdiffs[i]-mdiffs[i+1])*-1e6f/mdiffs[i+1];
			Arrays.parallelSort(ppms);
			// With an even number of gaps the upper of the two middle values is used; for example,
			// index 2 of 4.
			return ppms[ppms.length/2]>100;
		} else
			return true;
	}

	/**
	 * length must be between 0 and source.length, or System.arraycopy throws.
	 */
	public static float[] truncate(float[] source, int length) {
			float[] dest = new float[length];
			System.arraycopy(source, 0, dest, 0, length);

		return dest;
	}

	/**
	 * Sorts each spectrum's peaks in place by m/z, keeping every intensity paired with its m/z.
	 * The list is split into contiguous index ranges run as pool tasks.
	 */
	public static void sortPeaksByMz(ArrayList<PeakSpectrum> scans, ExecutorService threadPool, int threads) {
		try {
			// jobs*threads ranges are made; for example, 8 threads give max(4, 8) = 8 jobs, so 64
			// ranges, and 32 threads give max(4, 2) = 4 jobs, so 128 ranges.
			int jobs = Math.max(4, 64/threads);
			List<Future<?>> pp = new ArrayList<>(jobs*threads);
			for (int i=0; i<jobs*threads; i++) {
				// The long arithmetic keeps size*i from overflowing int. Each range ends where the
				// next one starts, so all scans are covered; with 1000 scans and 64 ranges, range
				// 0 is [0,15) and range 1 is [15,31).
				final int start = (int)(((long) scans.size() *i)/(jobs*threads));
				final int end = (int)(((long) scans.size() *(i+1))/(jobs*threads));
				pp.add(threadPool.submit(()->{
					for (int l=start; l<end; l++) {
						PeakSpectrum s = scans.get(l);
						// Null spectra and spectra without a peak array are left as they are.
						if (s==null || s.peakMz==null)
							continue;

						// m/z bits go in the high half and intensity bits in the low half. For
						// non-negative floats the raw bit patterns rise with their value, so
						// sorting the longs orders peaks by m/z, with intensity breaking ties.
						long[] bitCombo = new long[s.peakMz.length];
						for (int k=0; k<s.peakMz.length; k++) {
							bitCombo[k] = ((long) Float.floatToRawIntBits(s.peakMz[k])<<32) |
									Float.floatToRawIntBits(s.peakIntensities[k]);
						}

						Arrays.sort(bitCombo);

						for (int k=0; k<bitCombo.length; k++) {
							s.peakMz[k] = Float.intBitsToFloat((int)(bitCombo[k]>>32));
							s.peakIntensities[k] = Float.intBitsToFloat((int) (bitCombo[k]));
						}
					}
				}));
			}
			// Waits for every range; a failed task comes back through get() and is rethrown
			// unchecked below.
			for (Future<?> p: pp)
				p.get();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}

	private void loadStandardFormat(boolean loadMs1, boolean allocateMatchScores) {

		// MS1 spectra are read when the caller asks, or when dataType is above 0 and the index has
		// more than one piece, because load then writes them into the .mzBIN used for later
		// slices.
		StandardFormatLoader  loader = new StandardFormatLoader(fileEntry.file, loadMs1 || params.dataType > 0 && fragmentIndex.pieceCount > 1, params.precursorChargeHigh,
				params.minimumPeaks, params.precursorMassMode, params.numThreads, params.dataType==1 || params.dataType==2,
				params.requirePrecursor && (params.dataType == 1 || params.dataType == 2));

		loader.loadWithFilters(params.activationFilter, params.analyzerFilter, applyFilters);
		scans = new ArrayList<>(Arrays.asList(loader.scans));
		if (allocateMatchScores) {
			fragResults = new ScoreModel[scans.size()];
		}
		scanCount = scans.size();
		// ms1Scans takes whatever MS1 array the loader produced.
		ms1Scans = loader.getScans();
	}

	/**
	 * Keeps MS2 spectra, subject to the activation filter, and MS1 spectra only when loadMs1 is
	 * set; spectra of any other MS level are dropped.
	 */
	private void loadMzBin(boolean loadMs1, boolean allocateMatchScores) {
		try {
			scans = new ArrayList<>();
			List<PeakSpectrum> ms1 = new ArrayList<>();
			MZBINFile mzBinFile = new MZBINFile(params.numThreads, fileEntry.file, true);

			for (MZBINFile.MZBINSpectrum spec : mzBinFile.specs) {
				if (spec.msLevel == 2) {
					// activationMethod is used as an index into ActivationType.values(), so a
					// value outside that range throws, which load turns into a process exit.
					if (applyFilters && !SearchParams.isActivationAllowed(params.activationFilter,
							SearchParams.ActivationType.values()[spec.activationMethod], spec.msLevel))
						continue;
					scans.add(new PeakSpectrum(spec, baseName));
				} else if (loadMs1 && spec.msLevel == 1)
					ms1.add(new PeakSpectrum(spec, baseName));
			}

			if (allocateMatchScores) {
				fragResults = new ScoreModel[scans.size()];
			}
			scanCount = scans.size();
			ms1Scans = ms1.toArray(new PeakSpectrum[0]);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Reads frame metadata once, settles on a single scan mode with resolveScanMode and exits
	 * unless it is 8 or 10. Frames are then read in parallel batches of 512. Each batch numbers
	 * its scans from 1, and the numbers are shifted afterwards to run across batches. The result
	 * is written to .mzBIN next to the input and becomes scans.
	 */
	private void loadBruker(int minPeaks, PrecursorMode precursorMode, boolean allocateMatchScores,
			ExecutorService threadPool) {
		try {
			if (!params.activationFilter.isEmpty()) {
				System.out.println("WARNING: activation type filtering has not been implemented for timsTOF data. No " +
						"filtering will be performed. Contact the developers if you need this feature.");
			}
			if (!params.analyzerFilter.isEmpty()) {
				System.out.println("WARNING: analyzer type filtering has not been implemented for timsTOF data. No " +
						"filtering will be performed. Contact the developers if you need this feature.");
			}

			scans = new ArrayList<>();
			BrukerTdfFileBase brukerFile = new BrukerTdfFileBase(fileEntry.file.getAbsolutePath(),
					MS2_REPORTING.EACH_PASEF_WINDOW_AS_SEPARATE_SCAN, 1);
			// This handle only reads frame metadata and is closed before the parallel reads, which
			// open their own handles.
			List<FrameInfo> infos = brukerFile.readFrameInfos();
			brukerFile.close();
			final int mode = resolveScanMode(infos);
			if (mode != 8 && mode != 10) {
				String modeStr = "NA";
				// Only reached for an unsupported mode; the label goes into the error message
				// before the process exits.
				switch (mode) {
					case 0:
						modeStr = "MS";
						break;
					case 1:
						modeStr = "AutoMSMS";
						break;
					case 2:
						modeStr = "MRM";
						break;
					case 3:
						modeStr = "in-source CID";
						break;
					case 4:
						modeStr = "broadband CID";
						break;
					case 8:
						modeStr = "PASEF";
						break;
					case 9:
						modeStr = "DIA";
						break;
					case 10:
						modeStr = "PRM";
						break;
					case 20:
						modeStr = "Maldi";
						break;
				}

				System.err.println("Does not support scan modes: "+mode+" ("+modeStr+") from "+fileEntry.file.getAbsolutePath());
				System.exit(1);
			}

			final int batchSize = 512;
			List<Future<ScanBatch>> pp = new ArrayList<>(infos.size()/batchSize+1);

			// Counts every frame visited, including skipped ones, so the progress loop below can
			// reach infos.size() and stop.
			final LongAdder doneAdder = new LongAdder();

			// One reader per pool thread, created on first use and reused by later batches on the
			// same thread; all are closed once every batch has finished.
			ConcurrentHashMap<Thread, BrukerTdfFileBase> brukerFileH = new ConcurrentHashMap<>();
			for (List<FrameInfo> partition: Lists.partition(infos, batchSize)) {
				pp.add(threadPool.submit(()->{
					BrukerTdfFileBase brukerFileLocal = brukerFileH.computeIfAbsent(Thread.currentThread(),
							(x)->{
								return new BrukerTdfFileBase(fileEntry.file.getAbsolutePath(), MS2_REPORTING.EACH_PASEF_WINDOW_AS_SEPARATE_SCAN, 1);
							});

					ArrayList<PeakSpectrum> sl = new ArrayList<>();
					int counter = 0;
					for (FrameInfo info: partition) {
						doneAdder.increment();
						if (info.getScanMode()!=mode)
							continue;
						List<IScan> fetchedPacifScans = null;
						// In mode 8 scans come from MS1 frames through readMs1AsPasef; in mode 10
						// they come from MS2 frames. Either way each returned scan must be MS2,
						// which is checked below.
						if (mode==8 && info.getMsLevel()==1)
							fetchedPacifScans = brukerFileLocal.readMs1AsPasef(info.getFrameId());
						else if (mode==10 && info.getMsLevel()==2)
							fetchedPacifScans = brukerFileLocal.readPrmCentroidedSpectrumForFrame(info.getFrameId());
						if (fetchedPacifScans==null || fetchedPacifScans.isEmpty())
							continue;

						for (IScan s: fetchedPacifScans) {
							// counter rises for every returned scan, even one dropped later for
							// too few peaks, so a scan's number depends only on its position in
							// the batch.
							counter++;

							if (s.getMsLevel() != 2) {
								System.err.println("Something was wrong in reading " + fileEntry.file.toString());
								System.exit(1);
							}

							// Charge 0 when the precursor or its charge is missing; the other
							// precursor fields below fall back to 0, or -1 for ion mobility.
							final byte charge;
							if (s.getPrecursor() == null || s.getPrecursor().getCharge() == null)
								charge = 0;
							else
								charge = s.getPrecursor().getCharge().byteValue();

							ISpectrum spectrum = s.fetchSpectrum();
							if (spectrum == null || spectrum.getMZs().length < minPeaks)
								continue;

							float pre_intensity = s.getPrecursor() == null || s.getPrecursor().getIntensity() == null ? 0
									: s.getPrecursor().getIntensity().floatValue();

							float pre_im = s.getIm()==null ? -1f : s.getIm().floatValue();

							float pre_rt = s.getRt()==null ? 0 : s.getRt().floatValue();

							int parentScanNum = s.getPrecursor() == null || s.getPrecursor().getParentScanNum() == null ? 0
									: s.getPrecursor().getParentScanNum();

							// The isolated m/z prefers the target value and falls back to the
							// monoisotopic target.
							double pre_isoMZ = 0;
							if (s.getPrecursor() != null) {
								if (s.getPrecursor().getMzTarget() != null) {
									pre_isoMZ = s.getPrecursor().getMzTarget();
								} else if (s.getPrecursor().getMzTargetMono() != null) {
									pre_isoMZ = s.getPrecursor().getMzTargetMono();
								}
							}
							else
								System.err.println("No isolated mz information found");

							double pre_selectedMz;
							// ISOLATED mode prefers the target m/z, and every other mode prefers
							// the monoisotopic one; a scan with neither throws, which ends the
							// load.
							switch(precursorMode) {
								case ISOLATED:
									if (s.getPrecursor().getMzTarget()==null && s.getPrecursor().getMzTargetMono()==null)
										throw new IllegalStateException("No precursor mz information found");
									pre_selectedMz = s.getPrecursor().getMzTarget()!=null ? s.getPrecursor().getMzTarget() :
											s.getPrecursor().getMzTargetMono();
									break;
								default:
									if (s.getPrecursor().getMzTargetMono()==null && s.getPrecursor().getMzTarget()==null)
										throw new IllegalStateException("No precursor mz information found");
									pre_selectedMz = s.getPrecursor().getMzTargetMono()!=null ? s.getPrecursor().getMzTargetMono() :
											s.getPrecursor().getMzTarget();
							}

							int numPeaks = 0;
							float[] pmzs = new float[spectrum.getMZs().length];
							float[] pintens = new float[pmzs.length];
							double mz, inten;

							for (int i = 0; i < spectrum.getMZs().length; i++) {
								mz = spectrum.getMZs()[i];
								inten = spectrum.getIntensities()[i];

								// Keeps only peaks with intensity above 1e-3 and m/z above 10;
								// minPeaks is checked again after this filter.
								if (inten > 1e-3 && mz > 10) {
									pmzs[numPeaks] = (float) mz;
									pintens[numPeaks] = (float) inten;
									numPeaks++;
								}
							}

							if (numPeaks < minPeaks)
								continue;

							// Arrays are copied to the kept length only when some peaks were
							// dropped.
							if (numPeaks < pmzs.length) {
								pmzs = truncate(pmzs, numPeaks);
								pintens = truncate(pintens, numPeaks);
							}

							float isolationLow = 0;
							float isolationHigh = 0;


							// An explicit m/z range is used first, then a single isolation range,
							// rounded to 2 decimals. Several ranges or a null range exit the
							// process. When neither source exists, the window stays 0..0 unless
							// dataType is above 1, which exits the process.
							if (s.getMsLevel() == 2) {
								if (s.getPrecursor() != null && s.getPrecursor().getMzRangeStart() != null &&
										s.getPrecursor().getMzRangeEnd() != null) {
									isolationLow = SearchParams.roundToPlaces(s.getPrecursor().getMzRangeStart(), 2);
									isolationHigh = SearchParams.roundToPlaces(s.getPrecursor().getMzRangeEnd(), 2);
								}
								else if (s.getPrecursor() != null && s.getPrecursor().getIsolationRanges() != null &&
										!s.getPrecursor().getIsolationRanges().isEmpty()) {
									if (s.getPrecursor().getIsolationRanges().size()==1) {
										IsolationRange2D isorange = s.getPrecursor().getIsolationRanges().iterator().next();
										if (isorange==null) {
											System.err.println("Could not get isolation window info from scan " + counter + ".");
											System.exit(1);
										} else {
											isolationLow = SearchParams.roundToPlaces(isorange.mzLo, 2);
											isolationHigh = SearchParams.roundToPlaces(isorange.mzHi, 2);
										}
									} else {
										System.err.println("There are more than one isolation window from scan "+counter+".");
										System.exit(1);
									}
								}
								else if (params.dataType > 1) {
									System.err.println("Could not get isolation window info from scan "+counter+".");
									System.exit(1);
								}
							}


							// The scan number here is local to the batch, and the ID string is
							// null; both are set when batches are merged below.
							sl.add(new PeakSpectrum(baseName,
									counter,
									null,
									parentScanNum,
									charge,
									s.getMsLevel().byteValue(),
									pre_rt,
									pre_isoMZ,
									pre_selectedMz,
									pre_intensity,
									pre_im,
									PeakSpectrum.activationFromScan(s),
									PeakSpectrum.analyzerFromScan(s),
									PeakSpectrum.filterStringOf(s),
									info.getFrameId(),
									pmzs,
									pintens,
									isolationLow,
									isolationHigh,
									0));
						}

					}
					if (!sl.isEmpty())
						sl.trimToSize();

					// count holds all scans returned in this batch, kept or not, and becomes the
					// numbering offset for the next batch.
					return new ScanBatch(sl, counter);
				}));
			}

			// Polls every 500 ms and prints the percentage of frames visited only when it has
			// grown; the loop ends once every frame has been counted.
			Thread loggerThread = new Thread(()->{
				int lastDone = 0;
				while (doneAdder.sum()!=infos.size()){
					int nowDone = (int)(doneAdder.sum()*100/infos.size());
					if (nowDone>lastDone) {
						System.out.printf("\r\t%03d. %s loading %d%% ", fileIndex, fileEntry.file.getName(), nowDone);
						lastDone = nowDone;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						System.err.println(e.getMessage());
						System.exit(1);
					}
				}
			});
			loggerThread.start();

			ArrayList<PeakSpectrum> allS = new ArrayList<>();
			int counter = 0;
			// Futures are read in submission order, so scan numbers follow frame order. For
			// example, if the first batch returned 700 scans, local scan 1 of the second batch
			// becomes 701, with "701" as its ID.
			for (Future<ScanBatch> f: pp) {
				ScanBatch s = f.get();
				for (PeakSpectrum s1: s.scans) {
					allS.add(new PeakSpectrum(s1.runName, s1.scanNum+counter, ""+(s1.scanNum+counter), s1.parentScanNum, s1.charge, s1.msLevel, s1.retentionTime, s1.isolatedMz,
							s1.selectedMz, s1.precursorIntensity, s1.precursorIm, s1.activation, s1.analyzerType, s1.filterString, s1.frameId, s1.peakMz,
							s1.peakIntensities, s1.isolationLow, s1.isolationHigh, s1.compensationVoltage));
				}
				counter += s.count;

			}

			// close TimsData
			for (BrukerTdfFileBase f: brukerFileH.values()) {
				f.close();
			}
			List<MZBINFile.MZBINSpectrum> outputSpectra = new ArrayList<>(allS.size());
			for (PeakSpectrum s: allS)
				outputSpectra.add(s.toMzBinSpectrum());

			// The .mzBIN sits next to the input directory and shares its stem.
			new MZBINFile(splitFileName(fileEntry.file.getAbsolutePath(), true)[0]+".mzBIN", outputSpectra, MsftbxInfo.getVersion(), Timsdata.getLoadedLibName()).writeMZBIN();

			scans = allS;

			if (allocateMatchScores) {
				fragResults = new ScoreModel[scans.size()];
			}
			scanCount = scans.size();

			// Joined only after all batches are done, by which time every frame has been counted,
			// so the logger's loop has an end.
			loggerThread.join();

		} catch (Throwable e) {
			throw sneakyThrow(e);
		}

	}


	/**
	 * Returns the only mode present. With several modes it returns 8 when 8 is present without 10,
	 * and 10 when 10 is present without 8; any other mix exits. An empty list yields -1, which
	 * loadBruker rejects.
	 */
	public static int resolveScanMode(List<FrameInfo> infos) {
		Set<Integer> modes = new HashSet<>();
		for (FrameInfo i: infos) {
			modes.add(i.getScanMode());
		}

		if (modes.size()==1) {
			return modes.iterator().next();
		} else if (modes.size()>1) {
			if (modes.contains(8) && !modes.contains(10)) {
				System.out.println("There are multiple scan modes: "+ Joiner.on(",").join(modes)+". Will only use the scans with mode 8 (PASEF).");
				return 8;
			} else if (!modes.contains(8) && modes.contains(10)) {
				System.out.println("There are multiple scan modes: "+ Joiner.on(",").join(modes)+". Will only use the scans with mode 10 (PRM).");
				return 10;
			} else if (modes.contains(8) && modes.contains(10)) {
				System.out.println("There are multiple scan modes: "+ Joiner.on(",").join(modes)+". MSFragger cannot process the data with both 8 (PASEF) and 10 (PRM).");
				System.exit(1);
			} else {
				System.out.println("There are multiple scan modes: "+ Joiner.on(",").join(modes)+". None of them is 8 (PASEF) or 10 (PRM).");
				System.exit(1);
			}
		}

		return -1;
	}

	/**
	 * Parses the MGF file with at most 4 threads; filters are not applied, and ms1Scans is not
	 * set.
	 */
	private void loadMgf(ExecutorService threadPool, boolean allocateMatchScores) {
		if (!params.activationFilter.isEmpty()) {
			System.out.println("WARNING: activation type filtering has not been implemented for MGF. No filtering " +
					"will be performed. Contact the developers if you need this feature.");
		}
		if (!params.analyzerFilter.isEmpty()) {
			System.out.println("WARNING: analyzer type filtering has not been implemented for MGF. No filtering " +
					"will be performed. Contact the developers if you need this feature.");
		}

		MgfReader mgfFile = new MgfReader(fileEntry.file);
		mgfFile.readFile();
		mgfFile.parseSpectra(threadPool, baseName, Math.min(4, params.numThreads));
		scans = new ArrayList<>(Arrays.asList(mgfFile.spectra));
		if (allocateMatchScores) {
			fragResults = new ScoreModel[scans.size()];
		}

	}

	/**
	 * The name is <stem>.<tag>.<i>.fragtmp, the stem being the first part splitFileName returns;
	 * tag 123 and slice 2 give "<stem>.123.2.fragtmp".
	 */
	private String fragTempPath(Path basePath, String basename, int tag, int i) {
		return basePath.resolve(splitFileName(basename, true)[0]+"."+tag+"."+i+".fragtmp").toString();
	}

	/**
	 * Merges the .fragtmp results of all index slices for this run, then reports them. Every slice
	 * must be present and valid, or the call returns early or exits.
	 */
	public void processResults(ExecutorService threadPool, Table<String, Integer, ModificationSpec> topHitsTable) {
		try {
			File file = fileEntry.file;
			int tag = Math.abs(params.configHash);
			Path[] fragTmpPaths = new Path[fragmentIndex.pieceCount];
			// Outputs go next to the input file, or into outputDir when one is set; with a partial
			// index only the bare file name is used.
			String fName = MSFragger.partialIndex != null ? file.toPath().getFileName().toString() : params.outputDir == null ? file.getAbsolutePath() :
					Paths.get(params.outputDir.toString(), file.toPath().getFileName().toString()).toString();
			// Drops the last extension; for example, "/out/run1.mzML" becomes "/out/run1".
			String fileRoot = fName.substring(0, fName.lastIndexOf("."));

			List<String> invalidFiles = new ArrayList<>(1);
			for (int i = 0; i < fragTmpPaths.length; i++) {
				// isFragTempValid also sets scanCount from each file header, which gives
				// fragResults its size below.
				if (!isFragTempValid(i)) {
					invalidFiles.add(fragTempPath(tempDirSupplier.getDir(), file.getName(), tag, i));
				}
				else {
					fragTmpPaths[i] = Paths.get(fragTempPath(tempDirSupplier.getDir(), file.getName(), tag, i));
				}
			}

			// nothing to process when none of the .fragtmp files is valid
			if (invalidFiles.size() == fragTmpPaths.length)
				return;

			// Some slices valid and others not: the files are listed and the process exits.
			if (invalidFiles.size() > 0) {
				System.err.println("\nThere are corrupted fragtmp files:");
				for (String badFN : invalidFiles) {
					System.err.println(badFN);
				}
				System.exit(1);
			}

			// New, empty ScoreModels, so each slice is merged into the same fresh state.
			fragResults = new ScoreModel[scanCount];
			for (int i=0; i<fragResults.length; i++)
				fragResults[i] = new ScoreModel(params);


			// Each file holds the tag, the fragment-count checksum, the slice index and the result
			// count, then one record per scan, then -tag. Reads must follow writeFragTemp's write
			// order exactly.
			for (int fTmp = 0; fTmp < fragTmpPaths.length; fTmp++) {
				int bufferSize = 1024 * 1024;
				DataInputStream dis = new DataInputStream(new BufferedInputStream(Files.newInputStream(fragTmpPaths[fTmp]), bufferSize));
				dis.readInt(); // tag
				long frMatcherCheckSum = dis.readLong();
				if (frMatcherCheckSum != fragmentIndex.totalFragmentCount) {
					System.err.println("Invalid results file! Fragment index does not mismatch. Please delete all " +
							".fragtmp files.");
					System.exit(1);
				}
				int which = dis.readInt();
				if (which != fTmp) {
					System.err.println("Mislabelled results file! " + which + " results in file " + fragTmpPaths[fTmp].getFileName());
					System.exit(1);
				}
				int howMany = dis.readInt();
				if (howMany != fragResults.length) {
					System.err.printf(Locale.US, "The number of results in slice %d is different from the total number of " +
							"the spectra.%n", fTmp + 1);
					System.exit(1);
				}
				for (ScoreModel s : fragResults) {
					// t holds numIons from the previous slice, or the constructor's value for the
					// first one; the check below runs only when it is positive.
					int t = s.numIons;
					// Strings are length-prefixed byte arrays.
					byte[] b = new byte[dis.readInt()];
					dis.readFully(b);
					s.sourceName = new String(b);
					b = new byte[dis.readInt()];
					dis.readFully(b);
					s.sequence = new String(b);
					s.precursorMass = dis.readFloat();
					s.massTolerance = dis.readFloat();
					s.mzMin = dis.readFloat();
					s.mzMax = dis.readFloat();
					s.rtScore = dis.readFloat();
					s.charge = dis.readInt();
					// The PeptideHit charge byte that writeFragTemp stores.
					dis.readByte(); // just read, do not do anything
					s.numIons = dis.readInt();
					s.scanCount = dis.readInt();

					if (t > 0 && t != s.numIons) {
						System.err.printf(Locale.US, "The scan numbers are different (%d VS %d) between slice %d and the " +
								"previous slices%n", s.numIons, t, fTmp + 1);
						System.exit(1);
					}

					int tt = dis.readInt();
					for (int i = 0; i < tt; i++) {
						// Merges slices into a queue of fixed capacity: values are pushed until it
						// is full, after which a new value replaces the head returned by peek()
						// only when it is larger. Values not above the head are dropped.
						long packed = dis.readLong();
						if (s.mainQueue.size < s.mainQueue.capacity)
							s.mainQueue.push(packed);
						else if (s.mainQueue.peek() < packed) {
							s.mainQueue.pop();
							s.mainQueue.push(packed);
						}
						// else nothing
					}

					// This section is in the file only when secondaryQueue exists, so writer and
					// reader must build ScoreModel with the same parameters.
					if (s.secondaryQueue!=null) {
						tt = dis.readInt();
						for (int i=0; i<tt; i++) {
							long packed = dis.readLong();
							if (s.secondaryQueue.size<s.secondaryQueue.capacity)
								s.secondaryQueue.push(packed);
							else if (s.secondaryQueue.peek() < packed) {
								s.secondaryQueue.pop();
								s.secondaryQueue.push(packed);
							}
							// else nothing
						}
					}

					// Histogram entries are (bin, count) pairs ending at -1, summed across slices;
					// for example, (12,3) in one slice and (12,2) in another give histogram[12] =
					// 5.
					while ((tt = dis.readInt()) != -1) { // reading histogram
						t = dis.readInt();
						s.histogram[tt] += t;
					}

					if (params.localizeDeltaMass) {
						LongObjectHashMap<PsmRecord> rawMap = readFragMap(dis);
						// When the map is already filled, putAll lets a later slice overwrite
						// entries with the same key.
						if (s.entryMap == null || s.entryMap.isEmpty())
							s.entryMap = rawMap;
						else
							s.entryMap.putAll(rawMap);
					}
				}

				// The trailer is -tag, so adding tag must give 0.
				if ((dis.readInt()+tag) != 0) {
					System.err.println("The intermediate file "+fragTmpPaths[fTmp].toAbsolutePath()+" was corrupted.");
					System.exit(1);
				}
				dis.close();
			}

			if (fastMode) {
				for (ScoreModel s : fragResults) {
					// Only scans with at least one candidate count. The best packed value is
					// expanded into a PeptideHit, and the expect model is fitted on the merged
					// histogram.
					if (s.mainQueue.size > 0) {
						long packed = s.mainQueue.max();
						PeptideHit mainHit;
						mainHit = new PeptideHit(s.numIons, s.precursorMass, s.charge, packed, s.massTolerance,
								s.rtScore, false, params, fragmentIndex, s.entryMap, s.scanCount, s.mzMax);
						mainHit.load();

						s.fitExpectModel();
						float expectScore = s.expectScore(mainHit.score,
								PackUtil.unpackFlags(mainHit.packedInfo) > 0, mainHit.passed);
						// Hits with an expect value below 10 are kept. The table holds one spec
						// per (baseName, numIons) and is replaced only when the new expect value
						// is smaller than t.mass.
						if (expectScore < 10f) {
							String protein = fragmentIndex.fragmentTable.sequences.getProtein(mainHit.peptideStart);
							// pepMass is the table mass plus both terminal masses; deltaMass is
							// the hit mass minus pepMass.
							float pepMass = fragmentIndex.fragmentTable.masses[mainHit.tableIndex]
									+ params.nTermMass + params.cTermMass;
							float deltaMass = mainHit.mass - pepMass;
							String seq = mainHit.sequence;
							if (topHitsTable.contains(baseName, s.numIons)) {
								ModificationSpec t = topHitsTable.get(baseName, s.numIons);
								if (expectScore < t.mass) {
									topHitsTable.put(baseName, s.numIons,
											new ModificationSpec(baseName,
													s.numIons, mainHit.charge, expectScore,
													seq, mainHit.fragmentMasses, mainHit.nTermMod, mainHit.cTermMod,
													pepMass, deltaMass,
													params.decoyPrefix == null ? null :
															protein.startsWith(params.decoyPrefix), decoyFlag));
								}
							}
							else {
								topHitsTable.put(baseName, s.numIons,
										new ModificationSpec(baseName,
												s.numIons, mainHit.charge, expectScore,
												seq, mainHit.fragmentMasses, mainHit.nTermMod, mainHit.cTermMod,
												pepMass, deltaMass,
												params.decoyPrefix == null ? null : protein.startsWith(params.decoyPrefix), decoyFlag));
							}
						}
					}
				}
			}
			else {
				// Builds the result structure once; every writer below for this data type reads
				// from it.
				ResultWriter.SearchResults searchResults = ResultWriter.buildSearchResults(threadPool, fragResults, params, fragmentIndex);


				// With a partial index, score histograms go to a TSV, and scoreCap is set to
				// infinity on the shared params before any writer runs.
				if (MSFragger.partialIndex != null) { // writing to disk whenever partial index is used
					ResultWriter.writePeakIndices(fragResults, Paths.get(fileRoot+"_scores_histogram.tsv"));
					params.scoreCap = Double.POSITIVE_INFINITY;
				}

				// writing scores and top PSMs
				if (params.dataType == 0) {
					// Each output format is chosen by a substring test on outputFormat, so several
					// can be written in one call.
					if (params.outputFormat.contains("pepxml")) {
						ResultWriter.writePepXmlFile(this, new File(fileRoot + ".pepXML"),
								searchResults, params, fragmentIndex);
					}
					if (params.outputFormat.contains("tsv")) {
						ResultWriter.writePinFile(this, new File(fileRoot + ".tsv"),
								searchResults, params, fragmentIndex);
					}
					if (params.outputFormat.contains("pin")) {
						if (params.decoyPrefix==null)
							System.out.println("There is no decoy_prefix parameter. Won't write pin file.");
						else
							ResultWriter.writeTsvFileParallel(threadPool, fileRoot + ".pin", this,
									searchResults, params, fragmentIndex);
					}
					if (params.outputFormat.contains("aux"))
						ResultWriter.writeScanSummary(fragResults, new File(fileRoot + ".auxscores"));
				}
				else if (params.dataType == 1 || params.dataType == 2) {
					long startTime = System.currentTimeMillis();
					// Unless a library is requested, hits are refined with a spectral index.
					// dataType 1 traces peaks and picks one PSM per precursor, dataType 2 traces
					// MS1, and both finish with refineGreedy.
					if (!params.outputFormat.contains("lib")) {
						System.out.print("\t\tBuilding spectral index for the " + splitFileName(fileEntry.file.getAbsolutePath(), false)[1] + " file ");
						DiaIndex diaIndex = new DiaIndex(threadPool, fileEntry, params, fragResults);
						System.out.printf("%.1f s\n", (System.currentTimeMillis() - startTime) * 0.001d);
						if (params.dataType == 1) {
							startTime = System.currentTimeMillis();
							System.out.print("\t\tRescoring with peak tracing ");
							diaIndex.refineSearchResults(threadPool, searchResults.hitsBySpectrum);
							System.out.printf("%.1f s\n", (System.currentTimeMillis() - startTime) * 0.001d);
							startTime = System.currentTimeMillis();
							System.out.print("\t\tPicking top PSMs for each precursor ");
							diaIndex.pickBestPerPrecursor(threadPool, searchResults.hitsBySpectrum);
							System.out.printf("%.1f s\n", (System.currentTimeMillis() - startTime) * 0.001d);
						}
						else if (params.dataType == 2) {
							startTime = System.currentTimeMillis();
							System.out.print("\t\tTracing MS1 ");
							diaIndex.refineSimple(threadPool, searchResults.hitsBySpectrum);
							System.out.printf("%.1f s\n", (System.currentTimeMillis() - startTime) * 0.001d);
						}
						startTime = System.currentTimeMillis();
						System.out.print("\t\tRescoring ");
						diaIndex.refineGreedy(threadPool, searchResults.hitsBySpectrum);
						System.out.printf("%.1f s\n", (System.currentTimeMillis() - startTime) * 0.001d);
					}
					startTime = System.currentTimeMillis();
					System.out.print("\t\tWriting results ");
					if (params.outputFormat.contains("pepxml")) {
						ResultWriter.writePepXmlRanks(this, fileRoot, params.outputReportTopN, searchResults, params, fragmentIndex);
					}
					if (params.outputFormat.contains("tsv")) {
						ResultWriter.writePinFile(this, new File(fileRoot + ".tsv"),
								searchResults, params, fragmentIndex);
					}
					if (params.outputFormat.contains("pin")) {
						if (params.decoyPrefix==null)
							System.out.println("There is no decoy_prefix parameter. Won't write pin file.");
						else
							ResultWriter.writePinFileParallel(threadPool, fileRoot + ".pin", this,
									searchResults, params, fragmentIndex);
					}
					if (params.outputFormat.contains("lib")) {
						ResultWriter.writeSpectralLibrary(fileRoot + "_library.tsv", this, searchResults, params);
					}
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - startTime) * 0.001d);

				}
				else if (params.dataType==3) {
					// dataType 3 builds a SpectrumMatcher, traces MS1 isotopes, selects matches
					// and then writes the same formats as dataType 1 and 2, except the library.
					long startTime = System.currentTimeMillis();
					System.out.print("\t\tBuilding spectral index for " + fileEntry.file.getName() + " ");
					SpectrumMatcher matcher = new SpectrumMatcher(threadPool, fileEntry, params, fragResults);
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - startTime) * 0.001d);

					startTime = System.currentTimeMillis();
					System.out.print("\t\tTracing MS1 ");
					matcher.computeIsotopes(threadPool, searchResults.hitsBySpectrum);
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - startTime) * 0.001d);

					startTime = System.currentTimeMillis();
					System.out.print("\t\tRescoring ");
					matcher.selectMatches(threadPool, searchResults.hitsBySpectrum);
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - startTime) * 0.001d);

					startTime = System.currentTimeMillis();
					System.out.print("\t\tWriting results ");
					if (params.outputFormat.contains("pepxml")) {
						ResultWriter.writePepXmlRanks(this, fileRoot, params.outputReportTopN, searchResults, params, fragmentIndex);
					}
					if (params.outputFormat.contains("tsv")) {
						ResultWriter.writePinFile(this, new File(fileRoot + ".tsv"),
								searchResults, params, fragmentIndex);
					}
					if (params.outputFormat.contains("pin")) {
						if (params.decoyPrefix==null)
							System.out.println("There is no decoy_prefix parameter. Won't write pin file.");
						else
							ResultWriter.writePinFileParallel(threadPool, fileRoot + ".pin", this,
									searchResults, params, fragmentIndex);
					}
					System.out.printf("%.1f s\n", (System.currentTimeMillis() - startTime) * 0.001d);
				}
			}

			// Slice files are removed only after all reporting has finished; a failed delete is
			// printed and does not stop the run.
			for (Path p: fragTmpPaths) {
				try {
					Files.delete(p);
				} catch(Exception e1) {
					System.err.println("There was an error in delete file "+p);
					System.err.println(e1.getMessage());
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}


	}


	/**
	 * Returns true when slice i's file exists and its header tag, slice index, checksum and
	 * trailer all match. As a side effect it sets scanCount from the header. A mismatch or read
	 * error deletes the file, so it is written again.
	 */
	public boolean isFragTempValid(int i) {
		try {
			int tag = Math.abs(params.configHash);

			Path p = Paths.get(fragTempPath(tempDirSupplier.getDir(), fileEntry.file.getName(), tag, i));

			if (!Files.exists(p))
				return false;

			FileInputStream fis = null;
			DataInputStream dis = null;
			DataInputStream dis2 = null;
			boolean ret = true;
			try {
				fis = new FileInputStream(p.toFile());
				dis = new DataInputStream(new BufferedInputStream(fis));
				int checkTag = dis.readInt();
				long checksum = dis.readLong();
				// A wrong slice index forces checkTag to -1, so the check below deletes the file.
				if (dis.readInt() != i) {
					ret = false;
					checkTag = -1;
				}
				scanCount = dis.readInt();
				// The buffered stream has already read ahead, so the trailer is read through a new
				// stream on the same FileInputStream after moving its channel to the last 4 bytes.
				fis.getChannel().position(Files.size(p) - 4);
				dis2 = new DataInputStream(fis);
				int finalTag = dis2.readInt();
				dis2.close();
				dis.close();
				fis.close();
				if (checkTag != tag || finalTag != -tag || checksum != fragmentIndex.totalFragmentCount) {
					Files.delete(p);
					ret = false;
				}
			} catch (Exception e) {
				if (dis2 != null) {
					dis2.close();
				}
				if (dis != null) {
					dis.close();
				}
				if (fis != null) {
					fis.close();
				}
				Files.deleteIfExists(p); // unreadable file
				ret = false;
			}
			return ret;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Filters the scan's peaks in place, then runs a grouped search when a mass-offset file is
	 * set, a plain search when labile mode is OFF, and a search with flags otherwise. fragResults
	 * must already be allocated.
	 */
	public void computeFragments(int i, PsmFactory factory) {

		scans.get(i).filterPeaks(params, false);
		if (params.hasMassOffsetFile)
			fragResults[i] = factory.searchGrouped(scans.get(i), 1024);
		else if (params.labileSearchMode == BinMode.OFF)
			fragResults[i] = factory.searchSpectrum(scans.get(i), 1024);
		else
			fragResults[i] = factory.searchWithFlags(scans.get(i), 1024);
	}

	/**
	 * Same search choice as computeFragments, but it returns the ScoreModel instead of storing it.
	 */
	public static ScoreModel computeFragmentsFor(SearchParams params, PsmFactory factory, PeakSpectrum scan) {
		scan.filterPeaks(params, false);
		if (params.hasMassOffsetFile)
			return factory.searchGrouped(scan, 1024);
		else if (params.labileSearchMode == BinMode.OFF)
			return factory.searchSpectrum(scan, 1024);
		else
			return factory.searchWithFlags(scan, 1024);
	}


	/**
	 * Each entry is the key followed by the record fields in the exact order readFragMap reads
	 * them; arrays are preceded by their length.
	 */
	static void writeFragMap(LongObjectHashMap<PsmRecord> fragMap, DataOutputStream dos) {
		try {
			dos.writeInt(fragMap.size());
			for (LongObjectPair<PsmRecord> entry : fragMap.keyValuesView()) {
				dos.writeLong(entry.getOne());
				PsmRecord r = entry.getTwo();
				dos.writeInt(r.flags.length);
				for (boolean b : r.flags)
					dos.writeBoolean(b);
				dos.writeFloat(r.mainScore);
				dos.writeFloat(r.rawScore);
				dos.writeFloat(r.logScore);
				dos.writeFloat(r.expectValue);
				dos.writeFloat(r.deltaScore);
				dos.writeInt((r.fragmentScores.length));
				for (float f : r.fragmentScores)
					dos.writeFloat(f);
				dos.writeFloat(r.ionScore);
				dos.writeInt(r.matchedPeaks);
				dos.writeInt(r.bIonCount);
				dos.writeInt(r.yIonCount);
				dos.writeInt(r.peptideLength);
				dos.writeFloat(r.rankScore);
				dos.writeInt(r.missedCleavages);

				// A null array is written as length 0. readFragMap turns 0 back into null, so an
				// empty array also comes back as null.
				if (r.fragmentMasses == null)
					dos.writeInt(0);
				else {
					dos.writeInt(r.fragmentMasses.length);
					for (float f : r.fragmentMasses)
						dos.writeFloat(f);
				}

				if (r.positions == null)
					dos.writeInt(0);
				else {
					dos.writeInt(r.positions.length);
					for (int p : r.positions)
						dos.writeInt(p);
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}


	/**
	 * Mirrors writeFragMap field by field. A length of 0 for fragment masses or positions gives
	 * null, but gives an empty array for flags and fragment scores.
	 */
	static LongObjectHashMap<ScoreModel.PsmRecord> readFragMap(DataInput dis) {
		try {
			int mapSize = dis.readInt();
			LongObjectHashMap<PsmRecord> r = new LongObjectHashMap<>(mapSize);
			for (int i = 0; i < mapSize; i++) {
				long key = dis.readLong();
				boolean[] flags = new boolean[dis.readInt()];
				for (int j = 0; j < flags.length; j++)
					flags[j] = dis.readBoolean();
				float mainScore = dis.readFloat();
				float rawScore = dis.readFloat();
				float logScore = dis.readFloat();
				float expect = dis.readFloat();
				float deltaScore = dis.readFloat();
				float[] fragScores = new float[dis.readInt()];
				for (int j = 0; j < fragScores.length; j++)
					fragScores[j] = dis.readFloat();
				float ionScore = dis.readFloat();
				int matchedPeaks = dis.readInt();
				int bIons = dis.readInt();
				int yIons = dis.readInt();
				int pepLen = dis.readInt();
				float rankScore = dis.readFloat();
				int missed = dis.readInt();

				int mc = dis.readInt();
				float[] mc2;
				if (mc == 0)
					mc2 = null;
				else {
					mc2 = new float[mc];
					for (int j = 0; j < mc2.length; j++)
						mc2[j] = dis.readFloat();
				}

				int L = dis.readInt();
				int[] positions;
				if (L == 0)
					positions = null;
				else {
					positions = new int[L];
					for (int j = 0; j < positions.length; j++)
						positions[j] = dis.readInt();
				}

				r.put(key, new PsmRecord(flags, mainScore, rawScore, logScore, expect, deltaScore,
						fragScores, ionScore, matchedPeaks, bIons, yIons, pepLen, rankScore,
						missed, mc2, positions));
			}
			return r;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}


	/**
	 * Writes slice i's results for every scan in the layout processResults reads, ending with -tag
	 * so isFragTempValid can check the trailer. Missing parent folders are created first.
	 */
	public void writeFragTemp(int i) {
		try {
			int tag = Math.abs(params.configHash);

			Path p = Paths.get(fragTempPath(tempDirSupplier.getDir(), fileEntry.file.getName(), tag, i));
			Files.createDirectories(p.toAbsolutePath().getParent());
			BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(p), (1024*1024 * 16));
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeInt(tag);
			dos.writeLong(fragmentIndex.totalFragmentCount);
			dos.writeInt(i);
			dos.writeInt(fragResults.length);

			for (ScoreModel r : fragResults) {
				// The hit is built only so its charge can fill the single byte written after
				// r.charge.
				PeptideHit mainHit = new PeptideHit(r.numIons, r.precursorMass, r.charge, r.mainQueue.max(),
						r.massTolerance, r.rtScore, false, params, fragmentIndex, r.entryMap, r.scanCount, r.mzMax);
				// The length written is the character count; it matches the byte count only for
				// ASCII text.
				dos.writeInt(r.sourceName.length());
				dos.write(r.sourceName.getBytes(StandardCharsets.US_ASCII));
				dos.writeInt(r.sequence.length());
				dos.write(r.sequence.getBytes(StandardCharsets.US_ASCII));
				dos.writeFloat(r.precursorMass);
				dos.writeFloat(r.massTolerance);
				dos.writeFloat(r.mzMin);
				dos.writeFloat(r.mzMax);
				dos.writeFloat(r.rtScore);
				dos.writeInt(r.charge);
				dos.writeByte(mainHit.charge);
				dos.writeInt(r.numIons);
				dos.writeInt(r.scanCount);
				dos.writeInt(r.mainQueue.size);
				// Queue contents are written in internal heap order; the reader pushes them again
				// one by one, so order does not matter.
				for (int j = 0; j < r.mainQueue.size; j++)
					dos.writeLong(r.mainQueue.heap[j]);

				if (r.secondaryQueue!=null) {
					dos.writeInt(r.secondaryQueue.size);
					for (int j=0; j<r.secondaryQueue.size; j++)
						dos.writeLong(r.secondaryQueue.heap[j]);
				}

				// Only non-zero bins are written, as (bin, count) pairs, and -1 closes the list.
				for (int j = 0; j < r.histogram.length; j++)
					if (r.histogram[j] > 0) {
						dos.writeInt(j);
						dos.writeInt(r.histogram[j]);
					}
				dos.writeInt(-1);

				if (params.localizeDeltaMass) {
					writeFragMap(r.entryMap, dos);
				}
			}
			dos.writeInt(-tag);
			dos.close();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}


	/**
	 * Reads instrument records from mzXML, mzML or raw run info; a .d run gets one fixed
	 * description under "IC1", and any other extension gets a single empty Instrument under
	 * "unknown".
	 */
	public static Map<String, Instrument> getInstruments2(String filename) {
		try {
			Map<String, Instrument> instruments = new HashMap<>(1);
			String ext = splitFileName(filename, false)[1].toLowerCase();
			if (ext.contentEquals("mzxml") || ext.contentEquals("mzml") || ext.contentEquals("raw")) {
				AbstractLCMSDataSource<?> f;
				switch (ext.toLowerCase()) {
					case "mzxml": f = new MZXMLFile(filename); break;
					case "mzml": f = new MZMLFile(filename); break;
					case "raw":f = new ThermoRawFile(filename); break;
					default: throw new RuntimeException("Unrecognized file extension: " + ext);
				}
				instruments.putAll(f.fetchRunInfo().getInstruments());
			}
			else if (ext.contentEquals("d")) {
				instruments.put("IC1", new Instrument("Bruker", "Bruker Daltonics timsTOF series", "nanoelectrospray", "quadrupole,time-of-flight",
						"microchannel plate detector,photomultiplier"));
			}
			else {
				instruments.put("unknown", new Instrument());
			}
			return instruments;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows the given throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At call sites T is inferred as RuntimeException, so checked exceptions pass through
		// without a throws clause; the return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

	/**
	 * Result of one .d batch: the kept spectra, numbered from 1 within the batch, and the count of
	 * all scans returned, which sets the next batch's offset.
	 */
	private static class ScanBatch {
		final ArrayList<PeakSpectrum> scans;
		final int count;

		ScanBatch(ArrayList<PeakSpectrum> s, int c) {
			scans = s;
			count = c;
		}
	}
}
