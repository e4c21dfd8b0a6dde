/*
 * Tests the search on a synthetic DIA run in which two peptides share one isolation window and
 * elute two cycles apart. writeDiaMzml builds Gaussian elution profiles, MS1 isotope envelopes and
 * MS2 fragment peaks. writeRun appends the data type to the parameters in the per-test directory
 * and returns the arguments for MSFragger.run. Each test runs the search in process, or in its own
 * JVM where a failure may exit. They then check the pepXML, TSV and PIN outputs, the ordering of
 * scores across ranks, MS1 reloading from the .mzBIN, and the stop when MS1 is missing.
 */
package edu.umich.andykong.msfragger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiaSearchTest {

    // two peptides co-isolated in one wide window, eluting at MS1 cycles 6 and 8
    static final String[] PEPTIDES = {"TPEWQLNAHR", "AYSPLVTEGHIK"};
    /**
     * Apexes are in cycles, not minutes; with the 0.01 cutoff below, the first peptide shows in
     * cycles 3 to 9 and the second in 5 to 11.
     */
    static final double[] APEX = {6, 8};
    static final int CYCLES = 15;

    /**
     * JUnit gives each test a fresh directory, so the fixed file names never clash between tests.
     */
    @TempDir
    Path dir;

    /** An MS1 scan (isotope envelopes of both peptides) and a window-wide MS2 scan per cycle of 0.05 min. */
    static void writeDiaMzml(Path file, boolean withMs1) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<mzML xmlns=\"http://psi.hupo.org/ms/mzml\" version=\"1.1.0\"><run id=\"dia\"><spectrumList>\n");
        for (int cycle = 0; cycle < CYCLES; cycle++) {
            List<double[]> ms1 = new ArrayList<>(), ms2 = new ArrayList<>();
            for (int p = 0; p < PEPTIDES.length; p++) {
                List<double[]> ions = SearchRunnerTest.ions(PEPTIDES[p]);
                // Removing the last entry leaves only fragments in the list; that entry's m/z is
                // used as the precursor m/z.
                double mz = ions.remove(ions.size() - 1)[0];
                // Gaussian with variance 1.44 cycles squared; it passes 0.01 only while (cycle -
                // apex)^2 < 2.88 ln 100, about 13.3, so within three cycles of the apex. For apex
                // 6, cycle 9 gives exp(-9/2.88), about 0.044, and cycle 10 gives about 0.004.
                double elution1 = Math.exp(-Math.pow(cycle - APEX[p], 2) / 2.88);
                // Sampled half a cycle later because each MS2 scan is timed 0.025 min after its
                // MS1 scan.
                double elution2 = Math.exp(-Math.pow(cycle + 0.5 - APEX[p], 2) / 2.88);
                // Poisson isotope envelope of the doubly charged precursor
                double lambda = 2 * mz / 1800, poisson = Math.exp(-lambda);
                // Up to four isotope peaks spaced by the 13C-12C mass difference over charge 2.
                // After each peak, poisson becomes e^-lambda lambda^k / k!. The whole envelope is
                // skipped once elution1 is at most 0.01.
                for (int k = 0; k < 4 && elution1 > 0.01; poisson *= lambda / ++k) {
                    ms1.add(new double[] {mz + k * 1.00335483507 / 2, 1e6 * elution1 * poisson});
                }
                for (double[] ion : ions) {
                    if (elution2 > 0.01) {
                        ms2.add(new double[] {ion[0], 100 * elution2 * ion[1]});
                    }
                }
            }
            if (withMs1) {
                // MS1 gets odd and MS2 even scan numbers, so cycle c yields scans 2c+1 and 2c+2.
                // An MS1 scan is written even when it has no peaks.
                SearchRunnerTest.spectrum(sb, 2 * cycle + 1, 1, 0.05 * cycle, 0, 0, 0, 0, ms1);
            }
            SearchRunnerTest.spectrum(sb, 2 * cycle + 2, 2, 0.05 * cycle + 0.025, 642.5, 642.5, 22.5, 0, ms2);
        }
        Files.writeString(file, sb.append("</spectrumList></run></mzML>\n").toString());
    }

    /** Writes the FASTA, the parameter file for the data type and the DIA run; returns the start's arguments. */
    String[] writeRun(int dataType, boolean withMs1) throws Exception {
        SearchRunnerTest.params(dir);
        // Appended after the base parameters; reporting the top three is what yields the rank2 and
        // rank3 pepXML files checked later.
        Files.writeString(dir.resolve("search.params"), "data_type = " + dataType + "\noutput_report_topN = 3\n",
            java.nio.file.StandardOpenOption.APPEND);
        writeDiaMzml(dir.resolve("dia.mzML"), withMs1);
        return new String[] {dir.resolve("search.params").toString(), dir.resolve("dia.mzML").toString()};
    }

    void assertBothPeptidesReported() throws Exception {
        Map<Integer, String> top = SearchRunnerTest.pepXmlTopHits(dir.resolve("dia_rank1.pepXML"));
        // Across all scans the rank-1 hits must be exactly the two peptides, each found at least
        // once.
        assertEquals(Set.of(PEPTIDES), new HashSet<>(top.values()), top.toString());
        // The TSV only has to contain no other peptide; it need not hold both.
        assertTrue(Set.of(PEPTIDES).containsAll(SearchRunnerTest.tsvTopHits(dir.resolve("dia.tsv")).values()));
        assertTrue(Files.readAllLines(dir.resolve("dia.pin")).get(0).startsWith("SpecId\tLabel\tScanNr"));
        assertTrue(Files.exists(dir.resolve("dia_rank3.pepXML")));
    }

    @Test
    void diaSearchReportsBothCoIsolatedPeptides() throws Exception {
        MSFragger.run(writeRun(1, true));
        assertBothPeptidesReported();
    }

    @Test
    void diaSearchWithDeltaMassLocalizationFinishes() throws Exception {
        String[] args = writeRun(1, true);
        Files.writeString(dir.resolve("search.params"), "localize_delta_mass = 1\n",
            java.nio.file.StandardOpenOption.APPEND);
        // in a JVM of its own: a failed spectrum ends the search with System.exit
        Map.Entry<Integer, String> result = SearchRunnerTest.java(SearchRunnerTest.class, args);
        assertEquals(0, result.getKey(), result.getValue());
        assertTrue(Files.exists(dir.resolve("dia_rank1.pepXML")));
    }

    @Test
    void ddaPlusSearchReportsBothCoIsolatedPeptides() throws Exception {
        MSFragger.run(writeRun(3, true));
        assertBothPeptidesReported();
        // where both elute, the other peptide is the scan's second rank
        Map<Integer, String> top = SearchRunnerTest.pepXmlTopHits(dir.resolve("dia_rank1.pepXML"));
        Map<Integer, String> second = SearchRunnerTest.pepXmlTopHits(dir.resolve("dia_rank2.pepXML"));
        assertFalse(second.isEmpty());
        // Equality with a two-element set proves that, at each such scan, rank 2 holds the peptide
        // that rank 1 does not.
        second.forEach((scan, peptide) -> assertEquals(Set.of(PEPTIDES), Set.of(peptide, top.get(scan))));
        // a rank's nextscore is the next rank's hyperscore, 0 after the last
        for (int rank = 1; rank <= 2; rank++) {
            // Scans with no hit at the next rank expect "0.0". Values are compared as text, so
            // both attributes must be formatted alike. Rank 3's nextscore is not checked.
            Map<Integer, String> following = scores(dir.resolve("dia_rank" + (rank + 1) + ".pepXML"), "hyperscore");
            scores(dir.resolve("dia_rank" + rank + ".pepXML"), "nextscore")
                .forEach((scan, score) -> assertEquals(following.getOrDefault(scan, "0.0"), score, "scan " + scan));
        }
    }

    /** The named search_score per scan in the pepXML. */
    static Map<Integer, String> scores(Path file, String name) throws Exception {
        Map<Integer, String> scores = new HashMap<>();
        // Splitting on the element start puts each query in its own piece. Pieces without the
        // named score, such as the text before the first query, are skipped by the find check.
        for (String query : Files.readString(file).split("<spectrum_query ")) {
            Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(query);
            if (m.find())
                scores.put(Integer.parseInt(SearchRunnerTest.attribute(query, "start_scan")), m.group(1));
        }
        return scores;
    }

    @Test
    void laterSlicesReloadTheMs1ScansFromMzBin() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        writeRun(3, true);
        SearchParams params = SearchParams.load(dir.resolve("search.params"));
        SearchSetup.initialize(params);
        FragmentIndexer index = new FragmentIndexer(params);
        index.initialize(pool, 1024);
        // With two pieces, the second load acts as a later slice, the case that must read MS1 data
        // back from the .mzBIN rather than the mzML.
        index.pieceCount = 2;  // as planned for a larger database
        ArrayList<SearchRunner.SpectrumFile> files = new ArrayList<>(List.of(
            new SearchRunner.SpectrumFile(dir.resolve("dia.mzML").toFile(), "mzML", 0, true, false)));
        new ArrayTrimmer(files.get(0), params, index, 1, false, false, false).load(pool, false, true);
        // Swaps the mzML entry in files for its .mzBIN, so the next ArrayTrimmer reads the
        // converted file.
        MSFragger.replaceWithMzBin(files, params.numThreads, false);
        // the rescoring of the last slice reads its MS1 traces from the .mzBIN
        ArrayTrimmer at = new ArrayTrimmer(files.get(0), params, index, 1, false, false, false);
        at.load(pool, true, true);
        // Nine follows from the 0.01 cutoff: the ranges 3 to 9 and 5 to 11 together cover cycles 3
        // to 11.
        assertEquals(9, at.getMs1Scans().length);  // the MS1 scans with peaks: cycles 3 to 11
        pool.shutdown();
    }

    @Test
    void diaSearchWithoutMs1Stops() throws Exception {
        // The search is expected to end with a nonzero exit code here, so it runs in a JVM of its
        // own.
        Map.Entry<Integer, String> result = SearchRunnerTest.java(SearchRunnerTest.class, writeRun(1, false));
        assertNotEquals(0, result.getKey());
        assertTrue(result.getValue().contains("DIA data search requires MS1 data."), result.getValue());
    }
}
