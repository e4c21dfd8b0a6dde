/*
 * Parses the search.params test resource and checks, after SearchSetup.initialize, the fields the
 * search reads: enzyme rules, variable and fixed modification tables, tolerances and the combined
 * mass offsets. The second test captures what SearchRunner.printParameters writes to System.out.
 * It then requires each setting line of the file to reappear there verbatim.
 */
package edu.umich.andykong.msfragger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchParamsTest {

    static Path file() throws Exception {
        return Path.of(SearchParamsTest.class.getResource("search.params").toURI());
    }

    @Test
    void loadsWhatTheSearchUses() throws Exception {
        SearchParams p = SearchParams.load(file());
        SearchSetup.initialize(p);

        SearchParams.EnzymeRule trypsin = p.enzymes.get(0), aspN = p.enzymes.get(1);
        assertTrue(trypsin.sense);
        assertEquals("KR", trypsin.cut);
        assertEquals("P", trypsin.noCut);
        assertEquals(1, trypsin.missedCleavages);
        assertFalse(aspN.sense);
        assertEquals("D", aspN.cut);
        assertEquals(0, aspN.missedCleavages);

        // variable mods: Met oxidation anywhere, acetyl on any protein N-terminal residue
        assertArrayEquals(new float[]{15.9949f, 42.0106f}, p.varModMasses);
        assertArrayEquals(new int[]{3, 1}, p.maxModsPerType);
        assertEquals('M', p.modSiteMasks.get(0)['M']);
        assertEquals(0, p.modSiteMasks.get(0)['M' + 96]);
        assertEquals('^', p.modSiteMasks.get(1)['K' - 32]);
        assertEquals(0, p.modSiteMasks.get(1)['K']);
        assertArrayEquals(new int[]{0, 1}, p.varModSites);
        // fixed mods: also on the case-shifted codes of protein-terminal residues
        assertEquals(57.021464f, p.aminoAcidDiffs['C']);
        assertEquals(57.021464f, p.aminoAcidDiffs['C' - 32]);
        assertEquals(57.021464f, p.aminoAcidDiffs['C' + 32]);
        assertEquals(229.162932f, p.nTermDiff);
        // Worked: the C residue mass plus the 57.021464 fixed shift must give 160.03065 within
        // 1e-4, which puts the C residue itself near 103.00919.
        assertEquals(160.03065f, p.residueMasses['C' - 'A'] + p.aminoAcidDiffs['C'], 1e-4);

        // precursor true tolerance 0.02 Da around the isotope errors 0 and 1
        assertTrue(p.isWithinMassTolerance(1.0034 + 0.015));
        assertFalse(p.isWithinMassTolerance(0.03));
        // fragment tolerance 10 ppm, 0.008 Da at the reference m/z 800
        assertEquals(0.008, SearchParams.ppmToDa(p.fragmentMassTolerance), 1e-12);
        assertEquals(10, SearchParams.daToPpm(SearchParams.ppmToDa(p.fragmentMassTolerance)), 1e-9);
        // every mass offset with every isotope error
        assertArrayEquals(new float[]{0, 1.0033548f, 79.96633f, 80.969685f}, p.offsets, 1e-4f);
        assertTrue(p.isotopeCorrection);
        assertFalse(p.binnedMode);

        assertArrayEquals(new double[]{0}, p.getFragmentOffsets(true));
        assertArrayEquals(new double[]{18.0106}, p.getFragmentOffsets(false), 1e-4);
        assertEquals(501, p.maxVariableModsCombinations);
    }

    @Test
    void printedParametersRepeatTheFile() throws Exception {
        SearchParams p = SearchParams.load(file());
        SearchSetup.initialize(p);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is restored in finally, so a failing print does not leave later output
        // captured.
        System.setOut(new PrintStream(printed, true));
        try {
            SearchRunner.printParameters(p);
        } finally {
            System.setOut(out);
        }
        // Split on "\n" alone, each printed line must equal a trimmed file line character for
        // character.
        List<String> lines = List.of(printed.toString().split("\n"));
        for (String line : Files.readAllLines(file())) {
            // Everything from the first '#' on is dropped and the rest trimmed. Lines left blank,
            // such as pure comment lines, are not checked.
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                assertTrue(lines.contains(line), line);
            }
        }
    }
}
