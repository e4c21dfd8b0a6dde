/*
 * Tests enzymatic digestion and the on-disk .pepindex cache of PeptideIndex. params() writes a
 * two-protein FASTA and a params file that cuts after K or R but not before P. It then loads the
 * params and initialises global setup, which must happen before an index is built. peptides()
 * collects each indexed sequence, and cacheFiles() counts caches in the temp directory.
 */
package edu.umich.andykong.msfragger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PeptideIndexTest {

    /**
     * Shared by all tests and shut down once in stop().
     */
    static final ExecutorService pool = Executors.newFixedThreadPool(2);

    // R before P is no cleavage site, so LIVESRPAGEANTK stays whole; GGGGK is below the mass range
    static final String FASTA = ">p1\nELVISKLIVESRPAGEANTKWYTQDNR\n>p2\nGGGGKEVILSRPNGEATAKMMMMR\n";

    @TempDir
    Path dir;

    @AfterAll
    static void stop() {
        pool.shutdown();
    }

    static SearchParams params(Path dir, int missedCleavages) throws Exception {
        Files.writeString(dir.resolve("t.fasta"), FASTA);
        // The file name carries the missed-cleavage count, so runs with different settings read
        // different params files while the FASTA stays identical.
        Path file = dir.resolve("t" + missedCleavages + ".params");
        Files.writeString(file, "database_name = " + dir.resolve("t.fasta") + "\n"
            + "num_threads = 2\n"
            + "search_enzyme_cut_1 = KR\nsearch_enzyme_nocut_1 = P\nsearch_enzyme_sense_1 = C\n"
            + "allowed_missed_cleavage_1 = " + missedCleavages + "\n"
            + "num_enzyme_termini = 2\ndigest_min_length = 5\ndigest_max_length = 30\n"
            + "digest_mass_range = 500.0 5000.0\nmax_fragment_charge = 1\nprecursor_charge = 2 2\n");
        SearchParams p = SearchParams.load(file);
        SearchSetup.initialize(p);
        return p;
    }

    static Set<String> peptides(PeptideIndex index) {
        Set<String> s = new TreeSet<>();
        // Entries are counted by the masses array, and the TreeSet merges any sequence indexed
        // more than once.
        for (int i = 0; i < index.masses.length; i++) {
            s.add(index.getPeptide(i));
        }
        return s;
    }

    static int cacheFiles(Path dir) {
        return dir.toFile().list((d, name) -> name.endsWith(".pepindex")).length;
    }

    @Test
    void digestKeepsMissedCleavagesAndNoCutRule() throws Exception {
        PeptideIndex index = new PeptideIndex(params(dir, 1));
        index.load(pool);
        // With one missed cleavage, each single piece and each pair of adjacent pieces appears.
        // GGGGK survives only inside GGGGKEVILSRPNGEATAK.
        assertEquals(Set.of("ELVISK", "ELVISKLIVESRPAGEANTK", "LIVESRPAGEANTK", "LIVESRPAGEANTKWYTQDNR", "WYTQDNR",
            "GGGGKEVILSRPNGEATAK", "EVILSRPNGEATAK", "EVILSRPNGEATAKMMMMR", "MMMMR"), peptides(index));
    }

    @Test
    void cacheIsReusedForSameParamsAndRebuiltWhenTheyChange() throws Exception {
        PeptideIndex built = new PeptideIndex(params(dir, 1));
        built.load(pool);
        // The first load writes the cache.
        assertEquals(1, cacheFiles(dir));

        PeptideIndex reused = new PeptideIndex(params(dir, 1));
        reused.load(pool);
        // Identical params reuse the existing cache instead of adding a file.
        assertEquals(1, cacheFiles(dir));
        assertEquals(peptides(built), peptides(reused));

        PeptideIndex rebuilt = new PeptideIndex(params(dir, 0));
        rebuilt.load(pool);
        // Changing the missed-cleavage count writes a second cache, whose peptides are only the
        // single pieces.
        assertEquals(2, cacheFiles(dir));
        assertEquals(Set.of("ELVISK", "LIVESRPAGEANTK", "WYTQDNR", "EVILSRPNGEATAK", "MMMMR"), peptides(rebuilt));
    }
}
