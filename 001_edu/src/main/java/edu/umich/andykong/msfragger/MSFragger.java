package edu.umich.andykong.msfragger;

import java.io.File;
import java.util.ArrayList;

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
