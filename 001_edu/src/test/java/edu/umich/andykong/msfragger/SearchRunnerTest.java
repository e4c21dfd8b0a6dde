/*
 * Runs the whole search end to end on a tiny two-target database with reversed decoys. The spectra
 * are synthesized from the b and y ions of known peptides and written as MGF and mzML. params(dir)
 * must run first: it writes the database and the parameter file, which several tests extend by
 * appending lines. Results are read back with small regex and tab parsers, and tests assert the
 * rank-1 peptide per scan or a property of the files written. Runs that end the JVM or need their
 * own working directory go through a child process started by javaIn, using main here as entry
 * point.
 */
package edu.umich.andykong.msfragger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchRunnerTest {

    // two targets and their reversed decoys
    static final String FASTA = ">tr|T1|T1_TEST target one\nMSAGLIDEVFKTPEWQLNAHRGSYDLVEQLAK\n"
        + ">tr|T2|T2_TEST target two\nMNPEFTLGVDRAYSPLVTEGHIKQWDLSNFER\n"
        + ">rev_tr|T1|T1_TEST decoy one\nKALQEVLDYSGRHANLQWEPTKFVEDILGASM\n"
        + ">rev_tr|T2|T2_TEST decoy two\nREFNSLDWQKIHGETVLPSYARDVGLTFEPNM\n";
    // scan number -> peptide, for the MGF run and the mzML run
    static final Map<Integer, String> MGF_SCANS = Map.of(11, "SAGLIDEVFK", 12, "AYSPLVTEGHIK");
    /**
     * Each peptide is a stretch of one of the two target sequences ending in K or R. Scans 11 and
     * 12 belong to run1 and 21 and 22 to run2, so the two runs share no scan number.
     */
    static final Map<Integer, String> MZML_SCANS = Map.of(21, "TPEWQLNAHR", 22, "QWDLSNFER");
    static final double PROTON = 1.00727646, WATER = 18.010565;

    @TempDir
    Path dir;

    static SearchParams params(Path dir) throws Exception {
        // The database sits next to the parameter file in the temp directory, and its decoy
        // headers start with rev_, the decoy_prefix written below.
        Files.writeString(dir.resolve("db.fasta"), FASTA);
        Path file = dir.resolve("search.params");
        // pepxml_tsv_pin makes the search write the three result files assertOutputs reads. Tests
        // that need other settings append lines to this file afterwards.
        Files.writeString(file, "database_name = " + dir.resolve("db.fasta") + "\nnum_threads = 2\n"
            + "decoy_prefix = rev_\noutput_format = pepxml_tsv_pin\n");
        SearchParams p = SearchParams.load(file);
        SearchSetup.initialize(p);
        return p;
    }

    /** Singly charged b and y ions, then the m/z of the doubly charged precursor. */
    static List<double[]> ions(String peptide) {
        // total is the neutral residue sum without water; b accumulates the prefix mass as the
        // loop advances.
        double total = 0, b = 0;
        for (char c : peptide.toCharArray()) {
            total += AminoAcids.residueMasses[c - 'A'];
        }
        List<double[]> peaks = new ArrayList<>();
        // i runs to length - 2, so n residues give n - 1 b/y pairs: 9 pairs, 18 peaks, for
        // SAGLIDEVFK. b intensities rise from 1000 and y intensities fall from 2000 in steps of
        // 50, so for peptides of up to 11 residues every b peak is below 1500 and every y peak
        // above it.
        for (int i = 0; i < peptide.length() - 1; i++) {
            b += AminoAcids.residueMasses[peptide.charAt(i) - 'A'];
            peaks.add(new double[] {b + PROTON, 1000 + 50 * i});
            peaks.add(new double[] {total - b + WATER + PROTON, 2000 - 50 * i});
        }
        // The sort runs before the precursor entry is appended, so that one-element array stays
        // last and callers take it with remove(size - 1).
        peaks.sort((x, y) -> Double.compare(x[0], y[0]));
        peaks.add(new double[] {(total + WATER) / 2 + PROTON});
        return peaks;
    }

    static void writeMgf(Path file, Map<Integer, String> scans) throws Exception {
        StringBuilder sb = new StringBuilder();
        // A TreeMap writes the scans in ascending number whatever order the Map.of yields.
        for (Map.Entry<Integer, String> e : new java.util.TreeMap<>(scans).entrySet()) {
            List<double[]> peaks = ions(e.getValue());
            // The title has the form run.scan.scan.charge with run1 as the run, the same form the
            // excluded-scan list uses below.
            sb.append("BEGIN IONS\nTITLE=run1.").append(e.getKey()).append('.').append(e.getKey()).append(".2\n")
                .append("CHARGE=2+\nPEPMASS=").append(peaks.remove(peaks.size() - 1)[0])
                .append("\nRTINSECONDS=").append(60 * e.getKey()).append('\n');
            for (double[] p : peaks) {
                sb.append(p[0]).append(' ').append(p[1]).append('\n');
            }
            sb.append("END IONS\n");
        }
        Files.writeString(file, sb.toString());
    }

    static String base64(List<double[]> peaks, int column) {
        // Eight bytes per value, little-endian as mzML binary arrays are. Column 0 packs the m/z
        // values and column 1 the intensities.
        ByteBuffer buf = ByteBuffer.allocate(8 * peaks.size()).order(ByteOrder.LITTLE_ENDIAN);
        peaks.forEach(p -> buf.putDouble(p[column]));
        return Base64.getEncoder().encodeToString(buf.array());
    }

    static void writeMzml(Path file, Map<Integer, String> scans) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\"><run id=\"run2\"><spectrumList>\n");
        for (Map.Entry<Integer, String> e : new java.util.TreeMap<>(scans).entrySet()) {
            List<double[]> peaks = ions(e.getValue());
            // The precursor m/z serves as both isolation target and selected ion. The scan number
            // doubles as retention time in minutes, with half-width 1 and charge 2.
            double precursorMz = peaks.remove(peaks.size() - 1)[0];
            spectrum(sb, e.getKey(), 2, e.getKey(), precursorMz, precursorMz, 1, 2, peaks);
        }
        Files.writeString(file, sb.append("</spectrumList></run></mzML>\n").toString());
    }

    /** One mzML spectrum (retention time in minutes); an MS2 scan isolates targetMz +/- halfWidth
     * and selects selectedMz, with a charge state unless charge is 0. The peaks are sorted by m/z. */
    static void spectrum(StringBuilder sb, int scan, int msLevel, double rt, double targetMz, double selectedMz,
            double halfWidth, int charge, List<double[]> peaks) {
        // The sort reorders the caller's list in place, so both binary arrays below come out in
        // the same m/z order.
        peaks.sort((x, y) -> Double.compare(x[0], y[0]));
        sb.append("<spectrum id=\"scan=").append(scan).append("\">")
            .append("<cvParam accession=\"MS:1000511\" name=\"ms level\" value=\"").append(msLevel).append("\"/>")
            .append("<scanList><scan><cvParam accession=\"MS:1000016\" name=\"scan start time\" value=\"")
            .append(rt).append("\" unitAccession=\"UO:0000031\"/></scan></scanList>");
        // Only MS2 spectra get a precursor block; any other level carries just its level, start
        // time and peaks.
        if (msLevel == 2) {
            sb.append("<precursorList><precursor><isolationWindow>")
                .append("<cvParam accession=\"MS:1000827\" name=\"isolation window target m/z\" value=\"")
                .append(targetMz).append("\"/><cvParam accession=\"MS:1000828\" name=\"isolation window lower offset\"")
                .append(" value=\"").append(halfWidth).append("\"/><cvParam accession=\"MS:1000829\" ")
                .append("name=\"isolation window upper offset\" value=\"").append(halfWidth)
                .append("\"/></isolationWindow><selectedIonList><selectedIon>")
                .append("<cvParam accession=\"MS:1000744\" name=\"selected ion m/z\" value=\"").append(selectedMz)
                .append("\"/>").append(charge == 0 ? "" : "<cvParam accession=\"MS:1000041\" name=\"charge state\" value=\""
                    + charge + "\"/>")
                .append("</selectedIon></selectedIonList><activation><cvParam accession=\"MS:1000422\" ")
                .append("name=\"beam-type collision-induced dissociation\"/></activation></precursor></precursorList>");
        }
        sb.append("<binaryDataArrayList>");
        // Two binary arrays per spectrum, m/z first and intensities second, each marked as
        // uncompressed 64-bit floats to match base64.
        for (int column = 0; column < 2; column++) {
            sb.append("<binaryDataArray><cvParam accession=\"MS:1000523\" name=\"64-bit float\"/>")
                .append("<cvParam accession=\"MS:1000576\" name=\"no compression\"/>")
                .append(column == 0 ? "<cvParam accession=\"MS:1000514\" name=\"m/z array\"/>"
                    : "<cvParam accession=\"MS:1000515\" name=\"intensity array\"/>")
                .append("<binary>").append(base64(peaks, column)).append("</binary></binaryDataArray>");
        }
        sb.append("</binaryDataArrayList></spectrum>\n");
    }

    /**
     * Both spectrum files are rewritten on each call. They are listed MGF first, then mzML, and
     * the tests index them as 0 and 1 in that order.
     */
    ArrayList<SearchRunner.SpectrumFile> runs() throws Exception {
        writeMgf(dir.resolve("run1.mgf"), MGF_SCANS);
        writeMzml(dir.resolve("run2.mzML"), MZML_SCANS);
        ArrayList<SearchRunner.SpectrumFile> files = new ArrayList<>();
        files.add(new SearchRunner.SpectrumFile(dir.resolve("run1.mgf").toFile(), "mgf", 0, true, false));
        files.add(new SearchRunner.SpectrumFile(dir.resolve("run2.mzML").toFile(), "mzML", 1, true, false));
        return files;
    }

    /** Rank-1 peptide per scan in the pepXML. */
    static Map<Integer, String> pepXmlTopHits(Path file) throws Exception {
        Map<Integer, String> top = new LinkedHashMap<>();
        // Splitting on the opening of each spectrum_query leaves whatever precedes the first query
        // in element 0, which subList(1, ...) skips.
        String[] queries = Files.readString(file).split("<spectrum_query ");
        for (String query : List.of(queries).subList(1, queries.length)) {
            // Within one query only the search_hit tag with hit_rank 1 is taken, and a query
            // without one fails the test.
            Matcher hit = Pattern.compile("<search_hit [^>]*hit_rank=\"1\"[^>]*>").matcher(query);
            assertTrue(hit.find(), query);
            // start_scan comes from the query's own attributes and peptide from the rank-1 hit
            // tag. A repeated scan number would overwrite the earlier entry.
            top.put(Integer.parseInt(attribute(query, "start_scan")), attribute(hit.group(), "peptide"));
        }
        return top;
    }

    static String attribute(String tag, String name) {
        // \b requires the name to start at a word boundary, so it is not found as the tail of a
        // longer attribute name. The first match wins.
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        assertTrue(m.find(), tag);
        return m.group(1);
    }

    /** First (best) peptide per scan in the TSV. */
    static Map<Integer, String> tsvTopHits(Path file) throws Exception {
        List<String> lines = Files.readAllLines(file);
        List<String> header = List.of(lines.get(0).split("\t"));
        Map<Integer, String> top = new LinkedHashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            // The -1 limit keeps trailing empty fields, so a row whose last columns are blank
            // still has as many fields as the header.
            String[] f = line.split("\t", -1);
            assertEquals(header.size(), f.length, line);
            // putIfAbsent keeps the first row seen for each scan number and ignores later rows for
            // it.
            top.putIfAbsent(Integer.parseInt(f[header.indexOf("scannum")]), f[header.indexOf("peptide")]);
        }
        return top;
    }

    void assertOutputs() throws Exception {
        assertEquals(MGF_SCANS, pepXmlTopHits(dir.resolve("run1.pepXML")));
        // Map equality ignores order, so only the scans and their rank-1 peptides must agree.
        assertEquals(MZML_SCANS, pepXmlTopHits(dir.resolve("run2.pepXML")));
        assertEquals(MGF_SCANS, tsvTopHits(dir.resolve("run1.tsv")));
        assertEquals(MZML_SCANS, tsvTopHits(dir.resolve("run2.tsv")));
        for (String run : new String[] {"run1", "run2"}) {
            List<String> pin = Files.readAllLines(dir.resolve(run + ".pin"));
            assertTrue(pin.get(0).startsWith("SpecId\tLabel\tScanNr"), pin.get(0));
            // Column 1 of the pin file holds the label, and at least one row per run must carry 1.
            assertTrue(pin.stream().skip(1).anyMatch(l -> l.split("\t")[1].equals("1")), run);
        }
        // No .fragtmp file may remain in the directory once a search has finished.
        assertEquals(0, dir.toFile().list((d, name) -> name.endsWith(".fragtmp")).length);
    }

    @Test
    void searchFindsEachSpectrumsPeptideAndResumesFromFragtmp() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        SearchParams params = params(dir);
        ArrayList<SearchRunner.SpectrumFile> files = runs();
        // A full search through MSFragger.run first, whose outputs are checked before the resume
        // case is set up.
        MSFragger.run(new String[] {dir.resolve("search.params").toString(), files.get(0).file.toString(),
            files.get(1).file.toString()});
        assertOutputs();

        // the fragtmp files of the one slice, as a search interrupted after it leaves them
        FragmentIndexer index = new FragmentIndexer(params);
        // Initialized with 1024, the index for this small database has a single piece, which is
        // asserted before that piece is loaded.
        index.initialize(pool, 1024);
        assertEquals(1, index.pieceCount);
        index.loadIndexPiece(pool, 0);
        PsmFactory factory = new PsmFactory(index, params);
        for (int i = 0; i < files.size(); i++) {
            // Each file gets its own ArrayTrimmer numbered i + 1. Every scan's fragments are
            // computed against the loaded piece and then stored with writeFragTemp(0) for that
            // slice.
            ArrayTrimmer at = new ArrayTrimmer(files.get(i), params, index, i + 1, false, false, false);
            at.load(pool, false, true);
            for (int s = 0; s < at.scans.size(); s++) {
                at.computeFragments(s, factory);
            }
            at.writeFragTemp(0);
        }
        // The bin data is released and the six result files deleted, so only the fragtmp files are
        // left for the next search to use.
        index.releaseBinData();
        for (String name : new String[] {"run1.pepXML", "run1.tsv", "run1.pin", "run2.pepXML", "run2.tsv", "run2.pin"}) {
            Files.delete(dir.resolve(name));
        }

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The constructor alone runs the search. Stdout is captured to see which slice path it
            // took and is restored in finally.
            new SearchRunner(pool, params, files, false, true, false, false);
        } finally {
            System.setOut(out);
        }
        // The skip message, with no "Operating on slice" line, shows slice 1 came from the fragtmp
        // files rather than being searched again. assertOutputs then checks the results and that
        // the fragtmp files are gone.
        assertTrue(printed.toString().contains("All searches done with slice 1 of 1: skipping"), printed.toString());
        assertFalse(printed.toString().contains("Operating on slice"));
        assertOutputs();
        pool.shutdown();
    }

    @Test
    void excludedScansAreNotSearched() throws Exception {
        params(dir);
        ArrayList<SearchRunner.SpectrumFile> files = runs();
        // The entries use the run.scan.scan.charge titles, dropping scan 11 of run1 and scan 22 of
        // run2. The setting is appended to the file params(dir) wrote.
        Files.writeString(dir.resolve("excluded.txt"), "run1.11.11.2\nrun2.22.22.2\n");
        Files.writeString(dir.resolve("search.params"), "excluded_scan_list_file = " + dir.resolve("excluded.txt") + "\n",
            StandardOpenOption.APPEND);
        MSFragger.run(new String[] {dir.resolve("search.params").toString(), files.get(0).file.toString(),
            files.get(1).file.toString()});
        // Only the other scan of each run remains; one run is checked through pepXML and the other
        // through the TSV.
        assertEquals(Map.of(12, "AYSPLVTEGHIK"), pepXmlTopHits(dir.resolve("run1.pepXML")));
        assertEquals(Map.of(21, "TPEWQLNAHR"), tsvTopHits(dir.resolve("run2.tsv")));
    }

    @Test
    void mgfChargeWithoutSignAndBlankPeakLinesAreRead() throws Exception {
        SearchParams params = params(dir);
        writeMgf(dir.resolve("run1.mgf"), Map.of(11, "SAGLIDEVFK"));
        // The sign is stripped from the charge line to check that a bare number still reads as
        // charge 2.
        List<String> lines = new ArrayList<>(List.of(Files.readString(dir.resolve("run1.mgf"))
            .replace("CHARGE=2+", "CHARGE=2").split("\n")));
        // Index 8 falls after the five header lines (BEGIN IONS, TITLE, CHARGE, PEPMASS,
        // RTINSECONDS) and the first three peaks.
        lines.add(8, " ");  // a whitespace-only line among the peaks
        Files.write(dir.resolve("run1.mgf"), lines);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        ArrayTrimmer at = new ArrayTrimmer(new SearchRunner.SpectrumFile(dir.resolve("run1.mgf").toFile(), "mgf", 0,
            false, false), params, new FragmentIndex(params), 1, false, false, false);
        at.load(pool, false, true);
        pool.shutdown();
        assertEquals(2, at.scans.get(0).charge);
        // ions yields 19 entries for SAGLIDEVFK, the last being the precursor. So all 18 peaks
        // must be read, the blank line neither counted nor ending the list.
        assertEquals(ions("SAGLIDEVFK").size() - 1, at.scans.get(0).peakMz.length);
    }

    @Test
    void openSearchLocalizesTheDeltaMass() throws Exception {
        params(dir);
        // The precursor window is widened to -150 and +500 so the shifted precursor can still
        // match unmodified SAGLIDEVFK, and only TSV output is requested.
        Files.writeString(dir.resolve("search.params"), "localize_delta_mass = 1\nprecursor_mass_lower = -150\n"
            + "precursor_mass_upper = 500\nprecursor_mass_units = 0\noutput_format = tsv\n", StandardOpenOption.APPEND);
        // SAGLIDEVFK with +79.96633 on its I: the b ions from b5 on (intensity 1200 to 1400) and the
        // y ions up to y5 (above 1800) carry it
        List<double[]> peaks = ions("SAGLIDEVFK");
        // The delta is added as 79.96633 / 2 because the precursor carries two charges.
        double precursorMz = peaks.remove(peaks.size() - 1)[0] + 79.96633 / 2;
        StringBuilder mgf = new StringBuilder("BEGIN IONS\nTITLE=run1.11.11.2\nCHARGE=2+\nPEPMASS=" + precursorMz + "\n");
        for (double[] p : peaks) {
            boolean shifted = p[1] < 1500 ? p[1] >= 1200 : p[1] > 1800;
            mgf.append(p[0] + (shifted ? 79.96633 : 0)).append(' ').append(p[1]).append('\n');
        }
        Files.writeString(dir.resolve("run1.mgf"), mgf.append("END IONS\n").toString());
        MSFragger.run(new String[] {dir.resolve("search.params").toString(), dir.resolve("run1.mgf").toString()});
        List<String> tsv = Files.readAllLines(dir.resolve("run1.tsv"));
        List<String> header = List.of(tsv.get(0).split("\t"));
        // The first data row, right after the header, is taken as the top hit.
        String[] top = tsv.get(1).split("\t");
        assertEquals("SAGLIDEVFK", top[header.indexOf("peptide")]);
        assertEquals(79.966, Double.parseDouble(top[header.indexOf("massdiff")]), 0.01);
        // The lowercase i in best_locs marks the residue the delta mass was placed on.
        assertEquals("SAGLiDEVFK", top[header.indexOf("best_locs")]);
    }

    @Test
    void laterSlicesReloadTheSameScansFromMzBin() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        SearchParams params = params(dir);
        ArrayList<SearchRunner.SpectrumFile> files = runs();
        FragmentIndexer index = new FragmentIndexer(params);
        index.initialize(pool, 1024);
        index.pieceCount = 2;  // as planned for a larger database
        List<List<PeakSpectrum>> loaded = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            ArrayTrimmer at = new ArrayTrimmer(files.get(i), params, index, i + 1, false, false, false);
            at.load(pool, false, true);
            // Scans read from the original files are kept as the reference for the reload below.
            loaded.add(at.scans);
        }

        // Afterwards each list entry points at runN.mzBIN in the same directory while keeping its
        // format name, as the loop checks.
        MSFragger.replaceWithMzBin(files, params.numThreads, false);
        for (int i = 0; i < files.size(); i++) {
            assertEquals(dir.resolve("run" + (i + 1) + ".mzBIN").toFile(), files.get(i).file);
            assertEquals(i == 0 ? "mgf" : "mzML", files.get(i).name);
            ArrayTrimmer at = new ArrayTrimmer(files.get(i), params, index, i + 1, false, false, false);
            at.load(pool, false, true);
            assertEquals(loaded.get(i).size(), at.scans.size());
            for (int s = 0; s < at.scans.size(); s++) {
                PeakSpectrum a = loaded.get(i).get(s), b = at.scans.get(s);
                assertEquals(a.specKey, b.specKey);
                assertEquals(a.selectedMz, b.selectedMz);
                // Peak arrays must be equal element for element, so reading back from mzBIN
                // changes no m/z or intensity value.
                assertTrue(java.util.Arrays.equals(a.peakMz, b.peakMz) && java.util.Arrays.equals(a.peakIntensities,
                    b.peakIntensities), a.specKey);
            }
        }
        pool.shutdown();
    }

    /** The start behind the licence check, in a JVM of its own: the loader ends it with System.exit. */
    public static void main(String[] args) throws Exception {
        // Entry point of the child JVM for tests that need their own working directory or exit
        // code.
        MSFragger.run(args);
    }

    /** Runs a main class in a JVM of its own, on the classpath of this one (and of its class loader,
     * when a launcher added entries there); returns its exit code and what it printed to stderr. */
    static Map.Entry<Integer, String> java(Class<?> main, String... args) throws Exception {
        return javaIn(null, main, args);
    }

    /** The same in the working directory workDir (null: this one's). */
    static Map.Entry<Integer, String> javaIn(Path workDir, Class<?> main, String... args) throws Exception {
        // The child gets this JVM's class path so the test and program classes load there too.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        // From Java 9 on the application class loader is not a URLClassLoader, so this adds
        // entries only when a launcher loaded the tests through one.
        if (SearchRunnerTest.class.getClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) SearchRunnerTest.class.getClassLoader()).getURLs()) {
                cp.append(File.pathSeparator).append(Path.of(url.toURI()));
            }
        }
        // The child uses the java binary of this JVM with a 4 GB heap ceiling.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Xmx4g",
            "-cp", cp.toString(), main.getName()));
        command.addAll(List.of(args));
        // Stdout is discarded so the child never blocks on a full pipe. Stderr is read to its end
        // before waitFor, which keeps the child from stalling on a full error pipe too.
        Process p = new ProcessBuilder(command).directory(workDir == null ? null : workDir.toFile())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String err = new String(p.getErrorStream().readAllBytes());
        return Map.entry(p.waitFor(), err);
    }

    @Test
    void startStopsWhenTheLicenceCannotBeVerified() throws Exception {
        params(dir);
        runs();
        // MSFragger itself is the main class here, with "some-key" ahead of the parameter and
        // spectrum files.
        Map.Entry<Integer, String> result = java(MSFragger.class, "some-key", dir.resolve("search.params").toString(),
            dir.resolve("run1.mgf").toString(), dir.resolve("run2.mzML").toString());
        assertNotEquals(0, result.getKey());
        assertTrue(result.getValue().contains("The licence could not be verified."), result.getValue());
        // Only the four input files may be left, so nothing is written before the check fails.
        assertEquals(0, dir.toFile().list((d, name) -> !name.matches("db\\.fasta|search\\.params|run1\\.mgf|run2\\.mzML")).length);
    }

    @Test
    void chunkRunWritesItsHistogramThatConvertsToExpectModels() throws Exception {
        params(dir);
        Path in = Files.createDirectory(dir.resolve("in"));
        writeMgf(in.resolve("run1.mgf"), MGF_SCANS);
        String paramFile = dir.resolve("search.params").toString();
        // The child runs in dir while the spectra sit in a subdirectory, and the pepXML and
        // histogram are then read from dir itself.
        assertEquals(0, javaIn(dir, SearchRunnerTest.class, "--partial", "1", paramFile, in.resolve("run1.mgf").toString()).getKey());
        assertEquals(MGF_SCANS, pepXmlTopHits(dir.resolve("run1.pepXML")));
        List<String> histogram = Files.readAllLines(dir.resolve("run1_scores_histogram.tsv"));
        assertEquals(MGF_SCANS.size(), histogram.size());

        // The histogram is passed by a relative name, resolved in the child's working directory.
        assertEquals(0, javaIn(dir, SearchRunnerTest.class, "--convert-histogram", paramFile, "run1_scores_histogram.tsv").getKey());
        List<String> models = Files.readAllLines(dir.resolve("run1_expectscore.tsv"));
        // One model line per histogram line, each with three tab-separated fields.
        assertEquals(histogram.size(), models.size());
        for (String model : models) {
            String[] f = model.split("\t");
            assertEquals(3, f.length, model);
            assertTrue(Double.parseDouble(f[1]) < 0, model);  // the expect model's slope
        }
        // The same content under a name without the _histogram suffix is refused in-process with a
        // RuntimeException.
        Files.copy(dir.resolve("run1_scores_histogram.tsv"), dir.resolve("run1_scores.tsv"));
        assertThrows(RuntimeException.class, () -> MSFragger.run(new String[] {"--convert-histogram", paramFile,
            dir.resolve("run1_scores.tsv").toString()}));
    }

    @Test
    void unsupportedSpectrumFileStopsTheSearch() throws Exception {
        Path file = dir.resolve("run3.txt");
        Files.writeString(file, "not spectra\n");
        params(dir);
        // Run through main here in a child JVM so the non-zero exit code and stderr can be
        // checked.
        Map.Entry<Integer, String> result = java(SearchRunnerTest.class, dir.resolve("search.params").toString(), file.toString());
        assertNotEquals(0, result.getKey());
        assertTrue(result.getValue().contains("Unsupported file format: run3.txt"), result.getValue());
        // No file named run3.* other than the input itself may be created.
        assertEquals(0, dir.toFile().list((d, name) -> name.startsWith("run3.") && !name.endsWith(".txt")).length);
    }
}
