/*
 * End-to-end tests of mass calibration on a synthetic run in which every m/z is raised by a fixed
 * ppm. params() writes a target/reversed-decoy FASTA and a params file, and writeRun() builds the
 * mzML and returns the expected peptide for each MS2 scan. The first test runs the full search
 * with stdout captured and checks that the logged errors move from about +8 ppm to about 0. It
 * also checks the calibrated files, the MS1 offsets and the pepXML hits. The second test repeats
 * the search with data_type = 2 in a separate JVM, and the third checks the q-values of the
 * first-pass search directly.
 */
package edu.umich.andykong.msfragger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.collect.Table;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.MassCalibrator;
import unnamed.QValueCalculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CalibrationTest {

    // every m/z of the run, MS1 and MS2, is off by +8 ppm
    static final double SHIFT = 8e-6;
    /**
     * Each target below is a K/R-ended piece of one of these proteins, so the search can find it,
     * and the reversed copies supply the decoys.
     */
    static final String[] PROTEINS = {"SAGLIDEVFKTPEWQLNAHRAYSPLVTEGHIKQWDLSNFERGSYDLVEQLAK",
        "LVNELTEFAKHLVDEPQNLIKDAFLGSFLYEYSRLGEYGFQNALIVRVPQVSTPTLVEVSRGFDLSMEVNAK"};
    // one MS2 scan each; m is an oxidised methionine, a variable modification
    static final String[] TARGETS = {"SAGLIDEVFK", "TPEWQLNAHR", "AYSPLVTEGHIK", "QWDLSNFER", "GSYDLVEQLAK",
        "LVNELTEFAK", "HLVDEPQNLIK", "DAFLGSFLYEYSR", "GFDLSmEVNAK"};

    /**
     * JUnit gives each test its own directory, so output files and .pepindex counts never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    /** Targets and their reversed decoys; calibration on, calibrated mzML asked for, oxidation variable. */
    Path params() throws Exception {
        StringBuilder fasta = new StringBuilder();
        for (int i = 0; i < PROTEINS.length; i++) {
            // Decoy headers start with rev_, matching the decoy_prefix written into the params
            // file.
            fasta.append(">tr|T").append(i).append("|T").append(i).append("_TEST\n").append(PROTEINS[i])
                .append("\n>rev_tr|T").append(i).append("|T").append(i).append("_TEST\n")
                .append(new StringBuilder(PROTEINS[i]).reverse()).append('\n');
        }
        Files.writeString(dir.resolve("db.fasta"), fasta);
        Path file = dir.resolve("search.params");
        Files.writeString(file, "database_name = " + dir.resolve("db.fasta") + "\nnum_threads = 2\n"
            + "decoy_prefix = rev_\ncalibrate_mass = 1\nwrite_calibrated_mzml = 1\n"
            + "variable_mod_01 = 15.9949 M 1\n");
        return file;
    }

    /** Neutral residue masses of a peptide. */
    static double[] residues(String peptide) {
        double[] masses = new double[peptide.length()];
        for (int i = 0; i < masses.length; i++) {
            char c = peptide.charAt(i);
            // Index by capital letter offset from 'A', so 'M' and 'm' share a base mass, and a
            // lowercase 'm' adds the oxidation mass on top.
            masses[i] = AminoAcids.residueMasses[Character.toUpperCase(c) - 'A'] + (c == 'm' ? 15.9949146 : 0);
        }
        return masses;
    }

    /**
     * An mzML run: MS1 scans every 0.2 min over 0-5 min, in which each peptide elutes around the
     * time of its MS2 scan (1 min plus 0.3 min per peptide) with three isotope peaks; the MS2 scans
     * have isolation windows, which DDA+ needs. Returns the MS2 scan numbers with their peptides.
     */
    static Map<Integer, String> writeRun(Path file, String... peptides) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\"><run id=\"run\"><spectrumList>\n");
        Map<Integer, String> ms2 = new TreeMap<>();
        int scan = 0;
        // t runs 0..25, giving 26 MS1 scans at 0.0 to 5.0 min. next persists across iterations, so
        // each peptide's MS2 is emitted once, just before the first MS1 scan later than its time.
        // For example, peptide 1 (1.3 min) fails at rt 1.2 and is written before the MS1 scan at
        // 1.4.
        for (int t = 0, next = 0; t <= 25; t++) {
            double rt = 0.2 * t;
            for (; next < peptides.length && 1 + 0.3 * next < rt; next++) {
                List<double[]> peaks = new ArrayList<>();
                double[] masses = residues(peptides[next]);
                double total = 0, b = 0;
                for (double m : masses) {
                    total += m;
                }
                // b ions are prefix sums plus a proton, and the matching y ion is the remainder
                // plus water and a proton. Both are shifted like every other m/z.
                for (int i = 0; i < masses.length - 1; i++) {
                    b += masses[i];
                    peaks.add(new double[] {(b + SearchRunnerTest.PROTON) * (1 + SHIFT), 1000 + 50 * i});
                    peaks.add(new double[] {(total - b + SearchRunnerTest.WATER + SearchRunnerTest.PROTON) * (1 + SHIFT),
                        2000 - 50 * i});
                }
                // Doubly charged precursor: (neutral mass + water) / 2 + proton, then shifted.
                double precursorMz = ((total + SearchRunnerTest.WATER) / 2 + SearchRunnerTest.PROTON) * (1 + SHIFT);
                // MS2 and MS1 scans share one counter, so the returned scan numbers are not
                // consecutive.
                ms2.put(++scan, peptides[next].toUpperCase());
                SearchRunnerTest.spectrum(sb, scan, 2, 1 + 0.3 * next, precursorMz, precursorMz, 1, 2, peaks);
            }
            List<double[]> peaks = new ArrayList<>();
            for (int p = 0; p < peptides.length; p++) {
                // Gaussian elution profile with a 0.3 min width and a 1e6 apex, centred on the
                // peptide's MS2 time.
                double height = 1e6 * Math.exp(-Math.pow((rt - 1 - 0.3 * p) / 0.3, 2) / 2);
                double total = SearchRunnerTest.WATER;
                for (double m : residues(peptides[p])) {
                    total += m;
                }
                // Peaks are written only while height exceeds 1e3, about 3.7 widths (1.1 min)
                // either side of the apex. The three isotopes are spaced by the 13C mass
                // difference over charge 2, at relative heights 1, 0.6 and 0.25.
                for (int i = 0; height > 1e3 && i < 3; i++) {
                    peaks.add(new double[] {((total + i * 1.0033548) / 2 + SearchRunnerTest.PROTON) * (1 + SHIFT),
                        height * new double[] {1, 0.6, 0.25}[i]});
                }
            }
            // MS1 scans are written with all precursor fields zero, after any MS2 scans due at
            // this time.
            SearchRunnerTest.spectrum(sb, ++scan, 1, rt, 0, 0, 0, 0, peaks);
        }
        Files.writeString(file, sb.append("</spectrumList></run></mzML>\n").toString());
        return ms2;
    }

    @Test
    void calibratedRunIsWrittenAndSearchedWithTheShiftRemoved() throws Exception {
        Path params = params();
        Map<Integer, String> scans = writeRun(dir.resolve("run.mzML"), TARGETS);
        // The run reports its errors on stdout, so output is captured and stdout is restored in
        // finally even if the run throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            MSFragger.run(new String[] {params.toString(), dir.resolve("run.mzML").toString()});
        } finally {
            System.setOut(out);
        }
        String log = printed.toString();
        // Groups 1 and 2 are the precursor and fragment errors before calibration, and groups 3
        // and 4 are the same errors after it.
        Matcher m = Pattern.compile("before: precursor error (\\S+) ppm \\(MAD \\S+\\), fragment error (\\S+) ppm.*\\n"
            + "\\s*after: precursor error (\\S+) ppm \\(MAD \\S+\\), fragment error (\\S+) ppm").matcher(log);
        assertTrue(m.find(), log);
        // Each error must be within 0.5 ppm of the injected shift before calibration and of zero
        // after.
        assertEquals(8, Double.parseDouble(m.group(1)), 0.5, log);
        assertEquals(8, Double.parseDouble(m.group(2)), 0.5, log);
        assertEquals(0, Double.parseDouble(m.group(3)), 0.5, log);
        assertEquals(0, Double.parseDouble(m.group(4)), 0.5, log);
        for (String name : new String[] {"run.mzBIN_calibrated", "run_calibrated.mzML", "run.ms1bin"}) {
            assertTrue(Files.isRegularFile(dir.resolve(name)), name);
        }
        // each MS2 precursor was traced in the MS1 scans
        assertEquals(scans.size(), MassCalibrator.load(dir.resolve("run.ms1bin")).offsets.size());
        // the main search read the calibrated spectra, with the oxidation the first search left out
        assertEquals(scans, SearchRunnerTest.pepXmlTopHits(dir.resolve("run.pepXML")));
        String pepXml = Files.readString(dir.resolve("run.pepXML"));
        assertTrue(pepXml.contains("from calibrated spectra"));
        // Every search_hit's massdiff is checked, not just the top hits.
        for (Matcher hit = Pattern.compile("<search_hit [^>]*massdiff=\"([^\"]*)\"").matcher(pepXml); hit.find(); ) {
            assertEquals(0, Double.parseDouble(hit.group(1)), 0.002, hit.group());  // 8 ppm: about 0.01 Da
        }
        // One .pepindex cache per distinct set of search settings is expected, so two caches are
        // left in the directory.
        assertEquals(2, dir.toFile().list((d, name) -> name.endsWith(".pepindex")).length);
    }

    @Test
    void diaSearchOfTheCalibratedRunReadsTheMs1WrittenWithIt() throws Exception {
        Path params = params();
        // Appending keeps every other setting of the shared params file.
        Files.writeString(params, Files.readString(params) + "data_type = 2\n");
        Map<Integer, String> scans = writeRun(dir.resolve("run.mzML"), TARGETS);
        // in a JVM of its own: DDA+ stops with System.exit when the run has no MS1
        Map.Entry<Integer, String> result = SearchRunnerTest.java(SearchRunnerTest.class, params.toString(),
            dir.resolve("run.mzML").toString());
        // The child JVM must exit with 0; its output is the failure message.
        assertEquals(0, result.getKey(), result.getValue());
        assertEquals(scans, SearchRunnerTest.pepXmlTopHits(dir.resolve("run_rank1.pepXML")));
        assertFalse(Files.exists(dir.resolve("run.ms1bin")));  // removed when that JVM ended
    }

    @Test
    void firstSearchQValuesCountTheDecoysAboveAndNeverDecrease() throws Exception {
        // SearchSetup must be initialised from the params before a SearchRunner is built.
        SearchParams params = SearchParams.load(params());
        SearchSetup.initialize(params);
        // six targets and two peptides of the reversed proteins
        writeRun(dir.resolve("run.mzML"), "SAGLIDEVFK", "ALQEVLDYSGR", "TPEWQLNAHR", "AYSPLVTEGHIK",
            "SVEVLTPTSVQPVR", "LVNELTEFAK", "HLVDEPQNLIK", "DAFLGSFLYEYSR");
        ArrayList<SearchRunner.SpectrumFile> files = new ArrayList<>();
        files.add(new SearchRunner.SpectrumFile(dir.resolve("run.mzML").toFile(), "mzML", 0, true, false));
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // The returned table holds one entry per matched spectrum, and computeQValues then
        // rewrites each entry's score in place.
        Table<String, Integer, SearchRunner.ModificationSpec> matches =
            new SearchRunner(pool, params, files, true, true, true, false).getResults();
        pool.shutdown();

        QValueCalculator.computeQValues(matches);
        List<SearchRunner.ModificationSpec> sorted = new ArrayList<>(matches.values());
        Collections.sort(sorted);
        // The assertions read isFixed as the decoy mark and getScore as the q-value: eight
        // matches, two of them decoys.
        assertEquals(8, sorted.size());
        assertEquals(2, sorted.stream().filter(s -> s.isFixed).count());
        // After sorting, every q-value stays 0 until the first decoy appears and is positive from
        // then on. The q-values also never decrease down the list.
        boolean decoyAbove = false;
        for (int i = 0; i < sorted.size(); i++) {
            decoyAbove |= sorted.get(i).isFixed;
            String at = String.format(Locale.US, "rank %d of %s", i, sorted.stream().map(s -> s.getLabel() + " "
                + s.mass + " " + s.getScore()).toList());
            assertEquals(decoyAbove, sorted.get(i).getScore() > 0, at);
            assertTrue(i == 0 || sorted.get(i).getScore() >= sorted.get(i - 1).getScore(), at);
        }
        // The last entry counts 2 decoys over 6 targets, a q-value of 0.333.
        assertEquals(2f / 6, sorted.get(7).getScore(), 1e-6);
    }
}
