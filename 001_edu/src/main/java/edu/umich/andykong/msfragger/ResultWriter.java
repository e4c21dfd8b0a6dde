/*
 * Turns per-spectrum peptide search results into output files: tab-separated feature tables
 * (writePinRows, writePinFileParallel, writeTsvFileParallel), a spectral library table, pepXML as
 * one file or one file per rank, and score-model summaries. buildSearchResults runs first: it
 * drains each score model's queues into sorted, filtered PeptideHit lists and, when needed, maps
 * each peptide to its protein matches with an Aho-Corasick scan of the concatenated database, and
 * the writers then read that SearchResults object. The writers share selectTopHits and isRejected
 * to choose the hits they report. Several writers split scans across an ExecutorService and join
 * the futures in submission order, so rows keep scan order. pepXML goes through the small tag
 * buffer in a ResultWriter instance: a tag starter, then addAttribute calls, then writeTag.
 */
package edu.umich.andykong.msfragger;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;

import umich.ms.datatypes.LCMSDataSubset;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.StorageStrategy;
import umich.ms.datatypes.scancollection.impl.ScanCollectionDefault;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.fileio.filetypes.AbstractLCMSDataSource;
import umich.ms.fileio.filetypes.mzbin.MZBINFile;
import umich.ms.fileio.filetypes.mzml.MZMLFile;
import umich.ms.fileio.filetypes.mzxml.MZXMLFile;
import umich.ms.fileio.filetypes.thermo.ThermoRawFile;

import unnamed.ModValueFormatter;
import unnamed.SignalUtils;

/**
 * Instances exist only for pepXML output: each holds one pending tag (kind, name, attributes) that
 * writeTag prints to the wrapped PrintWriter, while every other member is static.
 */
public class ResultWriter {
  /**
   * Holds 0! through 10!; klDivergence indexes it by term number, so a mass span longer than 11
   * positions would run past the end.
   */
  private static final int[] FACTORIALS = new int[]{
      1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800
  };

  /**
   * Filled in the static block at the end of the class; writeModifications adds each offset to a
   * residue's index into a site mask and sets bit k of a flag word when that slot holds the
   * residue letter.
   */
  private static final int[] NEIGHBOR_OFFSETS;
  /**
   * Matches a single whitespace character; splitProteinAndDescription splits protein headers with
   * it.
   */
  private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");

  /**
   * Captures a site (n, c or a capital letter) and the bracketed signed mass, the shape
   * formatModifiedPeptide writes; for example n[42.0106]PEM[15.9949] yields (n, 42.0106) and then
   * (M, 15.9949).
   */
  private static final Pattern MOD_PATTERN = Pattern.compile("([ncA-Z])\\[([0-9.-]+)\\]");
  /**
   * Matches a square bracket plus the character after it, so filterResidueMods turns "[^" into an
   * empty key and "]^K" into "K".
   */
  private static final Pattern BRACKET_PATTERN = Pattern.compile("[\\[\\]].");
  /**
   * A key survives filterResidueMods only if, after bracket pairs are removed, it still contains
   * one of these characters.
   */
  private static final Pattern RESIDUE_PATTERN = Pattern.compile("[ncA-Z\\[\\]^*]");
  /**
   * Pulls the integer after " PE=" in a protein header; peptideGroup keeps the smallest such level
   * over a peptide's proteins.
   */
  private static final Pattern PE_PATTERN = Pattern.compile(" PE=(\\d+)");
  /**
   * Pulls the token after " GN=" up to the next whitespace; extractGeneName uses it for the
   * library's GeneName column.
   */
  private static final Pattern GN_PATTERN = Pattern.compile(" GN=([^\\s]+)");
  /**
   * Matches each run of characters other than capital letters, so removing the matches leaves only
   * the residue letters.
   */
  private static final Pattern NON_LETTER_PATTERN = Pattern.compile("[^A-Z]+");
  /**
   * Splits a fragment annotation of the form type^charge/number into three groups, e.g. y^1/3
   * gives y, 1 and 3.
   */
  private static final Pattern MOD_MASS_PATTERN = Pattern.compile("([\\w-]+)\\^(\\d+)\\/([\\d.]+)");

  /**
   * Destination of every tag printed by writeTag; the static pepXML writers create it and close it
   * themselves.
   */
  private final PrintWriter writer;
  /**
   * 0 for an opening tag, 1 for a closing tag, 2 for a self-closing tag; writeTag reads it to
   * place the slash.
   */
  private int tagKind;
  /**
   * Element name of the pending tag, set by openTag, selfClosingTag or closeTag.
   */
  private String tagName;
  /**
   * Attributes of the pending tag; every tag starter replaces the map, so attributes added before
   * a starter are lost. Being a HashMap, attribute order in the output follows hash order, not the
   * order of addAttribute calls.
   */
  private HashMap<String, String> attributes;

  /**
   * Private: only writePepXmlFile and writePepXmlRanks build instances, one per output file.
   */
  private ResultWriter(PrintWriter writer) {
    this.writer = writer;
    this.attributes = new HashMap<String, String>();
  }

  /**
   * Writes a header line and one tab-separated row per reported hit for scans 0 to data.scanCount
   * - 1, with hit order and the per-scan cutoff taken from selectTopHits. The row layout matches
   * the header text field for field, including the optional alternative_proteins column, so a new
   * field must be added to both.
   */
  private static void writePinRows(PrintWriter pw, ArrayTrimmer data,
      SearchResults results, SearchParams params, FragmentIndex search) {
    pw.print("scannum\tprecursor_neutral_mass\tretention_time\tcharge\tion_mobility\tcompensation_voltage"
        + "\thit_rank\tpeptide\tpeptide_prev_aa\tpeptide_next_aa\tprotein"
        + "\tnum_matched_ions\ttot_num_ions\tcalc_neutral_pep_mass\tmassdiff\tnum_tol_term\tnum_missed_cleavages"
        + "\tmodification_info\thyperscore\tnextscore\texpectscore\tbest_locs\tscore_without_delta_mass"
        + "\tbest_score_with_delta_mass\tsecond_best_score_with_delta_mass\tdelta_score\tlocalization_scores"
        + (params.reportAlternativeProteins ? "\talternative_proteins" : "")
        + "\n");
    // results.hitsBySpectrum is indexed like data.fragResults by buildSearchResults, so the same i
    // addresses the hit list and the scan's model.
    for (int i = 0; i < data.scanCount; i++) {
      ArrayList<PeptideHit> list = results.hitsBySpectrum[i];
      // A null slot is a spectrum whose model was skipped; an empty list is one whose hits were
      // all rejected.
      if (list == null || list.size() == 0) {
        continue;
      }
      // v holds indices into the list, which selectTopHits has just sorted; it has at most
      // outputReportTopN + 1 entries, and the extra one only feeds the nextscore column.
      ArrayList<Integer> v = selectTopHits(list, params.outputReportTopN, params.outputMaxExpect, params.minMatchedFragments);
      // j walks v while rank counts the rows written; the loop stops once rank reaches
      // outputReportTopN.
      for (int j = 0, rank = 0; j < v.size(); j++) {
        final int k = v.get(j);
        final PeptideHit hit = list.get(k);
        final double precursorNeutralMass = hit.mass;
        // The six values fill scannum, precursor_neutral_mass, retention_time, charge,
        // ion_mobility and compensation_voltage in that order, using the model fields the pepXML
        // writers put in start_scan, retention_time_sec, ion_mobility and compensation_voltage.
        pw.printf("%d\t%f\t%f\t%d\t%f\t%d", data.fragResults[i].numIons, precursorNeutralMass,
            data.fragResults[i].precursorMass, hit.charge, data.fragResults[i].mzMax, data.fragResults[i].charge);
        final int pepIdx = hit.tableIndex;
        final int matched = hit.hits;
        final float score = hit.score;

        // hit_rank is the hit's index in the sorted list plus one, not the rank counter;
        // peptide_prev_aa and peptide_next_aa come from nTerm and cTerm.
        pw.printf("\t%d\t%s\t%s\t%s", k + 1, hit.sequence, "" + hit.nTerm, "" + hit.cTerm);
        // The protein is the one containing peptideStart in the concatenated database;
        // tot_num_ions is countVariants().
        pw.printf("\t%s\t%d\t%d", search.fragmentTable.sequences.getProtein(hit.peptideStart), matched, hit.countVariants());
        // massdiff is the observed neutral mass minus the calculated one, where the calculated
        // mass is baseScore plus both terminal masses; 1080.0 observed against 1000.0 calculated
        // gives 80.0.
        final double deltaMass = precursorNeutralMass
            - (hit.baseScore + params.nTermMass + params.cTermMass);
        pw.printf("\t%f\t%f", hit.baseScore + params.nTermMass + params.cTermMass, deltaMass);
        pw.printf("\t%s\t%s", search.fragmentTable.getTerminalCleavages(pepIdx), search.fragmentTable.getInternalCleavages(pepIdx));
        // The list reads N-term(mass), then position-and-residue entries, then C-term(mass). For
        // sequence PEPMK with fragmentMasses[3] = 15.9949 and nTermMod 42.0106 the column is
        // "N-term(42.0106), 4M(15.9949)".
        final ArrayList<String> mods = new ArrayList<String>();
        if (hit.nTermMod != 0) {
          mods.add("N-term(" + hit.nTermMod + ")");
        }
        // fragmentMasses has one entry per residue, and a zero entry means nothing is added at
        // that position.
        for (int l = 0; l < hit.fragmentMasses.length; l++) {
          if (hit.fragmentMasses[l] != 0) {
            mods.add(
                "" + (l + 1) + hit.sequence.charAt(l) + "(" + hit.fragmentMasses[l] + ")");
          }
        }
        if (hit.cTermMod != 0) {
          mods.add("C-term(" + hit.cTermMod + ")");
        }
        pw.printf("\t%s", String.join(", ", mods)); // modification_info
        pw.printf("\t%f", score);
        // The runner-up is the next selected hit; the last written row can still have one because
        // selectTopHits keeps an extra index, so the value is 0 only when no further hit passed.
        float runnerUpHyperscore = 0;
        if (j + 1 < v.size()) {
          runnerUpHyperscore = list.get(v.get(j + 1)).score;
        }
        pw.printf("\t%f", runnerUpHyperscore);
        // The expect value is recomputed from the scan's model with the hit's score, flag bits and
        // passed state rather than read from hit.expectMass.
        pw.printf("\t%e", data.fragResults[i]
            .expectScore(score, PackUtil.unpackFlags(hit.packedInfo) > 0, hit.passed));

        // spectrum holds the hit's localization record; when present, flagged residues print in
        // lower case, e.g. PEPSK with flags[3] set becomes PEPsK.
        if (hit.spectrum != null) {
          final boolean[] flags = hit.spectrum.flags;
          final float rawScore = hit.spectrum.rawScore;
          final float logScore = hit.spectrum.logScore;
          final float expectValue = hit.spectrum.expectValue;
          pw.print("\t");
          final String localizedPeptide = hit.sequence;
          for (int l = 0; l < localizedPeptide.length(); l++) {
            char c = localizedPeptide.charAt(l);
            pw.print(flags[l] ? Character.toLowerCase(c) : c);
          }
          // The last five fields are rawScore, logScore, expectValue, the difference logScore -
          // expectValue, and the per-residue scores from formatPositionScores.
          pw.printf("\t%f\t%f\t%f\t%f\t%s",
              rawScore, logScore, expectValue, logScore - expectValue,
              formatPositionScores(localizedPeptide, hit.spectrum.fragmentScores));
        } else {
          // Six empty fields keep the column count the same when no localization record exists.
          pw.print("\t\t\t\t\t\t");
        }

        if (params.reportAlternativeProteins) {
          String thisProt = search.fragmentTable.sequences.getProtein(hit.peptideStart);
          // Assumes proteinsByPeptide was built, which only happens when reportAlternativeProteins is on,
          // and that is the guard here. The protein already reported is filtered out by header
          // text.
          pw.print("\t" + String.join("@@",
              results.proteinsByPeptide.get(hit.sequence)
                  .stream()
                  .filter(prot -> !prot.header.equals(thisProt))
                  .map(prot -> prot.header)
                  .sorted()
                  .collect(Collectors.toList())));
        }

        pw.print('\n');
        // rank counts rows written, so no more than outputReportTopN rows appear per scan even
        // when v holds one more index.
        if (++rank >= params.outputReportTopN) {
          break;
        }
      }
    }
  }

  /**
   * Opens the file, fills it through writePinRows and closes it when the try block exits; a
   * FileNotFoundException from opening is wrapped in a RuntimeException.
   */
  static void writePinFile(ArrayTrimmer data, File file, SearchResults results,
      SearchParams params, FragmentIndex search) {
    try (PrintWriter pw = new PrintWriter(file)) {
      writePinRows(pw, data, results, params, search);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes a feature table with one row per reported hit. Isotope counts, the fallback tolerance
   * and the filtered modification map are computed once and only read by the worker tasks; each
   * task formats one contiguous block of scans into strings, and the joined results follow the
   * header in submission order, so rows keep scan order. Every row reads
   * results.proteinsByPeptide, which buildSearchResults fills when outputFormat contains pin.
   */
  static void writePinFileParallel(ExecutorService threadpool, String filename, ArrayTrimmer data,
      SearchResults results, SearchParams params, FragmentIndex search) {
    try {
      final float[] isotopeBases;
      final int[] isotopeCounts;
      // With isotope correction, a sorted copy of the base offsets is made and countIsotopeErrors
      // tallies how many top hits fall nearest each base; that tally becomes the mass_diff_score
      // column.
      if (params.isotopeCorrection) {
        isotopeBases = Arrays.copyOf(params.baseOffsets, params.baseOffsets.length);
        Arrays.sort(isotopeBases);
        isotopeCounts = new int[isotopeBases.length];
        countIsotopeErrors(params, results, params.isotopeSteps, isotopeBases, isotopeCounts,
            params.dataType);
      } else {
        isotopeCounts = null;
        isotopeBases = null;
      }
      final float maxError;
      // Units 0 means the tolerance is converted to ppm; otherwise it is used as given. The value
      // fills abs_ppm for hits without a detected precursor.
      if (params.precursorTrueUnits == 0) {
        maxError = (float) SearchParams.daToPpm(params.precursorTrueTolerance);
      } else {
        maxError = (float) params.precursorTrueTolerance;
      }
      // Keeps only modification keys naming residues or termini, in TreeMap key order; rows and
      // header both walk this same map, so their extra columns line up.
      final TreeMap<String, Float> modifications = filterResidueMods(params.modMasses);
      // Up to eight tasks per thread but never more tasks than scans, so with zero scans no task
      // runs and only the header is written.
      final int numItems = Math.min(params.numThreads * 8, data.scanCount);
      final List<Future<?>> futures = new ArrayList<Future<?>>(numItems);
      for (int idx0 = 0; idx0 < numItems; idx0++) {
        final int idx = idx0;
        futures.add(threadpool.submit(() -> {
          // Long arithmetic keeps idx * scanCount from overflowing; 10 scans in 4 tasks split into
          // [0,2), [2,5), [5,7) and [7,10), each scan in exactly one block.
          final int start = (int) ((long) idx * data.scanCount / numItems);
          final int end = (int) ((long) (idx + 1) * data.scanCount / numItems);
          final ArrayList<String> outputs = new ArrayList<String>();
          for (int i = start; i < end; i++) {
            ArrayList<PeptideHit> list = results.hitsBySpectrum[i];
            if (list == null || list.size() == 0) {
              continue;
            }
            ArrayList<Integer> v = selectTopHits(list, params.outputReportTopN, params.outputMaxExpect, params.minMatchedFragments);
            int rank = 0;
            for (int j = 0; j < v.size(); j++) {
              final int k0 = v.get(j);
              final PeptideHit hit = list.get(k0);
              final float score = hit.score;
              final int matched = hit.hits;
              final int pepIdx = hit.tableIndex;
              Float shiftMass = null;
              Integer shiftIdx = null;
              // When mass differences are turned into variable mods, findOpenModSite may return a
              // site and a mass for the unexplained shift; otherwise both stay null and
              // formatModifiedPeptide prints only the known modifications.
              if (params.massDiffToVariableMod > 0) {
                Object[] res = findOpenModSite(params, hit.spectrum, list, k0, search, pepIdx);
                shiftMass = (Float) res[0];
                shiftIdx = (Integer) res[1];
              }
              final String peptidePlain = formatModifiedPeptide(hit.sequence.toCharArray(),
                  hit.fragmentMasses, hit.nTermMod, hit.cTermMod, shiftMass, shiftIdx);
              // label is 1 when any protein header lacks the decoy prefix and -1 otherwise, so a
              // peptide found in both target and decoy proteins is labeled 1.
              int label = -1;
              for (ProteinMatch match : results.proteinsByPeptide.get(hit.sequence)) {
                if (!match.header.startsWith(params.decoyPrefix)) {
                  label = 1;
                  break;
                }
              }
              // specid joins the file basename, the scan field numIons twice, the charge and rank
              // + 1 as base.scan.scan.charge_rank, e.g. run1.1234.1234.2_1.
              final StringBuilder sb = new StringBuilder();
              // specid
              sb.append(MSFragger.splitFileName(data.fileEntry.file.getName(), false)[0])
                  .append(".").append(data.fragResults[i].numIons)
                  .append(".").append(data.fragResults[i].numIons)
                  .append(".").append(hit.charge)
                  .append("_").append(rank + 1);
              // label
              sb.append("\t").append(label);
              // scannum
              sb.append("\t").append(data.fragResults[i].numIons);
              // expmass
              sb.append("\t").append(hit.mass);
              // retentiontime
              sb.append("\t").append(data.fragResults[i].precursorMass);
              // rank
              sb.append("\t").append(rank + 1);
              // precursor_detected, abs_ppm, abs_rt_diff
              sb.append("\t");
              // hit.expect above 0 selects the detected case: 1, |deltaMass| and |precursorMass -
              // bias|. Otherwise the row gets 0, the tolerance computed before the tasks, and a
              // fixed 0.4.
              if (hit.expect > 0) {
                sb.append(1);
                sb.append("\t").append(Math.abs(hit.deltaMass));
                sb.append("\t").append(Math.abs(data.fragResults[i].precursorMass - hit.bias));
              } else {
                sb.append(0);
                sb.append("\t").append(maxError);
                sb.append("\t").append(0.4f);
              }
              // complementary_ions (DIA)
              sb.append("\t");
              // For dataType 1 five more values follow, matching the five extra columns of that
              // data type's header.
              if (params.dataType == 1) {
                sb.append(hit.unmatched);
                sb.append("\t").append(hit.modCount);
                sb.append("\t").append(hit.logLike);
                sb.append("\t").append(hit.expectMass);
                sb.append("\t").append(hit.probability);
                sb.append("\t");
              }
              float isotopeBaseMass = 0;
              // The hit's mass error is mapped to the nearest base offset (the process exits if
              // none lies within 0.5), and the count stored for that base fills mass_diff_score.
              if (params.isotopeCorrection) {
                isotopeBaseMass = isotopeCorrectedMass(params.baseOffsets,
                    params.isotopeSteps, (float) hit.massError,
                    true, params.dataType);
                sb.append(lookupIsotopeCount(isotopeBases, isotopeCounts, isotopeBaseMass));
                sb.append("\t");
              }
              // isotope_error flags
              sb.append(isotopeErrorFlags(
                  nearestIsotopeError(hit.massError - isotopeBaseMass,
                      (params.precursorTrueUnits == 0
                          ? params.precursorTrueTolerance
                          : params.precursorTrueTolerance * hit.mass * 1e-6) * 1.1)));
              sb.append("\t");
              // isotopes
              sb.append(hit.tieBreak);
              // log10_kl
              sb.append("\t").append(Math.log10(hit.priority));
              // hyperscore
              sb.append("\t").append(score);
              // matched_ion_num
              sb.append("\t").append(matched);
              // One-hot length bins: below 8, exactly 8, 9 to 30, and 31 or more; a 12-residue
              // peptide sets only length_9_30.
              if (hit.sequence.length() < 8) {
                sb.append("\t1\t0\t0\t0");
              } else if (hit.sequence.length() == 8) {
                sb.append("\t0\t1\t0\t0");
              } else if (hit.sequence.length() < 31) {
                sb.append("\t0\t0\t1\t0");
              } else {
                sb.append("\t0\t0\t0\t1");
              }
              // ntt
              sb.append("\t").append(search.fragmentTable.getTerminalCleavages(pepIdx));
              // nmc
              sb.append("\t").append(search.fragmentTable.getInternalCleavages(pepIdx));
              // charge_1-7
              for (int k = 0; k < 7; k++) {
                sb.append("\t");
                // Seven one-hot charge columns; the last one also takes any charge above 7, so
                // charge 9 sets only charge_7_or_more.
                if (hit.charge == (k + 1) || (k == 6 && hit.charge > 7)) {
                  sb.append("1");
                } else {
                  sb.append("0");
                }
              }
              // group_1-3,other
              final Integer pepGroup = peptideGroup(params, search.fragmentTable.getTerminalCleavages(pepIdx),
                  results.proteinsByPeptide, hit.sequence);
              // A null group writes four zeros; any value other than 1, 2 or 3, including the
              // Integer.MAX_VALUE returned when no PE level is found, sets group_other.
              if (pepGroup == null) {
                sb.append("\t0\t0\t0\t0");
              } else if (pepGroup == 1) {
                sb.append("\t1\t0\t0\t0");
              } else if (pepGroup == 2) {
                sb.append("\t0\t1\t0\t0");
              } else if (pepGroup == 3) {
                sb.append("\t0\t0\t1\t0");
              } else {
                sb.append("\t0\t0\t0\t1");
              }
              // individual mods
              for (int n : matchModifiedIons(peptidePlain, modifications, params.nTermDiff,
                  params.cTermDiff, params.proteinNTermDiff, params.proteinCTermDiff,
                  params.aminoAcidDiffs)) {
                // One 0/1 column per filtered modification key, in the order the header loop
                // writes the key names.
                sb.append("\t").append(n);
              }
              // peptide, proteins
              sb.append("\t").append(hit.nTerm)
                  .append(".").append(peptidePlain)
                  .append(hit.charge)
                  .append(".").append(hit.cTerm);
              // The peptide field just written places the charge digits right after the modified
              // peptide, e.g. K.PEPTIDE2.A; this tab starts the proteins field.
              sb.append("\t");
              // Each protein mapped to the peptide adds its header's first whitespace-separated
              // token and a ';', in the TreeMultimap's header order.
              for (ProteinMatch match : results.proteinsByPeptide.get(hit.sequence)) {
                sb.append(match.header.split("\\s")[0]);
                sb.append(";");
              }
              outputs.add(sb.toString());
              if (++rank >= params.outputReportTopN) {
                break;
              }
            }
          }
          return outputs;
        }));
      }
      // Joining the futures in submission order keeps rows in scan order; get() wraps a task
      // failure in ExecutionException, which the catch block passes on through rethrow.
      final ArrayList<String> storage = new ArrayList<String>();
      for (Future<?> f : futures) {
        storage.addAll((ArrayList<String>) f.get());
      }
      // The output file is opened only after every task has finished, so a task failure leaves
      // this call without having created or truncated the file.
      final BufferedWriter pw = new BufferedWriter(new FileWriter(filename));
      // The header mirrors the row layout: dataType 1 adds its five extra columns, and
      // mass_diff_score appears only under isotope correction.
      if (params.dataType == 1) {
        pw.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tprecursor_detected\tabs_ppm\tabs_rt_diff\tcomplementary_ions\tion_series\tweighted_average_abs_fragment_ppm\tweighted_average_fragment_rt_deviation\tprecursor_rt_deviation"
            + (params.isotopeCorrection ? "\tmass_diff_score" : "")
            + "\tisotope_error_negative\tisotope_error_0\tisotope_error_1\tisotope_error_2\tisotope_error_3_more"
            + "\tisotopes\tlog10_kl\thyperscore\tmatched_ion_num\tlength_7\tlength_8\tlength_9_30\tlength_31"
            + "\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"
            + "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
      } else {
        pw.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tprecursor_detected\tabs_ppm\tabs_rt_diff"
            + (params.isotopeCorrection ? "\tmass_diff_score" : "")
            + "\tisotope_error_negative\tisotope_error_0\tisotope_error_1\tisotope_error_2\tisotope_error_3_more"
            + "\tisotopes\tlog10_kl\thyperscore\tmatched_ion_num\tlength_7\tlength_8\tlength_9_30\tlength_31"
            + "\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"
            + "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
      }
      // Modification column names come from the same filtered TreeMap the rows used, so names and
      // values line up.
      for (Iterator<Map.Entry<String, Float>> it = modifications.entrySet().iterator(); it
          .hasNext(); ) {
        Map.Entry<String, Float> pair = it.next();
        pw.write("\t" + pair.getKey());
      }
      pw.write("\tPeptide\tProteins\n");
      for (String output : storage) {
        pw.write(output + "\n");
      }
      pw.close();
    } catch (Throwable t) {
      // rethrow sends the original throwable on unchanged, whether checked or not.
      throw rethrow(t);
    }
  }

  /**
   * Writes a per-hit feature table in binned, isotope-corrected or plain mode. It first builds the
   * mass-difference score source (a smoothed histogram when binned, isotope base counts under
   * correction), then loads and preprocesses the spectra once per data object, scores each hit's
   * fragments against its spectrum, and formats rows in parallel tasks joined in scan order. Each
   * of the three header branches at the end matches the row layout of the same mode.
   */
  static void writeTsvFileParallel(ExecutorService threadpool, String filename,
      ArrayTrimmer data, SearchResults results, SearchParams params, FragmentIndex search) {
    try {
      final float[] isotopeBases;
      final int[] isotopeCounts;
      final double[] histxs;
      final double x0;
      final double binwidth;
      // Binned mode takes precedence over isotope correction when both are set, so at most one of
      // histxs and isotopeCounts is non-null.
      if (params.binnedMode) {
        isotopeBases = null;
        isotopeCounts = null;
        final MassHistogram hist = buildMassHistogram(params, results);
        histxs = hist.values;
        x0 = hist.lowerBound;
        binwidth = hist.binWidth;
      } else if (params.isotopeCorrection) {
        histxs = null;
        x0 = 0;
        binwidth = 0;
        isotopeBases = Arrays.copyOf(params.baseOffsets, params.baseOffsets.length);
        Arrays.sort(isotopeBases);
        isotopeCounts = new int[isotopeBases.length];
        countIsotopeErrors(params, results, params.isotopeSteps, isotopeBases, isotopeCounts,
            params.dataType);
      } else {
        histxs = null;
        x0 = 0;
        binwidth = 0;
        isotopeBases = null;
        isotopeCounts = null;
      }
      // With massDiffToVariableMod 1 the score sources are zeroed, so each row's mass_diff_score
      // reads 0 while the column stays in place.
      if (params.massDiffToVariableMod == 1) {
        if (histxs != null) {
          Arrays.fill(histxs, 0);
        }
        if (isotopeCounts != null) {
          Arrays.fill(isotopeCounts, 0);
        }
      }
      // Spectra are loaded and preprocessed only once per data object. A later call reuses
      // data.scans.
      if (data.scans == null) {
        // The extension is lower-cased, so MZML and mzML take the same path.
        final String ext = MSFragger
            .splitFileName(data.fileEntry.file.getAbsolutePath(), false)[1].toLowerCase();
        final String basename = MSFragger.splitFileName(data.fileEntry.file.getAbsolutePath(), false)[0];
        data.scans = new ArrayList<PeakSpectrum>();
        // mzML, mzXML and raw input go through a scan collection that keeps spectra in memory and
        // loads the whole run at once.
        if (ext.contentEquals("mzml") || ext.contentEquals("mzxml") || ext.contentEquals("raw")) {
          final ScanCollectionDefault scans = new ScanCollectionDefault();
          scans.setDefaultStorageStrategy(StorageStrategy.STRONG);
          scans.isAutoloadSpectra(true);
          final AbstractLCMSDataSource<?> src;
          switch (ext) {
            case "mzml":
              src = new MZMLFile(data.fileEntry.file.getAbsolutePath());
              break;
            case "mzxml":
              src = new MZXMLFile(data.fileEntry.file.getAbsolutePath());
              break;
            case "raw":
              src = new ThermoRawFile(data.fileEntry.file.getAbsolutePath());
              break;
            default:
              throw new RuntimeException("Unrecognized file extension: " + ext);
          }
          src.setExcludeEmptyScans(true);
          src.setNumThreadsForParsing(params.numThreads);
          scans.setDataSource(src);
          scans.loadData(LCMSDataSubset.WHOLE_RUN);
          // Only MS2 scans with a non-empty m/z array and an allowed activation and analyzer type
          // are kept; every other scan is skipped.
          for (IScan scan : scans.getMapNum2scan().values()) {
            if (scan == null || scan.getMsLevel() == null || scan.getMsLevel() != 2) {
              continue;
            }
            ISpectrum spec = scan.fetchSpectrum();
            if (spec == null || spec.getMZs() == null || spec.getMZs().length == 0) {
              continue;
            }
            // filter by activation
            final SearchParams.ActivationType actType = PeakSpectrum.activationFromScan(scan);
            if (!SearchParams.isActivationAllowed(params.activationFilter, actType, scan.getMsLevel())) {
              continue;
            }
            byte analyzerType = PeakSpectrum.analyzerFromScan(scan);
            if (!SearchParams.isAnalyzerAllowed(params.analyzerFilter, analyzerType, scan.getMsLevel())) {
              continue;
            }
            // process scans
            final byte charge;
            // A missing precursor or a missing charge gives charge 0.
            if (scan.getPrecursor() == null || scan.getPrecursor().getCharge() == null) {
              charge = 0;
            } else {
              charge = scan.getPrecursor().getCharge().byteValue();
            }
            // Peaks with intensity at or below 0.001 or m/z at or below 10 are dropped and both
            // arrays are trimmed to the kept count; 5 peaks with one below the cutoff leave arrays
            // of length 4.
            int numPeaks = 0;
            float[] peaks = new float[spec.getMZs().length];
            float[] intensity = new float[peaks.length];
            for (int i = 0; i < spec.getMZs().length; i++) {
              double mz = spec.getMZs()[i];
              double inten = spec.getIntensities()[i];
              if (inten > 0.001 && mz > 10) {
                peaks[numPeaks] = (float) mz;
                intensity[numPeaks] = (float) inten;
                numPeaks++;
              }
            }
            if (numPeaks < spec.getMZs().length) {
              peaks = ArrayTrimmer.truncate(peaks, numPeaks);
              intensity = ArrayTrimmer.truncate(intensity, numPeaks);
            }
            // Missing values take defaults: retention time 0, compensation voltage 0 (otherwise
            // the first value, rounded), precursor intensity 0, ion mobility -1, parent scan 0.
            final float rt = scan.getRt() == null ? 0.0f : scan.getRt().floatValue();
            int cv = 0;
            if (scan.getCompensationVoltages() != null && !scan.getCompensationVoltages()
                .isEmpty()) {
              cv = (int) Math.round(scan.getCompensationVoltages().get(0));
            }
            float precursorIntensity = 0;
            if (scan.getPrecursor() != null && scan.getPrecursor().getIntensity() != null) {
              precursorIntensity = scan.getPrecursor().getIntensity().floatValue();
            }
            float im;
            if (scan.getIm() == null) {
              im = -1;
            } else {
              im = scan.getIm().floatValue();
            }
            int parentScan = 0;
            if (scan.getPrecursor() != null && scan.getPrecursor().getParentScanNum() != null) {
              parentScan = scan.getPrecursor().getParentScanNum();
            }
            // The isolated m/z prefers the target value and falls back to the monoisotopic one;
            // with neither, loading stops with IllegalStateException.
            double isolatedMz = 0;
            if (scan.getPrecursor().getMzTarget() != null) {
              isolatedMz = scan.getPrecursor().getMzTarget();
            } else if (scan.getPrecursor().getMzTargetMono() != null) {
              isolatedMz = scan.getPrecursor().getMzTargetMono();
            } else {
              throw new IllegalStateException("No isolated mz information found");
            }
            // ISOLATED mode uses the same preference; every other mode prefers the monoisotopic
            // value and falls back to the target.
            double precursorMz = 0;
            if (params.precursorMassMode == SearchParams.PrecursorMode.ISOLATED) {
              if (scan.getPrecursor().getMzTarget() != null) {
                precursorMz = scan.getPrecursor().getMzTarget();
              } else if (scan.getPrecursor().getMzTargetMono() != null) {
                precursorMz = scan.getPrecursor().getMzTargetMono();
              } else {
                throw new IllegalStateException("No precursor mz information found");
              }
            } else {
              if (scan.getPrecursor().getMzTargetMono() != null) {
                precursorMz = scan.getPrecursor().getMzTargetMono();
              } else if (scan.getPrecursor().getMzTarget() != null) {
                precursorMz = scan.getPrecursor().getMzTarget();
              } else {
                throw new IllegalStateException("No precursor mz information found");
              }
            }
            // The isolation window is set only when both edges are present, rounded to two places;
            // otherwise both edges stay 0.
            float isolationLower = 0, isolationUpper = 0;
            if (scan.getPrecursor() != null
                && scan.getPrecursor().getMzRangeStart() != null
                && scan.getPrecursor().getMzRangeEnd() != null) {
              isolationLower = SearchParams.roundToPlaces(scan.getPrecursor().getMzRangeStart(), 2);
              isolationUpper = SearchParams.roundToPlaces(scan.getPrecursor().getMzRangeEnd(), 2);
            }
            // The spectrum is stored with MS level 2, since only MS2 scans reach this point.
            data.scans
                .add(new PeakSpectrum(basename, scan.getNum(), scan.getId(), parentScan,
                    charge, (byte) 2, rt, isolatedMz, precursorMz, precursorIntensity, im,
                    actType, analyzerType, PeakSpectrum.filterStringOf(scan), scan.getFrameId(),
                    peaks, intensity, isolationLower, isolationUpper, cv));
          }
          // The data source is closed only after every scan has been read.
          src.close();
        } else if (ext.contains("mzbin")) {
          final MZBINFile mzbin = new MZBINFile(params.numThreads,
              data.fileEntry.file.getAbsolutePath(), true);
          for (MZBINFile.MZBINSpectrum spec : mzbin.specs) {
            if (spec.msLevel == 2 && SearchParams.isActivationAllowed(params.activationFilter,
                SearchParams.ActivationType.values()[spec.activationMethod], spec.msLevel)) {
              PeakSpectrum peakspec = new PeakSpectrum(spec, basename);
              data.scans.add(peakspec);
            }
          }
        }
        // Calibrated input skips peak sorting, deisotoping and neutral-loss filtering, which every
        // other input gets here.
        if (!ext.endsWith("_calibrated")) {
          ArrayTrimmer.sortPeaksByMz(data.scans, threadpool, params.numThreads);
          if (params.deisotope > 0) {
            final double massTol;
            // PeakClusterer takes a ppm tolerance: a ppm setting (units 1) passes through and a Da
            // setting is converted.
            if (params.fragmentMassUnits == 1) {
              massTol = params.fragmentMassTolerance;
            } else {
              massTol = SearchParams.daToPpm(params.fragmentMassTolerance);
            }
            PeakClusterer.filterParallel(threadpool, params.numThreads, data.scans,
                params.deisotope, (float) massTol,
                (byte) 6, new float[]{0.05f, 0.1f, 0.2f, 0.4f, 0.6f},
                new float[]{0.00005f, 0.0001f, 0.0003f, 0.0006f, 0.001f}, 5.0,
                params.precursorChargeHigh, 3000,
                true);
          }
          if (params.deneutralloss) {
            final double massWindow;
            // NeutralLossFilter takes a Da window: half the fragment tolerance in Da, but at least
            // 0.005; 0.02 Da gives 0.01 and 0.004 Da gives 0.005.
            if (params.fragmentMassUnits == 1) {
              massWindow = SearchParams.ppmToDa(params.fragmentMassTolerance);
            } else {
              massWindow = params.fragmentMassTolerance;
            }
            new NeutralLossFilter(threadpool,
                params.numThreads, (float) Math.max(5e-3, 0.5 * massWindow),
                data.scans);
          }
        }
        // Tasks outnumber threads to even out spectra of different sizes: 8 threads give denom 8
        // and 64 tasks, 32 threads give denom 4 and 128 tasks.
        int denom = Math.max(4, 64 / params.numThreads);
        final List<Future<?>> futures = new ArrayList<Future<?>>(params.numThreads * denom);
        for (int i = 0; i < params.numThreads * denom; i++) {
          final int idx = i;
          futures.add(threadpool.submit(() -> {
            // Each task filters the peaks of its own block of spectra, so no two tasks touch the
            // same spectrum.
            int from = (int) ((long) idx * data.scans.size() / (params.numThreads * denom)),
                to = (int) ((long) (idx + 1) * data.scans.size()
                    / (params.numThreads * denom));
            for (int j = from; j < to; j++) {
              if (data.scans.get(j).msLevel == 2) {
                data.scans.get(j).filterPeaks(params, false);
              }
            }
          }));
        }
        // Waiting on every future makes sure all spectra are filtered before hits are scored
        // against them.
        for (Future<?> f : futures) {
          f.get();
        }
      }
      // Indexes the loaded spectra by scan number for lookup by hit.index; spectra without peaks
      // are left out, and a repeated scan number keeps the last spectrum.
      final HashMap<Integer, PeakSpectrum> specmap = new HashMap<Integer, PeakSpectrum>();
      for (PeakSpectrum spec : data.scans) {
        if (spec == null || spec.peakMz == null) {
          continue;
        }
        specmap.put(spec.scanNum, spec);
      }
      // Two fragment offset sets, requested with true and false, both go to scoreMatch.
      final double[] binsA = params.getFragmentOffsets(true);
      final double[] binsNoA = params.getFragmentOffsets(false);
      final TreeMap<String, Float> modifications = filterResidueMods(params.modMasses);
      final int numItems = Math.min(params.numThreads * 8, data.scanCount);
      final List<Future<?>> futures = new ArrayList<Future<?>>(numItems);
      for (int idx0 = 0; idx0 < numItems; idx0++) {
        final int idx = idx0;
        futures.add(threadpool.submit(() -> {
          final int start = (int) ((long) idx * data.scanCount / numItems);
          final int end = (int) ((long) (idx + 1) * data.scanCount / numItems);
          final ArrayList<String> outputs = new ArrayList<String>();
          for (int i = start; i < end; i++) {
            ArrayList<PeptideHit> list = results.hitsBySpectrum[i];
            if (list == null || list.size() == 0) {
              continue;
            }
            // Same selection as the other writers: the list is sorted in place, rejected hits are
            // skipped and one extra index is kept.
            ArrayList<Integer> v = selectTopHits(list, params.outputReportTopN, params.outputMaxExpect, params.minMatchedFragments);
            for (int j = 0, rank = 0; j < v.size(); j++) {
              final PeptideHit hit = list.get(v.get(j));
              // The calculated peptide mass is the ppm denominator.
              final float calcMass = hit.baseScore + params.nTermMass + params.cTermMass;
              final float precursorMass = hit.mass;
              final float score = hit.score;
              // The expect value comes from the scan's model rather than hit.expectMass and feeds
              // log10_evalue.
              final float expectScore = data.fragResults[i].expectScore(score,
                  PackUtil.unpackFlags(hit.packedInfo) > 0, hit.passed);
              final int matched = hit.hits;
              final int pepIdx = hit.tableIndex;
              Float shiftMass = null;
              Integer shiftIdx = null;
              if (params.massDiffToVariableMod > 0) {
                Object[] res = findOpenModSite(params, hit.spectrum, list, v.get(j), search, pepIdx);
                shiftMass = (Float) res[0];
                shiftIdx = (Integer) res[1];
              }
              final char[] peptideSites = hit.sequence.toCharArray();
              final String peptidePlain = formatModifiedPeptide(peptideSites, hit.fragmentMasses,
                  hit.nTermMod, hit.cTermMod, shiftMass, shiftIdx);
              int numIons = 0, numChains = 0;
              double corrScore = 0;
              // Without a spectrum for the hit's scan the three fragment features stay 0.
              final PeakSpectrum peakSpec = specmap.get(hit.index);
              if (peakSpec != null) {
                // scoreMatch compares the modified peptide's fragments with the spectrum peaks;
                // count, maxRun and score fill complementary_ions, ion_series and
                // weighted_average_abs_fragment_ppm, which only plain mode writes.
                final SignalUtils.MatchResult match = SignalUtils.scoreMatch(peptideSites,
                    hit.fragmentMasses, hit.nTermMod, hit.cTermMod, 1, binsA, binsNoA,
                    peakSpec.peakMz, peakSpec.peakIntensities, params.fragmentMassTolerance,
                    params.fragmentMassUnits, 0, 0);
                numIons = match.count;
                numChains = match.maxRun;
                corrScore = match.score;
              }
              int label = -1;
              for (ProteinMatch match : results.proteinsByPeptide.get(hit.sequence)) {
                if (!match.header.startsWith(params.decoyPrefix)) {
                  label = 1;
                  break;
                }
              }
              final StringBuilder sb = new StringBuilder();
              // specid
              sb.append(MSFragger.splitFileName(data.fileEntry.file.getName(), false)[0])
                  .append(".").append(data.fragResults[i].numIons)
                  .append(".").append(data.fragResults[i].numIons)
                  .append(".").append(hit.charge)
                  .append("_").append(rank + 1);
              // label
              sb.append("\t").append(label);
              // scannum
              sb.append("\t").append(data.fragResults[i].numIons);
              // expmass
              sb.append("\t").append(precursorMass);
              // retentiontime
              sb.append("\t").append(data.fragResults[i].precursorMass);
              // rank
              sb.append("\t").append(rank + 1);
              sb.append("\t");
              // abs_ppm
              if (params.isotopeCorrection && !params.binnedMode) {
                final float isotopeBaseMass = isotopeCorrectedMass(params.baseOffsets,
                    params.isotopeSteps,
                    (float) hit.massError, true, params.dataType);
                final int isotopeError = nearestIsotopeError(
                    hit.massError - isotopeBaseMass,
                    (params.precursorTrueUnits == 0
                        ? params.precursorTrueTolerance
                        : params.precursorTrueTolerance * precursorMass * 1e-6) * 1.1);
                sb.append(
                    Math.abs((hit.massError - isotopeBaseMass - SearchSetup.ISOTOPE_SPACING * isotopeError) * 1e6 /
                        (calcMass + isotopeBaseMass)));
                // isotope_error flags
                sb.append("\t").append(isotopeErrorFlags(isotopeError));
                // mass_diff_score
                sb.append("\t").append(lookupIsotopeCount(isotopeBases, isotopeCounts,
                    isotopeBaseMass));
              } else if (params.binnedMode) {
                // mass_diff_score
                final int binIdx = (int) ((hit.massError - x0) / binwidth);
                if (binIdx < 0) {
                  sb.append(histxs[0]);
                } else if (binIdx > histxs.length - 1) {
                  sb.append(histxs[histxs.length - 1]);
                } else {
                  sb.append(histxs[binIdx]);
                }
              } else {
                // Plain mode uses the mass error directly against the same 10%-widened tolerance.
                final int isotopeError = nearestIsotopeError(
                    hit.massError,
                    (params.precursorTrueUnits == 0
                        ? params.precursorTrueTolerance
                        : params.precursorTrueTolerance * precursorMass * 1e-6) * 1.1);
                sb.append(
                    Math.abs((hit.massError - SearchSetup.ISOTOPE_SPACING * isotopeError) * 1e6 / (calcMass)));
                sb.append("\t").append(isotopeErrorFlags(isotopeError));
              }
              // log10_evalue
              sb.append("\t").append(Math.log10(expectScore));
              // hyperscore
              sb.append("\t").append(score);
              // delta_hyperscore
              final float delta;
              // Scans the hits after this one for the first that passes isRejected and whose
              // sequence neither contains nor lies inside the top hit's sequence, then subtracts
              // its score. With top PEPTIDE, next PEPTIDEK (skipped) and then AAAK at 20, a hit at
              // 30 gets 10; when no such hit exists the column equals the score.
              if (v.get(j) < list.size() - 1) {
                float f = 0;
                for (int l = v.get(j) + 1; l < list.size(); l++) {
                  PeptideHit h = list.get(l);
                  if (isRejected(h, params.outputMaxExpect, params.minMatchedFragments)) {
                    continue;
                  }
                  if (h.sequence.contains(list.get(0).sequence)
                      || list.get(0).sequence.contains(h.sequence)) {
                    continue;
                  }
                  f = h.score;
                  break;
                }
                delta = f;
              } else {
                delta = 0;
              }
              sb.append("\t").append(score - delta);

              // matched_ion_num
              sb.append("\t").append(matched);
              // complementary_ions, ion_series, weighted_average_abs_fragment_ppm
              if (!params.isotopeCorrection && !params.binnedMode) {
                // These three columns appear only in plain mode, matching the third header branch.
                sb.append("\t").append(numIons);
                sb.append("\t").append(numChains);
                sb.append("\t").append(corrScore);
              }
              // Same one-hot length bins as writePinFileParallel.
              if (hit.sequence.length() < 8) {
                sb.append("\t1\t0\t0\t0");
              } else if (hit.sequence.length() == 8) {
                sb.append("\t0\t1\t0\t0");
              } else if (hit.sequence.length() < 31) {
                sb.append("\t0\t0\t1\t0");
              } else {
                sb.append("\t0\t0\t0\t1");
              }
              // ntt
              sb.append("\t").append(search.fragmentTable.getTerminalCleavages(pepIdx));
              // nmc
              sb.append("\t").append(search.fragmentTable.getInternalCleavages(pepIdx));
              // charge_1-7
              for (int k = 0; k < 7; k++) {
                sb.append("\t");
                if (hit.charge == (k + 1) || (hit.charge > 7 && k == 6)) {
                  sb.append("1");
                } else {
                  sb.append("0");
                }
              }
              // group_1-3,other
              final Integer pepGroup = peptideGroup(params, search.fragmentTable.getTerminalCleavages(pepIdx),
                  results.proteinsByPeptide, hit.sequence);
              // Same group encoding as writePinFileParallel: null writes zeros, values beyond 3
              // set group_other.
              if (pepGroup == null) {
                sb.append("\t0\t0\t0\t0");
              } else if (pepGroup == 1) {
                sb.append("\t1\t0\t0\t0");
              } else if (pepGroup == 2) {
                sb.append("\t0\t1\t0\t0");
              } else if (pepGroup == 3) {
                sb.append("\t0\t0\t1\t0");
              } else {
                sb.append("\t0\t0\t0\t1");
              }
              // individual mods
              for (int n : matchModifiedIons(peptidePlain, modifications, params.nTermDiff,
                  params.cTermDiff, params.proteinNTermDiff, params.proteinCTermDiff,
                  params.aminoAcidDiffs)) {
                sb.append("\t").append(n);
              }
              // peptide, proteins
              sb.append("\t").append(hit.nTerm)
                  .append(".").append(peptidePlain)
                  .append(hit.charge)
                  .append(".").append(hit.cTerm);
              sb.append("\t");
              for (ProteinMatch match : results.proteinsByPeptide.get(hit.sequence)) {
                sb.append(match.header.split("\\s")[0]);
                sb.append(";");
              }
              outputs.add(sb.toString());
              if (++rank >= params.outputReportTopN) {
                break;
              }
            }
          }
          return outputs;
        }));
      }
      // Futures are joined in submission order, so rows follow scan order.
      final ArrayList<String> storage = new ArrayList<String>();
      for (Future<?> f : futures) {
        storage.addAll((ArrayList<String>) f.get());
      }
      final BufferedWriter pw = new BufferedWriter(new FileWriter(filename));
      // Three header layouts match the three abs_ppm branches: binned writes only mass_diff_score,
      // isotope correction writes abs_ppm, the isotope flags and mass_diff_score, plain mode
      // writes abs_ppm, the flags and the three fragment columns.
      if (params.binnedMode) {
        pw.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tmass_diff_score"
            + "\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num"
            + "\tlength_7\tlength_8\tlength_9_30\tlength_31"
            + "\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"
            + "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
        for (Iterator<Map.Entry<String, Float>> it = modifications.entrySet().iterator(); it.hasNext(); ) {
          Map.Entry<String, Float> pair = it.next();
          pw.write("\t" + pair.getKey());
        }
        pw.write("\tPeptide\tProteins\n");
      } else if (params.isotopeCorrection) {
        pw.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tabs_ppm\tisotope_error_negative\tisotope_error_0\tisotope_error_1\tisotope_error_2"
            + "\tisotope_error_3_more\tmass_diff_score\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num"
            + "\tlength_7\tlength_8\tlength_9_30\tlength_31\tntt\tnmc\tcharge_1\tcharge_2"
            + "\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"
            + "\tgroup_1\tgroup_2\tgroup_3\tgroup_other"
        );
        for (Iterator<Map.Entry<String, Float>> it = modifications.entrySet().iterator(); it.hasNext(); ) {
          Map.Entry<String, Float> pair = it.next();
          pw.write("\t" + pair.getKey());
        }
        pw.write("\tPeptide\tProteins\n");
      } else {
        pw.write("SpecId\tLabel\tScanNr\tExpMass\tretentiontime\trank\tabs_ppm"
            + "\tisotope_error_negative\tisotope_error_0\tisotope_error_1\tisotope_error_2\tisotope_error_3_more"
            + "\tlog10_evalue\thyperscore\tdelta_hyperscore\tmatched_ion_num"
            + "\tcomplementary_ions\tion_series\tweighted_average_abs_fragment_ppm"
            + "\tlength_7\tlength_8\tlength_9_30\tlength_31"
            + "\tntt\tnmc\tcharge_1\tcharge_2\tcharge_3\tcharge_4\tcharge_5\tcharge_6\tcharge_7_or_more"
            + "\tgroup_1\tgroup_2\tgroup_3\tgroup_other");
        for (Iterator<Map.Entry<String, Float>> it = modifications.entrySet().iterator(); it.hasNext(); ) {
          Map.Entry<String, Float> pair = it.next();
          pw.write("\t" + pair.getKey());
        }
        pw.write("\tPeptide\tProteins\n");
      }
      for (String output : storage) {
        pw.write(output + "\n");
      }
      pw.close();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Encodes an isotope error as five one-hot columns for negative, 0, 1, 2, and 3 or more; -1
   * gives 1 0 0 0 0 and 5 gives 0 0 0 0 1.
   */
  private static String isotopeErrorFlags(int isotopeError) {
    if (isotopeError < 0) {
      return "1\t0\t0\t0\t0";
    } else if (isotopeError == 0) {
      return "0\t1\t0\t0\t0";
    } else if (isotopeError == 1) {
      return "0\t0\t1\t0\t0";
    } else if (isotopeError == 2) {
      return "0\t0\t0\t1\t0";
    } else {
      return "0\t0\t0\t0\t1";
    }
  }

  /**
   * Smoothed counts with the left edge of bin 0 and the bin width, so bin i covers lowerBound + i
   * * binWidth up to the next edge.
   */
  static class MassHistogram {
    final double[] values;
    final double lowerBound;
    final double binWidth;

    MassHistogram(double[] v, double x0, double binwidth) {
      values = v;
      lowerBound = x0;
      binWidth = binwidth;
    }
  }

  /**
   * Counts each spectrum's top passing hit by mass error in 1 Da bins over the precursor window
   * widened by the base offsets, then smooths with a five-tap kernel. A window of -20 to 20 with
   * all offsets 0 gives xmin -21.5, xmax 21.5 and 44 bins, and a hit at mass error 0.2 lands in
   * bin 21.
   */
  private static MassHistogram buildMassHistogram(SearchParams params, SearchResults results) {
    final double binWidth = 1;
    final double[] kernel = new double[]{ 0.25, 0.5, 1.0, 0.5, 0.25 };
    final int radius = kernel.length / 2;
    // The lowest and highest base offsets widen the window on each side.
    float lowestMass = Float.MAX_VALUE, highestMass = -100f;
    for (float m : params.baseOffsets) {
      if (m < lowestMass) {
        lowestMass = m;
      }
      if (m > highestMass) {
        highestMass = m;
      }
    }
    final double xmin;
    final double xmax;
    // Units 0 use the window bounds as given and other units convert them with ppmToDa; each bound
    // then moves 1 further out plus half a bin, which puts bin centers on whole numbers.
    if (params.precursorMassUnits == 0) {
      xmin = Math.floor(
          (params.precursorMassLower + lowestMass - 1) / binWidth) * binWidth
          - 0.5 * binWidth;
      xmax = Math.ceil(
          (params.precursorMassUpper + highestMass + 1) / binWidth) * binWidth
          + 0.5 * binWidth;
    } else {
      xmin = Math.floor(
          (SearchParams.ppmToDa(params.precursorMassLower) + lowestMass - 1) / binWidth) * binWidth
          - 0.5 * binWidth;
      xmax = Math.ceil(
          (SearchParams.ppmToDa(params.precursorMassUpper) + highestMass + 1) / binWidth) * binWidth
          + 0.5 * binWidth;
    }
    final int bins = (int) Math.ceil((xmax - xmin) / binWidth) + 1;
    final int[] raw = new int[bins];
    // Each hit list is sorted in place, so results.hitsBySpectrum itself is reordered;
    // selectTopHits sorts the same lists again later.
    for (ArrayList<PeptideHit> spec : results.hitsBySpectrum) {
      if (spec == null || spec.isEmpty()) {
        continue;
      }
      Collections.sort(spec);
      // Same test as isRejected with a fixed 0.01 expect cutoff; a failing top hit is not counted.
      if (spec.get(0).expectMass > 0.01 || spec.get(0).hits < params.minMatchedFragments
          || spec.get(0).score <= 0) {
        continue;
      }
      // Out-of-range indices are counted in the first or last bin, so no passing hit is dropped.
      int ind = (int) ((spec.get(0).massError - xmin) / binWidth);
      if (ind < 0) {
        raw[0]++;
      } else if (ind > raw.length - 1) {
        raw[raw.length - 1]++;
      } else {
        raw[ind]++;
      }
    }
    final double[] smoothed = new double[raw.length];
    // Only bins with two neighbors on each side are smoothed and the first and last two entries
    // stay 0; a lone count in bin 21 spreads as 0.25, 0.5, 1.0, 0.5, 0.25 over bins 19 to 23.
    for (int i = radius; i < smoothed.length - radius; i++) {
      for (int j = 0; j < kernel.length; j++) {
        smoothed[i] += raw[i + j - radius] * kernel[j];
      }
    }
    return new MassHistogram(smoothed, xmin, binWidth);
  }

  /**
   * Counts each spectrum's top-ranked passing hit against the nearest base. For data types above 0
   * the allowed steps are fixed at 0, +1 and +2 isotope spacings, whatever validSteps holds. The
   * rejection rule repeats isRejected with a 0.01 expect cutoff instead of params.outputMaxExpect.
   */
  private static void countIsotopeErrors(SearchParams params, SearchResults results, float[] validSteps,
      float[] validBases, int[] counts, int dataType) {
    float[] valid = validSteps;
    if (dataType > 0) {
      valid = new float[]{0, SearchSetup.ISOTOPE_SPACING, 2 * SearchSetup.ISOTOPE_SPACING};
    }
    for (ArrayList<PeptideHit> spec : results.hitsBySpectrum) {
      if (spec == null || spec.isEmpty()) {
        continue;
      }
      // Sorting in place puts the best hit first; selectTopHits sorts the same lists again later.
      Collections.sort(spec);
      if (spec.get(0).expectMass > 0.01
          || spec.get(0).hits < params.minMatchedFragments
          || spec.get(0).score <= 0) {
        continue;
      }
      // nearestIsotopeIndex ends the process when the mass error is more than 0.5 from every base
      // plus step.
      int ind = nearestIsotopeIndex(validBases, valid, (float) spec.get(0).massError);
      counts[ind] += 1;
    }
  }

  /**
   * Returns the tally of the base nearest m; the two arrays share indices because the counts were
   * filled against the same sorted base array.
   */
  private static int lookupIsotopeCount(float[] isotopeBases, int[] isotopeCounts, float m) {
    return isotopeCounts[nearestIndex(isotopeBases, m)];
  }

  /**
   * Finds the base whose sum with some step lies closest to m and returns that base's index, with
   * ties keeping the earlier pair. With masses {0, 79.97}, steps {0, 1} and m = 80.96 the best
   * pair is 79.97 plus step 1, so the result is 1.
   */
  private static int nearestIsotopeIndex(float[] masses, float[] steps, float m) {
    float minDiff = Float.MAX_VALUE;
    int index = 0;
    for (int i = 0; i < masses.length; i++) {
      for (float step : steps) {
        float diff = Math.abs(m - masses[i] - step);
        if (diff < minDiff) {
          minDiff = diff;
          index = i;
        }
      }
    }
    // A best distance above 0.5 prints the inputs to standard error and terminates the JVM with
    // status 1 instead of throwing.
    if (minDiff > 0.5) {
      System.err.println("Could not find " + m + " in the list: " + Arrays.toString(masses)
          + " and " + Arrays.toString(steps));
      System.exit(1);
    }
    return index;
  }

  /**
   * Same search without steps: the index of the base closest to m, exiting the process when none
   * lies within 0.5.
   */
  private static int nearestIndex(float[] masses, float m) {
    float minDiff = Float.MAX_VALUE;
    int index = 0;
    for (int i = 0; i < masses.length; i++) {
      float diff = Math.abs(m - masses[i]);
      if (diff < minDiff) {
        minDiff = diff;
        index = i;
      }
    }
    if (minDiff > 0.5) {
      System.err.println("Could not find " + m + " in the list: " + Arrays.toString(masses));
      System.exit(1);
    }
    return index;
  }

  /**
   * One spectral-library precursor; writeSpectralLibrary keeps one per modified peptide and
   * charge, choosing the entry that orders first under compareQuality.
   */
  private static class LibraryEntry implements Comparable {
    final double precursorMz;
    final List<LibraryPeak> fragments;
    final String proteinIds;
    final String geneNames;
    final String peptideSequence;
    final int charge;
    final float retentionTime;
    final float ionMobility;
    final float score;
    final boolean isDecoy;

    LibraryEntry(double precursorMz,
        List<LibraryPeak> fragments,
        String proteinIds,
        String geneNames,
        String peptideSequence,
        int charge,
        float retentionTime,
        float ionMobility,
        float score,
        boolean isDecoy) {
      this.precursorMz = precursorMz;
      this.fragments = fragments;
      this.proteinIds = proteinIds;
      this.geneNames = geneNames;
      this.peptideSequence = peptideSequence;
      this.charge = charge;
      this.retentionTime = retentionTime;
      this.ionMobility = ionMobility;
      this.score = score;
      this.isDecoy = isDecoy;
    }

    /**
     * Sequence text followed by the charge digits, e.g. PEPTIDE with charge 2 gives PEPTIDE2.
     */
    String peptideKey() {
      return peptideSequence + charge;
    }

    /**
     * Orders higher score first, then earlier retention time, lower ion mobility, then key text,
     * so a negative result means this entry is preferred; entries scored 30 and 25 put the 30
     * first.
     */
    public int compareQuality(LibraryEntry that) {
      return ComparisonChain.start()
          .compare(this.score, that.score, Comparator.reverseOrder())
          .compare(this.retentionTime, that.retentionTime)
          .compare(this.ionMobility, that.ionMobility)
          .compare(this.peptideKey(), that.peptideKey())
          .result();
    }

    /**
     * Agrees with compareQuality: two entries are equal exactly when score, retention time, ion
     * mobility and key all tie.
     */
    @Override
    public boolean equals(Object that) {
      if (that instanceof LibraryEntry)
        return this.compareQuality((LibraryEntry) that) == 0;
      return false;
    }

    /**
     * Hashes the same four fields equals compares, so equal entries share a hash.
     */
    @Override
    public int hashCode() {
      return Objects.hash(score, retentionTime, ionMobility, peptideKey());
    }

    /**
     * Raw Comparable: an argument that is not a LibraryEntry throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
      return this.compareQuality((LibraryEntry) o);
    }
  }

  /**
   * Fragment record for the library; its only constructor sets mz, intensity and rank to 0 and the
   * annotation to the empty string.
   */
  private static class LibraryPeak {
    final double mz;
    final String annotation;
    final double intensity;
    final int rank;

    LibraryPeak() {
      mz = 0;
      annotation = "";
      intensity = 0;
      rank = 0;
    }
  }

  /**
   * Writes a tab-separated library with one row per fragment of each kept entry. Every non-null
   * hit list contributes its selected hits; entries are keyed by labeled modified peptide plus
   * charge, and a later hit replaces the stored one only when it orders first under
   * compareQuality. Protein ids and gene names come from results.proteinsByPeptide, which
   * buildSearchResults fills when outputFormat contains lib.
   */
  static void writeSpectralLibrary(String filename, ArrayTrimmer data, SearchResults results,
      SearchParams params) {
    try {
      // One formatter instance serves every peptide of this file.
      final ModValueFormatter modFormatter = new ModValueFormatter();
      final Map<String, LibraryEntry> spectraMap = new HashMap<>();
      for (int i = 0; i < results.hitsBySpectrum.length; i++) {
        ArrayList<PeptideHit> list = results.hitsBySpectrum[i];
        if (list == null || list.size() == 0) {
          continue;
        }
        ArrayList<Integer> v = selectTopHits(list, params.outputReportTopN, params.outputMaxExpect, params.minMatchedFragments);
        for (int j = 0, rank = 0; j < v.size(); j++) {
          final PeptideHit hit = list.get(v.get(j));
          final byte precursorCharge = hit.charge;
          // Precursor m/z is the calculated neutral mass divided by the charge plus the added
          // constant; 1000 at charge 2 gives 500 plus that constant.
          final float precursorMz = (hit.baseScore + params.nTermMass + params.cTermMass)
              / precursorCharge + 1.0072764f;
          final float score = hit.score;
          final String peptideModified = formatModifiedPeptideLabeled(hit.sequence.toCharArray(),
              hit.fragmentMasses, hit.nTermMod, hit.cTermMod, modFormatter);
          // allDecoy stays true when every header starts with the decoy prefix, and also when the
          // peptide has no proteins at all.
          boolean allDecoy = true;
          for (ProteinMatch match : results.proteinsByPeptide.get(hit.sequence)) {
            if (!match.header.startsWith(params.decoyPrefix)) {
              allDecoy = false;
              break;
            }
          }
          final List<String> proteinIds = new ArrayList<>(1);
          final List<String> geneNames = new ArrayList<>(1);
          // Protein ids and gene names are collected in the same order, so the i-th gene belongs
          // to the i-th protein; a header without GN= adds an empty name.
          for (ProteinMatch match : results.proteinsByPeptide.get(hit.sequence)) {
            proteinIds.add(match.header.split("\\s")[0]);
            geneNames.add(extractGeneName(match.header));
          }
          // Each entry carries a single LibraryPeak from the no-argument constructor, so its row
          // has product m/z 0, an empty annotation and intensity 0.
          final List<LibraryPeak> fragments = new ArrayList<>(1);
          fragments.add(new LibraryPeak());
          final LibraryEntry entry = new LibraryEntry(
              precursorMz, fragments, String.join(";", proteinIds), String.join(";", geneNames),
              peptideModified, precursorCharge, data.fragResults[i].precursorMass, data.fragResults[i].mzMax, score,
              allDecoy);
          // The key has the same form as peptideKey: labeled peptide text followed by the charge
          // digits.
          final LibraryEntry prevEntry = spectraMap.get(peptideModified + (int) precursorCharge);
          // A result below 0 means the new entry has the higher score or wins a tie-break, so it
          // replaces the stored one.
          if (prevEntry == null || entry.compareQuality(prevEntry) < 0) {
            spectraMap.put(peptideModified + (int) precursorCharge, entry);
          }
          if (++rank >= params.outputReportTopN) {
            break;
          }
        }
      }
      final BufferedWriter pw = new BufferedWriter(new FileWriter(filename));
      pw.write("PrecursorMz\tProductMz\tAnnotation\tProteinId\tGeneName"
          + "\tPeptideSequence\tModifiedPeptideSequence\tPrecursorCharge"
          + "\tLibraryIntensity\tNormalizedRetentionTime\tPrecursorIonMobility"
          + "\tFragmentType\tFragmentCharge\tFragmentSeriesNumber\tFragmentLossType"
          + "\tScore\tDecoy\n");
      // Rows follow HashMap iteration order, not scan or score order.
      for (LibraryEntry value : spectraMap.values()) {
        for (LibraryPeak frag : value.fragments) {
          String fragType = "";
          String fragCharge = "0";
          String fragNum = "0";
          // An annotation of the form type^charge/number fills the fragment type, charge and
          // number; anything else, the empty annotation included, gets type y, charge 0 and number
          // 3.
          Matcher matcher = MOD_MASS_PATTERN.matcher(frag.annotation);
          if (matcher.matches()) {
            fragType = matcher.group(1);
            fragCharge = matcher.group(2);
            fragNum = matcher.group(3);
          } else {
            fragType = "y";
            fragNum = "3";
          }
          // PeptideSequence keeps only the capital letters of the labeled peptide, e.g.
          // PEPTM(15.9949)IDE becomes PEPTMIDE; ion mobility at or below 0 prints as 0, and Decoy
          // prints true or false.
          final String line = value.precursorMz
              + "\t" + frag.mz
              + "\t" + frag.annotation
              + "\t" + value.proteinIds
              + "\t" + value.geneNames
              + "\t" + stripNonLetters(value.peptideSequence)
              + "\t" + value.peptideSequence
              + "\t" + value.charge
              + "\t" + frag.intensity
              + "\t" + value.retentionTime
              + "\t" + (value.ionMobility > 0 ? value.ionMobility : 0)
              + "\t" + fragType
              + "\t" + fragCharge
              + "\t" + fragNum
              + "\t" // fragment loss type
              + "\t" + value.score
              + "\t" + value.isDecoy
              + "\n";
          pw.write(line);
        }
      }
      pw.close();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Writes one line per score model followed by its histogram counts.
   */
  static void writeScanSummary(ScoreModel[] models, File file) {
    // The writer buffers 1 << 24 characters; try-with-resources flushes and closes it on exit.
    try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file), 1 << 24))) {
      for (ScoreModel m : models) {
        // Each line reads numIons, slope and intercept followed by every histogram count,
        // space-separated, e.g. 1234 0.512000 -3.100000 5 2 0.
        pw.printf("%d %f %f", m.numIons, m.slope, m.intercept);
        for (int i = 0; i < m.histogram.length; i++) {
          pw.printf(" %d", m.histogram[i]);
        }
        pw.print('\n');
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Chooses a residue for a hit's unexplained mass shift and the shift to place there, returned as
   * {Float mass, Integer index} or {null, null}; both elements are set together or not at all. A
   * localization record decides first; failing that, if the delta mass counts as a shift in the
   * active mode, the first residue with zero fragment intensity takes the isotope-corrected delta.
   * Shifts of 0.1 or less in magnitude are dropped.
   */
  private static Object[] findOpenModSite(SearchParams params, ScoreModel.PsmRecord spectrum,
      ArrayList<PeptideHit> list, int ind, FragmentIndex search, int pepIdx) {
    Float shiftMass = null;
    Integer shiftIdx = null;
    final PeptideHit hit = list.get(ind);
    if (spectrum != null) {
      final float[] positionScores = spectrum.fragmentScores;
      float maxFragInten = 0;
      // Among positions before the last score, the highest positive score at a residue with zero
      // fragmentIntensities wins, strict > keeping the earlier position on ties, and the mass is
      // the record's deltaScore.
      for (int j = 0; j < positionScores.length - 1; j++) {
        if (positionScores[j] > maxFragInten
            && (hit.fragmentIntensities[j] == 0)) {
          shiftIdx = j;
          shiftMass = spectrum.deltaScore;
          maxFragInten = positionScores[j];
        }
      }
      // The fallback runs only when nothing was localized and the delta mass counts as a shift:
      // under isotope correction its magnitude exceeds deltaMassThreshold + 0.1, in binned mode it
      // lies outside the mass tolerance.
      if (shiftIdx == null && (
          (params.isotopeCorrection &&
              Math.abs(hit.mass
                  - (hit.baseScore + params.nTermMass + params.cTermMass)) > params.deltaMassThreshold + 0.1)
              || (params.binnedMode && !params.isWithinMassTolerance(
              hit.mass - (hit.baseScore + params.nTermMass + params.cTermMass)))
          )) {
        // With site flags stored, only flagged residues are candidates; otherwise any residue with
        // zero fragment intensity is.
        if (params.storeSiteFlags) {
          final boolean[] flags = search.fragmentTable.siteFlags[pepIdx];
          for (int j = 0; j < flags.length; j++) {
            if (flags[j] && (hit.fragmentIntensities[j] == 0)) {
              shiftIdx = j;
              // isotopeCorrectedMass maps the delta to its nearest base offset under isotope
              // correction and returns it unchanged otherwise.
              shiftMass = isotopeCorrectedMass(params.baseOffsets, params.isotopeSteps,
                  hit.mass - (hit.baseScore + params.nTermMass + params.cTermMass),
                  params.isotopeCorrection, params.dataType);
              break;
            }
          }
        } else {
          for (int j = 0; j < hit.fragmentIntensities.length; j++) {
            if ((hit.fragmentIntensities[j] == 0)) {
              shiftIdx = j;
              shiftMass = isotopeCorrectedMass(params.baseOffsets, params.isotopeSteps,
                  hit.mass - (hit.baseScore + params.nTermMass + params.cTermMass),
                  params.isotopeCorrection, params.dataType);
              break;
            }
          }
        }
      }
    } else {
      // Without a localization record the same fallback runs directly.
      if ((params.isotopeCorrection &&
          Math.abs(hit.mass - (hit.baseScore + params.nTermMass + params.cTermMass)) > params.deltaMassThreshold
              + 0.1)
          || (params.binnedMode && !params.isWithinMassTolerance(
          hit.mass - (hit.baseScore + params.nTermMass + params.cTermMass)))) {
        if (params.storeSiteFlags) {
          final boolean[] flags = search.fragmentTable.siteFlags[pepIdx];
          for (int j = 0; j < flags.length; j++) {
            if (flags[j] && (hit.fragmentIntensities[j] == 0)) {
              shiftIdx = j;
              shiftMass = isotopeCorrectedMass(params.baseOffsets, params.isotopeSteps,
                  hit.mass - (hit.baseScore + params.nTermMass + params.cTermMass),
                  params.isotopeCorrection, params.dataType);
              break;
            }
          }
        } else {
          for (int j = 0; j < hit.fragmentIntensities.length; j++) {
            if ((hit.fragmentIntensities[j] == 0)) {
              shiftIdx = j;
              shiftMass = isotopeCorrectedMass(params.baseOffsets, params.isotopeSteps,
                  hit.mass - (hit.baseScore + params.nTermMass + params.cTermMass),
                  params.isotopeCorrection, params.dataType);
              break;
            }
          }
        }
      }
    }
    // A chosen shift of 79.97 is returned with its index; one of 0.05 gives {null, null}.
    if (shiftMass != null && Math.abs(shiftMass) > 0.1) {
      return new Object[]{shiftMass, shiftIdx};
    }
    return new Object[]{null, null};
  }

  /**
   * Returns a new TreeMap of the keys that still name a residue, terminus or wildcard once bracket
   * pairs are removed, keyed by the stripped text. M stays M, n^ stays n^, ]^K becomes K, and [^
   * becomes empty and is dropped. Stripped keys that collide keep the value of the one put last in
   * key order.
   */
  private static TreeMap<String, Float> filterResidueMods(TreeMap<String, Float> map) {
    TreeMap<String, Float> newmap = new TreeMap<String, Float>();
    for (Map.Entry<String, Float> entry : map.entrySet()) {
      String key = entry.getKey();
      key = BRACKET_PATTERN.matcher(key).replaceAll("");
      if (RESIDUE_PATTERN.matcher(key).find()) {
        newmap.put(key, entry.getValue());
      }
    }
    return newmap;
  }

  /**
   * Returns one 0/1 flag per key of modifications, set when some modification parsed from
   * peptidePlain matches that key's site and, after the relevant fixed shifts are added, its mass
   * within 0.01. Keys and values come from the same TreeMap, so index i pairs them. Key M with
   * value 15.9949, no fixed M shift and M[15.9949] in the peptide sets that key's flag.
   */
  private static int[] matchModifiedIons(String peptidePlain,
      TreeMap<String, Float> modifications,
      float nTermFixedMass,
      float cTermFixedMass,
      float nTermProteinFixedMass,
      float cTermProteinFixedMass,
      float[] aminoAcidMods) {
    String[] keys = modifications.keySet()
        .toArray(new String[0]);
    Float[] values = modifications.values()
        .toArray(new Float[0]);
    int[] result = new int[modifications.size()];
    Matcher matcher = MOD_PATTERN.matcher(peptidePlain);
    while (matcher.find()) {
      final char site = matcher.group(1).charAt(0);
      final float mass = Float.parseFloat(matcher.group(2));
      // Peptide N-terminal modifications add the fixed N-terminal shift, and keys containing [^
      // also add the protein N-terminal shift.
      if (site == 'n') {
        for (int i = 0; i < values.length; i++) {
          if (keys[i].contains("n^")
              && Math.abs(values[i] + nTermFixedMass - mass) < 0.01) {
            result[i] = 1;
          }
          if (keys[i].contains("[^")
              && Math.abs(values[i] + nTermFixedMass + nTermProteinFixedMass - mass) < 0.01) {
            result[i] = 1;
          }
        }
      } else if (site == 'c') {
        // The C terminus mirrors the N-terminal case with c^, ]^ and the C-terminal fixed shifts.
        for (int i = 0; i < values.length; i++) {
          if (keys[i].contains("c^")
              && Math.abs(values[i] + cTermFixedMass - mass) < 0.01) {
            result[i] = 1;
          }
          if (keys[i].contains("]^")
              && Math.abs(values[i] + cTermFixedMass + cTermProteinFixedMass - mass) < 0.01) {
            result[i] = 1;
          }
        }
      } else {
        // A residue tests every key containing its letter, so a key such as STY is tested for S, T
        // and Y; the fixed shift is looked up by the residue character.
        for (int i = 0; i < values.length; i++) {
          if (keys[i].contains(String.valueOf(site))
              && Math.abs(values[i] + aminoAcidMods[site] - mass) < 0.01) {
            result[i] = 1;
          }
        }
      }
    }
    return result;
  }

  /**
   * One occurrence of a peptide in the database: the protein header, the span in the concatenated
   * sequence, counts of enzymatic termini and internal cleavages, and flanking residues. Ordering
   * and equality use the header alone, so inside a TreeMultimap value set two spans in the same
   * protein keep only the first stored.
   */
  static class ProteinMatch implements Comparable {
    final String header;
    final int start;
    final int end;
    final int numTolTerm;
    final int numMissedCleavages;
    final char prevAa;
    final char nextAa;

    public ProteinMatch(String header,
        int start,
        int end,
        int numTolTerm,
        int numMissedCleavages,
        char prevAa,
        char nextAa) {
      this.header = header;
      this.start = start;
      this.end = end;
      this.numTolTerm = numTolTerm;
      this.numMissedCleavages = numMissedCleavages;
      this.prevAa = prevAa;
      this.nextAa = nextAa;
    }

    public int compareHeader(ProteinMatch that) {
      return this.header.compareTo(that.header);
    }

    /**
     * Header text alone decides equality, agreeing with compareTo.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ProteinMatch) {
        ProteinMatch that = (ProteinMatch) obj;
        return this.header.contentEquals(that.header);
      } else {
        return false;
      }
    }

    @Override
    public int compareTo(Object o) {
      return compareHeader((ProteinMatch) o);
    }
  }

  /**
   * Bundle every writer reads: per-spectrum hit lists indexed like the score models, and the
   * peptide-to-protein map, which can be null.
   */
  static class SearchResults {

    final ArrayList<PeptideHit>[] hitsBySpectrum;
    final TreeMultimap<String, ProteinMatch> proteinsByPeptide;

    SearchResults(ArrayList<PeptideHit>[] hits,
        TreeMultimap<String, ProteinMatch> proteins) {
      this.hitsBySpectrum = hits;
      this.proteinsByPeptide = proteins;
    }
  }

  /**
   * Collects the accepted hits of each score model and, if alternative proteins are reported,
   * maps each peptide to all protein matches that contain it.
   */
  static SearchResults buildSearchResults(ExecutorService threadpool, ScoreModel[] models,
      SearchParams params, FragmentIndex search) {
    try {
      // The array has one slot per score model, indexed the same as data.fragResults. Slots of
      // skipped models stay null, and every reader checks for null before use.
      final ArrayList<PeptideHit>[] hitsBySpectrum = (ArrayList<PeptideHit>[]) new ArrayList[models.length];
      final List<Future<?>> futures = new ArrayList<Future<?>>(models.length);
      for (int i0 = 0; i0 < models.length; i0++) {
        final int ind = i0;
        // Models with an empty main queue are skipped, as are those whose best packed value has
        // upper 32 bits that integer-divide by 128 to 0: upper bits 100 give 0 and are skipped,
        // 256 give 2 and continue.
        if (models[ind].mainQueue.size == 0
            || (int) ((models[ind].mainQueue.max()) >> 32) / 128 < 1.0F) {
          continue;
        }
        futures.add(threadpool.submit(() -> {
          // The expect model is fitted before any hit is built, since expectScore below relies on
          // it.
          models[ind].fitExpectModel();

          final HashSet<Long> existingPeptides = new HashSet<Long>();
          final ArrayList<PeptideHit> list = new ArrayList<PeptideHit>();
          // Secondary-queue hits come first and their packed values are remembered, so the same
          // packed value popped from the main queue is not added twice; both loops pop until the
          // queue size is 0.
          if (models[ind].secondaryQueue != null) {
            while (models[ind].secondaryQueue.size > 0) {
              final long packed = models[ind].secondaryQueue.pop();
              list.add(new PeptideHit(models[ind].numIons, models[ind].precursorMass,
                  models[ind].charge, packed, models[ind].massTolerance, models[ind].rtScore,
                  true, params, search, models[ind].entryMap,
                  models[ind].scanCount, models[ind].mzMax));
              existingPeptides.add(packed);
            }
          }
          while (models[ind].mainQueue.size > 0) {
            final long packed = models[ind].mainQueue.pop();
            if (existingPeptides.contains(packed)) {
              continue;
            }
            list.add(new PeptideHit(models[ind].numIons, models[ind].precursorMass,
                models[ind].charge, packed, models[ind].massTolerance, models[ind].rtScore,
                false, params, search, models[ind].entryMap, models[ind].scanCount,
                models[ind].mzMax));
          }
          // load must run before expectScore because score, packedInfo and passed are read from
          // the decoded hit.
          for (PeptideHit hit : list) {
            hit.load();
            hit.expectMass = models[ind].expectScore(hit.score,
                PackUtil.unpackFlags(hit.packedInfo) > 0, hit.passed);
          }
          // collapse hits with same sequence & mod mass from different peptides
          if (params.outputReportTopN > 1 && list.size() > 1) {
            // After sorting, a hit is dropped when an earlier hit has the same matched count,
            // charge and sequence, base score within 1e-4, score within 1e-6, and every fragment
            // mass within 1e-4. This only runs when more than one hit is reported.
            final ArrayList<PeptideHit> buffer = new ArrayList<PeptideHit>(list.size() - 1);
            Collections.sort(list);
            hits:
            for (int index0 = 1; index0 < list.size(); index0++) {
              PeptideHit hit = list.get(index0);
              for (int index1 = 0; index1 < index0; index1++) {
                PeptideHit hit2 = list.get(index1);
                boolean equals = false;
                if (hit.hits == hit2.hits
                    && hit.charge == hit2.charge
                    && Math.abs(hit.baseScore - hit2.baseScore) < 1e-4
                    && Math.abs(hit.score - hit2.score) < 1e-6
                    && hit.sequence.contentEquals(hit2.sequence)) {
                  equals = true;
                  for (int index2 = 0; index2 < hit.fragmentMasses.length; index2++) {
                    if (Math.abs(hit.fragmentMasses[index2] - hit2.fragmentMasses[index2]) > 1e-4f) {
                      equals = false;
                      break;
                    }
                  }
                }
                if (equals) {
                  buffer.add(hit);
                  // One earlier match is enough; continue hits moves on to the next candidate.
                  continue hits;
                }
              }
            }
            list.removeAll(buffer);
          }
          // apply minimum score filter
          final ArrayList<PeptideHit> copy = new ArrayList<PeptideHit>();
          // Rejected hits are dropped here, so each stored list holds only hits that pass
          // isRejected at the configured cutoffs, in sorted order.
          for (PeptideHit hit : list) {
            if (!isRejected(hit, params.outputMaxExpect, params.minMatchedFragments)) {
              copy.add(hit);
            }
          }
          Collections.sort(copy);
          hitsBySpectrum[ind] = copy;
        }));
      }
      // Waiting for every task fills all slots before the protein map reads them.
      for (Future<?> f : futures) {
        f.get();
      }
      TreeMultimap<String, ProteinMatch> proteinsByPeptide = null;
      // The PIN and library writers read the proteins of every peptide from this map too.
      if (params.reportAlternativeProteins || params.outputFormat.contains("pin")
          || params.outputFormat.contains("lib")) {
        final Multimap<String, String> proteinReverseMap = TreeMultimap.create();
        Arrays.stream(hitsBySpectrum)
            .filter(Objects::nonNull)
            .flatMap(ArrayList::stream)
            .forEach(thisPsm -> proteinReverseMap
                .put(thisPsm.sequence.replace('I', 'L'), thisPsm.sequence));
        // The whole database is searched as one I-to-L string, so trie positions are positions in
        // the concatenated sequence.
        final String searchString = search.fragmentTable.sequences.sequence.replace('I', 'L');
        final String[] allSequences = proteinReverseMap.keySet().toArray(new String[0]);
        // Up to two tries per thread, each built from one block of keywords and each scanning the
        // full string; with no peptides numMaps is 0 and the merged map ends up empty.
        final int numMaps = Math.min(params.numThreads * 2, allSequences.length);
        final List<Future<TreeMultimap>> localFut = new ArrayList<Future<TreeMultimap>>(numMaps);
        for (int index = 0; index < numMaps; index++) {
          final int idx = index;
          localFut.add(threadpool.submit(() -> {
            final int low = (int) ((long) idx * allSequences.length / numMaps);
            final int high = (int) ((long) (idx + 1) * allSequences.length / numMaps);
            final Trie.TrieBuilder trieBuilder = Trie.builder();
            for (int i = low; i < high; i++) {
              trieBuilder.addKeyword(allSequences[i]);
            }
            final Trie trie = trieBuilder.build();
            final TreeMultimap<String, ProteinMatch> matches =
                TreeMultimap.create();
            trie.parseText(searchString, (Emit em) -> {
              final int pepStart = em.getStart();
              // Emit ends are inclusive, so + 1 makes pepEnd exclusive.
              final int pepEnd = em.getEnd() + 1;
              // Spans that the fragment table does not accept as a cleavage span are skipped.
              if (!search.fragmentTable.isCleavageSite(pepStart, pepEnd)) {
                return true; // skip invalid spans
              }
              // Each accepted span builds one ProteinMatch from the fragment table; a previous
              // residue of m is reported as M.
              final ProteinMatch prot = new ProteinMatch(
                  search.fragmentTable.sequences.getProtein(pepStart),
                  pepStart, pepEnd,
                  search.fragmentTable.countTerminalCleavages(pepStart, pepEnd),
                  search.fragmentTable.countInternalCleavages(pepStart, pepEnd),
                  search.fragmentTable.getPrevResidue(pepStart) == 'm'
                      ? 'M' : search.fragmentTable.getPrevResidue(pepStart),
                  search.fragmentTable.getResidue(pepEnd));
              // Every original sequence sharing the matched key receives this match.
              for (String s : proteinReverseMap.get(em.getKeyword())) {
                matches.put(s, prot);
              }
              return true;
            });
            return matches;
          }));
        }
        // Without alternative proteins, PIN or library output the map stays null.
        proteinsByPeptide = TreeMultimap.create();
        // Per-trie maps are merged in order; TreeMultimap drops values that compare equal, so one
        // match per header survives for each peptide.
        for (Future<TreeMultimap> curFut : localFut) {
          proteinsByPeptide.putAll(curFut.get());
        }
      }
      return new SearchResults(hitsBySpectrum, proteinsByPeptide);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Writes each model's histogram as one tab-separated ASCII line, in model order; an IOException
   * is wrapped in UncheckedIOException.
   */
  static void writePeakIndices(ScoreModel[] models, Path location) {
    try (BufferedWriter writer = Files
        .newBufferedWriter(location, StandardCharsets.US_ASCII)) {
      for (ScoreModel m : models) {
        writer
            .write(Arrays.stream(m.histogram).mapToObj(String::valueOf).collect(Collectors.joining
                ("\t")) + "\n");
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Writes the pepXML prologue through result: the XML declaration, the opening
   * msms_pipeline_analysis and msms_run_summary tags, the enzyme description and the whole
   * search_summary. The two outer elements stay open; callers add spectrum_query elements and then
   * close msms_run_summary and msms_pipeline_analysis.
   */
  private static void writePepXmlDocument(ResultWriter result, String mzML, String fileext,
      String outputFilename, SearchParams params) {
    final String outfilename = MSFragger.splitFileName(mzML, true)[0];
    PrintWriter pw = result.writer;
    pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    pw.print("<?xml-stylesheet type=\"text/xsl\" href=\"pepXML_std.xsl\"?>\n");
    result.openTag("msms_pipeline_analysis");
    // The date is the local time at writing, formatted as yyyy-MM-ddTHH:mm:ss.
    result.addAttribute("date",
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(LocalDateTime.now()));
    result.addAttribute("summary_xml", outputFilename);
    result.addAttribute("xmlns", "http://regis-web.systemsbiology.net/pepXML");
    result.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    result.addAttribute("xsi:schemaLocation",
        "http://sashimi.sourceforge.net/schema_revision/pepXML/pepXML_v122.xsd");
    result.writeTag();
    result.openTag("msms_run_summary");
    result.addAttribute("base_name", outfilename);
    result.addAttribute("raw_data_type", fileext);
    result.addAttribute("raw_data", fileext);
    String[] parts = MSFragger.splitFileName(mzML, true);
    // The comment attribute is added only when the extension part of the path is exactly
    // mzBIN_calibrated, case included.
    if (parts[1].contentEquals("mzBIN_calibrated")) {
      result.addAttribute("comment", "This pepXML was from calibrated spectra.");
    }
    result.writeTag();
    result.openTag("sample_enzyme");
    result.addAttribute("name", params.enzymeName);
    result.writeTag();
    result.selfClosingTag("specificity");
    // The first enzyme rule always yields a specificity element; a second rule, when present,
    // yields another.
    SearchParams.EnzymeRule rule = params.enzymes.get(0);
    result.addAttribute("cut", rule.cut);
    result.addAttribute("no_cut", rule.noCut);
    result.addAttribute("sense", rule.sense ? "C" : "N");
    result.writeTag();
    if (params.enzymes.size() > 1) {
      rule = params.enzymes.get(1);
      result.selfClosingTag("specificity");
      result.addAttribute("cut", rule.cut);
      result.addAttribute("no_cut", rule.noCut);
      result.addAttribute("sense", rule.sense ? "C" : "N");
      result.writeTag();
    }
    result.closeTag("sample_enzyme");
    result.writeTag();
    result.openTag("search_summary");
    result.addAttribute("base_name", outfilename);
    result.addAttribute("search_engine", "X! Tandem");
    result.addAttribute("search_engine_version", "MSFragger-4.1");
    result.addAttribute("precursor_mass_type", "monoisotopic");
    result.addAttribute("fragment_mass_type", "monoisotopic");
    result.addAttribute("search_id", "1");
    result.writeTag();
    result.selfClosingTag("search_database");
    result.addAttribute("local_path", params.databaseName);
    result.addAttribute("type", "AA");
    result.writeTag();
    result.selfClosingTag("enzymatic_search_constraint");
    result.addAttribute("enzyme", "default");
    result.addAttribute("max_num_internal_cleavages", "" + params.enzymes.get(0).missedCleavages);
    result.addAttribute("min_number_termini", "" + params.numEnzymeTermini);
    result.writeTag();
    if (params.enzymes.size() > 1) {
      result.selfClosingTag("enzymatic_search_constraint");
      result.addAttribute("enzyme", "default2");
      result.addAttribute("max_num_internal_cleavages", "" + params.enzymes.get(1).missedCleavages);
      result.addAttribute("min_number_termini", "" + params.numEnzymeTermini);
      result.writeTag();
    }
    // Modifications and parameters go inside search_summary, before it is closed.
    writeModifications(result, params);
    writeParameters(result, params);
    result.closeTag("search_summary");
    result.writeTag();
  }

  /**
   * Replaces & first, so entities produced by the later replacements are not escaped again, and
   * turns line breaks into spaces; a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. writeTag prints
   * values as given, so only values passed through here are escaped.
   */
  private static String escapeXml(String input) {
    return input.replace("&", "&amp;")
        .replace(">", "&gt;")
        .replace("<", "&lt;")
        .replace("\"", "&quot;")
        .replace("'", "&apos;")
        .replace("\n", " ")
        .replace("\r", " ");
  }

  /**
   * Normalizes a description for pepXML: newlines and | become spaces, text from the first
   * character with code 1 on is cut, a leading > goes, and the value after each of \ModResPsi=,
   * \ModRes=, \VariantSimple= and \VariantComplex= up to the next backslash or the end is replaced
   * by a short tag. abc \ModRes=(1,K)\x becomes abc \ModRes=[Mods] \x.
   */
  private static String cleanProteinDescription(String description) {
    String desc = description.replace("\n", " ").replace("|", " ");
    int index = desc.indexOf((char) 1);
    if (index >= 0) {
      desc = desc.substring(0, index);
    }
    if (desc.startsWith(">")) {
      desc = desc.substring(1);
    }
    index = desc.indexOf("\\ModResPsi=");
    if (index >= 0) {
      // 11 is the length of \ModResPsi=, so the replacement starts right after the marker; the
      // offsets 8, 15 and 16 below are likewise the lengths of their markers.
      index += 11;
      int index2 = desc.indexOf("\\", index);
      desc = new StringBuilder(desc)
          .replace(index, index2 < 0 ? desc.length() : index2, "[PSI Mods] ")
          .toString();
    }
    index = desc.indexOf("\\ModRes=");
    if (index >= 0) {
      index += 8;
      int index2 = desc.indexOf("\\", index);
      desc = new StringBuilder(desc)
          .replace(index, index2 < 0 ? desc.length() : index2, "[Mods] ")
          .toString();
    }
    index = desc.indexOf("\\VariantSimple=");
    if (index >= 0) {
      index += 15;
      int index2 = desc.indexOf("\\", index);
      desc = new StringBuilder(desc)
          .replace(index, index2 < 0 ? desc.length() : index2, "[PEFF Variants] ")
          .toString();
    }
    index = desc.indexOf("\\VariantComplex=");
    if (index >= 0) {
      index += 16;
      int index2 = desc.indexOf("\\", index);
      desc = new StringBuilder(desc)
          .replace(index, index2 < 0 ? desc.length() : index2, "[PEFF Variants] ")
          .toString();
    }

    return desc;
  }

  /**
   * Splits a header at whitespace into the first token and the rest joined by spaces; a header
   * without whitespace returns itself and an empty description. P1 Some protein name gives P1 and
   * Some protein name.
   */
  private static String[] splitProteinAndDescription(String protein) {
    String[] split = WHITESPACE_PATTERN.split(protein.trim());
    if (split.length < 2) {
      return new String[]{ protein.trim(), "" };
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i < split.length; i++) {
      sb.append(split[i].trim()).append(" ");
    }
    return new String[]{ split[0].trim(), sb.toString().trim() };
  }

  /**
   * Writes one pepXML file with a spectrum_query per scan that has hits and a search_hit per
   * reported hit, ranked from 1. The precursor mass, charge and massdiff come from the scan's best
   * hit, while calc_neutral_pep_mass, modifications and scores come from each hit. One
   * ResultWriter holds the pending tag, so each tag must be finished with writeTag before the next
   * one starts.
   */
  static void writePepXmlFile(ArrayTrimmer data, File file,
      SearchResults results, SearchParams params,
      FragmentIndex search) {
    try {
      // A 1 << 24 character buffer sits under the PrintWriter; pw.close at the end flushes it.
      PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file), 1 << 24));
      ResultWriter result = new ResultWriter(pw);
      writePepXmlDocument(result, data.fileEntry.file.getAbsolutePath(), data.fileEntry.name,
          file.getAbsolutePath(), params);

      final ScoreModel[] models = data.fragResults;
      for (int i0 = 0; i0 < data.scanCount; i0++) {
        ArrayList<PeptideHit> list = results.hitsBySpectrum[i0];
        if (list == null || list.size() == 0) {
          continue;
        }
        // Sorting first makes list.get(0) the best hit for the spectrum_query attributes.
        Collections.sort(list);
        result.openTag("spectrum_query");
        // spectrum, retention_time_sec (precursorMass times 60), start_scan and end_scan (numIons)
        // come from the scan's model.
        result.addAttribute("spectrum", models[i0].sequence);
        result.addAttribute("retention_time_sec", "" + models[i0].precursorMass * 60f);
        result.addAttribute("start_scan", "" + models[i0].numIons);
        result.addAttribute("end_scan", "" + models[i0].numIons);
        if (MSFragger.unusedFlag) {
          result.addAttribute("precursor_intensity", String.valueOf(models[i0].mzMin));
        }
        // ion_mobility is omitted at 0 or below, compensation_voltage at 0, and
        // uncalibrated_precursor_neutral_mass when the best hit has no positive altMass.
        if (models[i0].mzMax > 0) {
          result.addAttribute("ion_mobility", String.valueOf(models[i0].mzMax));
        }
        if (list.get(0).altMass > 0) {
          result.addAttribute("uncalibrated_precursor_neutral_mass",
              String.valueOf(list.get(0).altMass));
        }
        result.addAttribute("spectrumNativeID", models[i0].sourceName);
        if (models[i0].charge != 0) {
          result.addAttribute("compensation_voltage", "" + models[i0].charge);
        }
        result.addAttribute("precursor_neutral_mass", "" + list.get(0).mass);
        result.addAttribute("assumed_charge", "" + list.get(0).charge);
        result.addAttribute("index", "" + (i0 + 1));
        result.writeTag();
        result.openTag("search_result");
        result.writeTag();
        ArrayList<Integer> v = selectTopHits(list, params.outputReportTopN, params.outputMaxExpect, params.minMatchedFragments);
        // rank counts written hits and becomes hit_rank, giving 1, 2, 3 in sorted order.
        for (int j = 0, rank = 0; j < v.size(); j++) {
          final int k = v.get(j);
          final PeptideHit hit = list.get(k);

          final int pepIndex = hit.tableIndex;
          final int matched = hit.hits;
          final float score = hit.score;
          result.openTag("search_hit");
          result.addAttribute("hit_rank", "" + (rank + 1));
          result.addAttribute("peptide", hit.sequence); // bare peptide
          result.addAttribute("peptide_prev_aa", "" + hit.nTerm);
          result.addAttribute("peptide_next_aa", "" + hit.cTerm);
          String[] parts = splitProteinAndDescription(
              search.fragmentTable.sequences.getProtein(hit.peptideStart));
          result.addAttribute("protein", escapeXml(parts[0]));
          result.addAttribute("protein_descr", escapeXml(cleanProteinDescription(parts[1])));
          // Alternative proteins are the other headers mapped to this peptide, sorted by header;
          // num_tot_proteins counts them plus the reported protein.
          List<ProteinMatch> alt = params.reportAlternativeProteins
              ? results.proteinsByPeptide.get(hit.sequence)
              .stream()
              .filter(pm -> !pm.header.equals(search.fragmentTable.sequences.getProtein(hit.peptideStart)))
              .sorted()
              .collect(Collectors.toList())
              : new ArrayList<>(0);
          result.addAttribute("num_tot_proteins", String.valueOf(1 + alt.size()));
          result.addAttribute("num_matched_ions", "" + matched);
          result.addAttribute("tot_num_ions", String.valueOf(hit.countVariants()));

          // open search step
          Float shiftMass = null;
          Integer shiftIdx = null;
          if (params.massDiffToVariableMod > 0) {
            Object[] res = findOpenModSite(params, hit.spectrum, list, k, search, pepIndex);
            shiftMass = (Float) res[0];
            shiftIdx = (Integer) res[1];
          }
          // Mode 1 adds the shift to the calculated mass and removes it from massdiff; mode 2 adds
          // it to the calculated mass but keeps massdiff against the unshifted mass. With observed
          // 1080, calculated 1000 and shift 79.97: mode 1 writes 1079.97 and 0.03, mode 2 writes
          // 1079.97 and 80, any other case 1000 and 80.
          if (params.massDiffToVariableMod == 1 && shiftMass != null) {
            result.addAttribute("calc_neutral_pep_mass",
                "" + (hit.baseScore + params.nTermMass + params.cTermMass + shiftMass));
            double massDiff = list.get(0).mass
                - (hit.baseScore + params.nTermMass + params.cTermMass + shiftMass);
            result.addAttribute("massdiff", "" + massDiff);
          } else if (params.massDiffToVariableMod == 2 && shiftMass != null) {
            result.addAttribute("calc_neutral_pep_mass",
                "" + (hit.baseScore + params.nTermMass + params.cTermMass + shiftMass));
            double massDiff = list.get(0).mass
                - (hit.baseScore + params.nTermMass + params.cTermMass);
            result.addAttribute("massdiff", "" + massDiff);
          } else {
            result.addAttribute("calc_neutral_pep_mass",
                "" + (hit.baseScore + params.nTermMass + params.cTermMass));
            double massDiff = list.get(0).mass
                - (hit.baseScore + params.nTermMass + params.cTermMass);
            result.addAttribute("massdiff", "" + massDiff);
          }

          result.addAttribute("num_tol_term", "" + search.fragmentTable.getTerminalCleavages(pepIndex));
          result.addAttribute("num_missed_cleavages", "" + search.fragmentTable.getInternalCleavages(pepIndex));

          // group
          final Integer pepGroup = peptideGroup(params, search.fragmentTable.getTerminalCleavages(pepIndex),
              results.proteinsByPeptide, hit.sequence);
          // group is omitted when peptideGroup returns null.
          if (pepGroup != null) {
            result.addAttribute("group", "" + pepGroup);
          }
          result.addAttribute("is_rejected", "0");
          result.writeTag();

          // alternative proteins
          for (ProteinMatch second : alt) {
            result.selfClosingTag("alternative_protein");
            parts = splitProteinAndDescription(second.header);
            result.addAttribute("protein", escapeXml(parts[0]));
            result.addAttribute("protein_descr", escapeXml(cleanProteinDescription(parts[1])));
            result.addAttribute("num_tol_term", "" + second.numTolTerm);
            result.addAttribute("peptide_prev_aa", "" + second.prevAa);
            result.addAttribute("peptide_next_aa", "" + second.nextAa);
            result.writeTag();
          }

          // A modification_info element is needed for any terminal modification, a placed shift,
          // or any residue with a nonzero fragment mass.
          boolean needsModTag = false;
          if (hit.nTermMod != 0 || hit.cTermMod != 0
              || (params.massDiffToVariableMod > 0 && shiftMass != null)) {
            needsModTag = true;
          } else {
            for (int l = 0; l < hit.fragmentMasses.length; l++) {
              if (hit.fragmentMasses[l] != 0) {
                needsModTag = true;
                break;
              }
            }
          }
          if (needsModTag) {
            final StringBuilder sb = new StringBuilder();
            if (hit.nTermMod != 0) {
              sb.append(String.format("n[%d]", Math.round(hit.nTermMod + 1.007825f)));
            }
            // fixedAdj is what remains after the fixed residue shift; only a remainder beyond 1e-4
            // or the shift site gets a bracket, holding the rounded sum of fragment mass, residue
            // mass and any shift. residueMasses is indexed by letter minus 'A'.
            for (int l = 0; l < hit.fragmentMasses.length; l++) {
              final float fixedAdj = hit.fragmentMasses[l]
                  - params.aminoAcidDiffs[hit.sequence.charAt(l)];
              if (Math.abs(fixedAdj) > 1e-4f && shiftMass != null && shiftIdx == l) {
                sb.append(String.format("%c[%d]",
                    hit.sequence.charAt(l),
                    Math.round(shiftMass +
                        hit.fragmentMasses[l]
                            + params.residueMasses[hit.sequence.charAt(l) - 65])));
              } else if (Math.abs(fixedAdj) > 1e-4f) {
                sb.append(String.format("%c[%d]",
                    hit.sequence.charAt(l),
                    Math.round(hit.fragmentMasses[l]
                        + params.residueMasses[hit.sequence.charAt(l) - 65])));
              } else if (shiftMass != null && shiftIdx == l) {
                sb.append(String.format("%c[%d]",
                    hit.sequence.charAt(l),
                    Math.round(shiftMass
                        + params.residueMasses[hit.sequence.charAt(l) - 65])));
              } else {
                sb.append(hit.sequence.charAt(l));
              }
            }
            // The C-terminal bracket adds the same two constants to cTermMod that mod_cterm_mass
            // below uses.
            if (hit.cTermMod != 0) {
              sb.append(String.format("c[%d]", Math.round(hit.cTermMod + 17.002739f + 1.0072764f)));
            }
            result.openTag("modification_info");
            if (hit.nTermMod != 0) {
              result.addAttribute("mod_nterm_mass", String.valueOf(hit.nTermMod + 1.007825f));
            }
            if (hit.cTermMod != 0) {
              result.addAttribute("mod_cterm_mass",
                  String.valueOf(hit.cTermMod + 17.002739f + 1.0072764f));
            }
            result.addAttribute("modified_peptide", sb.toString());
            result.writeTag();
            // One mod_aminoacid_mass per residue with a nonzero fragment mass, plus a separate one
            // marked open search at the shift site with mass shift plus fixed shift plus residue
            // mass, so a residue carrying both gets two elements.
            for (int l = 0; l < hit.fragmentMasses.length; l++) {
              if (hit.fragmentMasses[l] != 0) {
                result.selfClosingTag("mod_aminoacid_mass");
                result.addAttribute("position", String.valueOf(l + 1));
                result.addAttribute("mass", String.valueOf(hit.fragmentMasses[l]
                    + params.residueMasses[hit.sequence.charAt(l) - 65]));
                result.writeTag();
              }
              if (shiftMass != null && shiftIdx == l) {
                result.selfClosingTag("mod_aminoacid_mass");
                result.addAttribute("position", String.valueOf(l + 1));
                result.addAttribute("mass", String.valueOf(shiftMass
                    + params.aminoAcidDiffs[hit.sequence.charAt(l)]
                    + params.residueMasses[hit.sequence.charAt(l) - 65]));
                result.addAttribute("source", "open search");
                result.writeTag();
              }
            }
            result.closeTag("modification_info");
            result.writeTag();
          } // peptide modifications

          result.selfClosingTag("search_score");
          result.addAttribute("name", "hyperscore");
          result.addAttribute("value", "" + score);
          result.writeTag();
          result.selfClosingTag("search_score");
          result.addAttribute("name", "nextscore");
          // nextscore is the score of the next selected hit, or 0 when none follows.
          float runnerUpHyperscore = 0;
          if (j + 1 < v.size()) {
            runnerUpHyperscore = list.get(v.get(j + 1)).score;
          }
          result.addAttribute("value", "" + runnerUpHyperscore);
          result.writeTag();
          result.selfClosingTag("search_score");
          result.addAttribute("name", "expect");
          result.addAttribute("value", String.format("%e",
              models[i0].expectScore(score, PackUtil.unpackFlags(hit.packedInfo) > 0, hit.passed)));
          result.writeTag();

          // ptm_result is written only with a localization record; best_positions lists flagged
          // residues as letter plus 1-based position, e.g. S4;T7.
          if (hit.spectrum != null) {
            final boolean[] flags = hit.spectrum.flags;
            final float rawScore = hit.spectrum.rawScore;
            final float logScore = hit.spectrum.logScore;
            final float expectValue = hit.spectrum.expectValue;
            final float ptmMass = hit.spectrum.deltaScore;
            final List<String> positions = listLocalizedSites(hit.sequence, flags);
            result.selfClosingTag("ptm_result");
            result.addAttribute("ptm_mass", String.valueOf(ptmMass));
            result.addAttribute("localization_peptide", formatLocalizedPeptide(hit.sequence, flags));
            result.addAttribute("best_positions", String.join(";", positions));
            result.addAttribute("number_best_positions", "" + positions.size());
            result.addAttribute("score_all_unshifted", String.valueOf(rawScore));
            result.addAttribute("score_best_position", String.valueOf(logScore));
            result.addAttribute("score_second_best_position", String.valueOf(expectValue));
            result.addAttribute("score_shifted_all_positions",
                String.valueOf(hit.spectrum.ionScore));
            result.addAttribute("position_scores",
                formatPositionScores(hit.sequence, hit.spectrum.fragmentScores));
            result.addAttribute("ions_all_unshifted", String.valueOf(hit.spectrum.matchedPeaks));
            result.addAttribute("ions_best_position", String.valueOf(hit.spectrum.bIonCount));
            result
                .addAttribute("ions_second_best_position", String.valueOf(hit.spectrum.yIonCount));
            result.addAttribute("ions_shifted_all_positions",
                String.valueOf(hit.spectrum.peptideLength));
            result.addAttribute("score_shifted_best_position",
                String.valueOf(hit.spectrum.rankScore));
            result.addAttribute("ions_shifted_best_position",
                String.valueOf(hit.spectrum.missedCleavages));
            result.addAttribute("shifted_only_position_scores",
                formatPositionScores(hit.sequence, hit.spectrum.fragmentMasses));
            result.addAttribute("shifted_only_position_ions",
                formatPositionIons(hit.sequence, hit.spectrum.positions));
            result.writeTag();
          }

          result.closeTag("search_hit");
          result.writeTag();
          // After outputReportTopN hits the loop ends, and search_result and spectrum_query are
          // closed below.
          if (++rank >= params.outputReportTopN) {
            break;
          }
        }
        result.closeTag("search_result");
        result.writeTag();
        result.closeTag("spectrum_query");
        result.writeTag();
      }

      // Closing the two elements opened by writePepXmlDocument completes the document.
      result.closeTag("msms_run_summary");
      result.writeTag();
      result.closeTag("msms_pipeline_analysis");
      result.writeTag();
      pw.close();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Under isotope correction returns the base offset nearest the input, allowing the step list
   * (fixed to 0, 1 and 2 spacings when dataType > 0), and exits the process if none is within 0.5;
   * without correction returns the input unchanged. The callers in this class pass a mass error or
   * delta mass as precursorMass.
   */
  private static float isotopeCorrectedMass(float[] isotopeBases, float[] validIsotopes,
      float precursorMass, boolean isotopeCorrection, int dataType) {
    if (isotopeCorrection) {
      float[] valid = validIsotopes;
      if (dataType > 0) {
        valid = new float[]{0, SearchSetup.ISOTOPE_SPACING, 2 * SearchSetup.ISOTOPE_SPACING};
      }
      int ind = nearestIsotopeIndex(isotopeBases, valid, precursorMass);
      return isotopeBases[ind];
    } else {
      return precursorMass;
    }
  }

  /**
   * Returns the whole number of isotope spacings, from -6 to 6, closest to x, or 0 when even that
   * nearest multiple is error or more away. x equal to two spacings plus 0.01 returns 2 with error
   * 0.044 and 0 with error 0.005.
   */
  private static int nearestIsotopeError(double x, double error) {
    // Starting at Float.MAX_VALUE guarantees the first candidate, -6, is taken before later ones
    // compete.
    double diff = Float.MAX_VALUE;
    int minIdx = 0;
    for (int i = -6; i < 7; i++) {
      double diff2 = Math.abs(x - i * SearchSetup.ISOTOPE_SPACING);
      if (diff2 < diff) {
        diff = diff2;
        minIdx = i;
      }
    }
    if (diff < error) {
      return minIdx;
    } else {
      return 0;
    }
  }

  /**
   * Writes the pepXML modification entries for fixed, variable and mass offset modifications.
   */
  private static void writeModifications(ResultWriter result, SearchParams params) {
    // fixed modifications
    for (int i = 0; i < 26; i++) {
      // Fixed residue shifts are indexed by character code while residueMasses starts at 0 for A,
      // so 65 + i links the two for letter i.
      if (params.aminoAcidDiffs[65 + i] == 0) {
        continue;
      }
      result.selfClosingTag("aminoacid_modification");
      result.addAttribute("aminoacid", "" + (char) (65 + i));
      result.addAttribute("massdiff", String.valueOf(params.aminoAcidDiffs[65 + i]));
      result.addAttribute("mass",
          String.valueOf(params.residueMasses[i] + params.aminoAcidDiffs[65 + i]));
      result.addAttribute("variable", "N");
      result.writeTag();
    }
    // Fixed terminal modifications are written only when nonzero, the mass attribute adding fixed
    // constants to the shift.
    if (params.nTermDiff != 0) {
      result.selfClosingTag("terminal_modification");
      result.addAttribute("terminus", "N");
      result.addAttribute("protein_terminus", "N");
      result.addAttribute("massdiff", String.valueOf(params.nTermDiff));
      result.addAttribute("mass", String.valueOf(params.nTermDiff + 1.007825f));
      result.addAttribute("variable", "N");
      result.writeTag();
    }
    if (params.cTermDiff != 0) {
      result.selfClosingTag("terminal_modification");
      result.addAttribute("terminus", "C");
      result.addAttribute("protein_terminus", "N");
      result.addAttribute("massdiff", String.valueOf(params.cTermDiff));
      result.addAttribute("mass", String.valueOf(params.cTermDiff + 17.002739f + 1.0072764f));
      result.addAttribute("variable", "N");
      result.writeTag();
    }
    if (params.proteinNTermDiff != 0) {
      result.selfClosingTag("terminal_modification");
      result.addAttribute("terminus", "N");
      result.addAttribute("protein_terminus", "Y");
      result.addAttribute("massdiff", String.valueOf(params.proteinNTermDiff));
      result.addAttribute("mass", String.valueOf(params.proteinNTermDiff + 1.007825f));
      result.addAttribute("variable", "N");
      result.writeTag();
    }
    if (params.proteinCTermDiff != 0) {
      result.selfClosingTag("terminal_modification");
      result.addAttribute("terminus", "C");
      result.addAttribute("protein_terminus", "Y");
      result.addAttribute("massdiff", String.valueOf(params.proteinCTermDiff));
      result.addAttribute("mass", String.valueOf(params.proteinCTermDiff + 17.002739f + 1.0072764f));
      result.addAttribute("variable", "N");
      result.writeTag();
    }
    // variable modifications
    for (int i = 0; i < params.modSiteMasks.size(); i++) {
      // Each variable modification has a site mask and a mass at the same index; the four fixed
      // mask slots checked below, when they hold '^', produce terminal entries whose mass also
      // includes the matching fixed terminal shift.
      final byte[] map = params.modSiteMasks.get(i);
      final float mod = params.varModMasses[i];
      if (map[161] == '^') {
        result.selfClosingTag("terminal_modification");
        result.addAttribute("terminus", "N");
        result.addAttribute("protein_terminus", "N");
        result.addAttribute("massdiff", String.valueOf(mod));
        result.addAttribute("mass", String.valueOf(mod + 1.007825f + params.nTermDiff));
        result.addAttribute("variable", "Y");
        result.writeTag();
      }
      if (map[225] == '^') {
        result.selfClosingTag("terminal_modification");
        result.addAttribute("terminus", "C");
        result.addAttribute("protein_terminus", "N");
        result.addAttribute("massdiff", String.valueOf(mod));
        result.addAttribute("mass", String.valueOf(mod + 17.002739f + 1.0072764f + params.cTermDiff));
        result.addAttribute("variable", "Y");
        result.writeTag();
      }
      if (map[33] == '^') {
        result.selfClosingTag("terminal_modification");
        result.addAttribute("terminus", "N");
        result.addAttribute("protein_terminus", "Y");
        result.addAttribute("massdiff", String.valueOf(mod));
        result.addAttribute("mass", String.valueOf(mod + 1.007825f + params.proteinNTermDiff));
        result.addAttribute("variable", "Y");
        result.writeTag();
      }
      if (map[97] == '^') {
        result.selfClosingTag("terminal_modification");
        result.addAttribute("terminus", "C");
        result.addAttribute("protein_terminus", "Y");
        result.addAttribute("massdiff", String.valueOf(mod));
        result.addAttribute("mass",
            String.valueOf(mod + 17.002739f + 1.0072764f + params.proteinCTermDiff));
        result.addAttribute("variable", "Y");
        result.writeTag();
      }
      for (int j = 0; j < 26; j++) {
        // Letters with neither a residue mass nor a fixed shift are skipped.
        if (params.residueMasses[j] == 0 && params.aminoAcidDiffs[65 + j] == 0) {
          continue;
        }
        // Bit k is set when the mask slot at the residue's code plus NEIGHBOR_OFFSETS[k] holds
        // that same letter; with no bit set the modification does not apply to this residue.
        int siteFlags = 0;
        for (int k = 0; k < NEIGHBOR_OFFSETS.length; k++) {
          if (map[65 + j + NEIGHBOR_OFFSETS[k]] == 65 + j) {
            siteFlags += (1 << k);
          }
        }
        if (siteFlags <= 0) {
          continue;
        }
        result.selfClosingTag("aminoacid_modification");
        result.addAttribute("aminoacid", "" + (char) (65 + j));
        result.addAttribute("massdiff", String.valueOf(params.varModMasses[i]));
        result.addAttribute("mass", String.valueOf(
            params.residueMasses[j] + params.aminoAcidDiffs[65 + j] + params.varModMasses[i]));
        result.addAttribute("variable", "Y");
        // Bit 4 set means no terminus attribute. Otherwise bits 2 and 3 give peptide_terminus n
        // and/or c, and when neither is set bits 0 and 1 give protein_terminus; flags 0b00100
        // write peptide_terminus n, 0b10001 write nothing extra.
        if ((siteFlags & (1 << 4)) == 0) {
          if ((siteFlags & ((1 << 2) + (1 << 3))) > 0) {
            result.addAttribute("peptide_terminus",
                (((siteFlags & (1 << 2)) > 0) ? "n" : "")
                    + (((siteFlags & (1 << 3)) > 0) ? "c" : ""));
          } else {
            result.addAttribute("protein_terminus",
                (((siteFlags & (1 << 0)) > 0) ? "n" : "")
                    + (((siteFlags & (1 << 1)) > 0) ? "c" : ""));
          }
        }
        result.writeTag();
      }
    }
    // mass offsets
    if (!params.hasMassOffsetFile) {
      // Offsets from the parameter string are used only when it contains '/'; each offset whose
      // magnitude exceeds 0.0001 becomes a variable modification on all 26 letters, with massdiff
      // written as given. A NaN offset fails the same test and is skipped.
      if (params.massOffsets.contains("/")) {
        for (String s : params.massOffsets.split("/")) {
          float delta = Float.parseFloat(s);
          if (!(Math.abs(delta) > 0.0001)) {
            continue;
          }
          for (char c : new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
              'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'}) {
            result.selfClosingTag("aminoacid_modification");
            result.addAttribute("aminoacid", String.valueOf(c));
            result.addAttribute("massdiff", s);
            result.addAttribute("mass", String.valueOf(
                params.residueMasses[c - 65] + params.aminoAcidDiffs[c]
                    + Float.parseFloat(s)));
            result.addAttribute("variable", "Y");
            result.writeTag();
          }
        }
      }
    } else {
      // With an offset file, a modification listing no residues applies to all 26 letters and
      // otherwise to each listed residue, each expected to be one character.
      for (VariableMod mark : params.modifications) {
        if (!(Math.abs(mark.massDelta) > 0.0001)) {
          continue;
        }
        if (mark.residues.length == 0) {
          for (char c : new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
              'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'}) {
            result.selfClosingTag("aminoacid_modification");
            result.addAttribute("aminoacid", String.valueOf(c));
            result.addAttribute("massdiff", String.valueOf(mark.massDelta));
            result.addAttribute("mass", String.valueOf(
                params.residueMasses[c - 65] + params.aminoAcidDiffs[c] + mark.massDelta));
            result.addAttribute("variable", "Y");
            result.writeTag();
          }
        } else {
          for (String n : mark.residues) {
            assert (n.length() == 1);
            char c = n.charAt(0);
            result.selfClosingTag("aminoacid_modification");
            result.addAttribute("aminoacid", n);
            result.addAttribute("massdiff", String.valueOf(mark.massDelta));
            result.addAttribute("mass", String.valueOf(
                params.residueMasses[c - 65] + params.aminoAcidDiffs[c] + mark.massDelta));
            result.addAttribute("variable", "Y");
            result.writeTag();
          }
        }
      }
    }
  }

  /**
   * Compares normalized weights over maxMass - minMass positions with a Poisson distribution whose
   * mean is binWidth * experiment[minMass] * charge, returning the sum of y * log10(y / p). It
   * returns 1 when any weight is below 1e-5 or the sum is NaN. The span must stay within 11
   * positions because FACTORIALS stops at 10!.
   */
  public static double klDivergence(byte charge, int minMass, int maxMass, double[] experiment,
      float[] weights) {
    final int offset = minMass;
    double binWidth = 1 / 1800.0;
    // poisson distribution formula
    final double lambda = binWidth * experiment[offset] * charge;
    final double expLambda = Math.exp(-lambda);
    double lambdaK = 1.0;
    double poissonSum = 0;
    double intenSum = 0;
    double kl = 0;
    double[] arr = new double[2 * (maxMass - minMass)];
    // lambdaK holds lambda^i and FACTORIALS[i] is i!, so each term is e^-lambda * lambda^i / i!;
    // both series are kept interleaved in arr and summed for normalization. A span of 3 uses i =
    // 0, 1, 2.
    for (int i = 0; i < maxMass - minMass; i++) {
      final double poisson = expLambda * lambdaK / FACTORIALS[i];
      final double inten = weights[i + offset];
      if (inten < 1e-5f) {
        return 1;
      }
      arr[2 * i] = poisson;
      arr[2 * i + 1] = inten;
      poissonSum += poisson;
      intenSum += inten;
      lambdaK *= lambda;
    }
    // Both sides are divided by their sums first, so the result does not depend on the overall
    // scale of the weights.
    for (int i = 0; i < maxMass - minMass; i++) {
      final double prob = arr[2 * i] / poissonSum;
      final double y = arr[2 * i + 1] / intenSum;
      kl += y * Math.log10(y / prob);
    }
    if (Double.isNaN(kl)) {
      return 1;
    }
    return kl;
  }

  /**
   * Writes the search parameters as pepXML parameter entries.
   */
  private static void writeParameters(ResultWriter result, SearchParams params) {
    // # msfragger version
    result.selfClosingTag("parameter");
    result.addAttribute("name", "# MSFragger.build");
    result.addAttribute("value", "MSFragger-4.1");
    result.writeTag();
    // database_name
    result.selfClosingTag("parameter");
    result.addAttribute("name", "database_name");
    result.addAttribute("value", params.databaseName);
    result.writeTag();
    // decoy_prefix
    if (params.decoyPrefix != null) {
      // decoy_prefix is omitted when no prefix is set.
      result.selfClosingTag("parameter");
      result.addAttribute("name", "decoy_prefix");
      result.addAttribute("value", params.decoyPrefix);
      result.writeTag();
    }
    // numthreads
    result.selfClosingTag("parameter");
    result.addAttribute("name", "num_threads");
    result.addAttribute("value", String.valueOf(params.numThreads));
    result.writeTag();
    // precursor_mass_lower
    result.selfClosingTag("parameter");
    result.addAttribute("name", "precursor_mass_lower");
    result.addAttribute("value", String.valueOf(params.precursorMassLower));
    result.writeTag();
    // precursor_mass_upper
    result.selfClosingTag("parameter");
    result.addAttribute("name", "precursor_mass_upper");
    result.addAttribute("value", String.valueOf(params.precursorMassUpper));
    result.writeTag();
    // precursor_mass_units
    result.selfClosingTag("parameter");
    result.addAttribute("name", "precursor_mass_units");
    result.addAttribute("value", String.valueOf(params.precursorMassUnits));
    result.writeTag();
    // precursor_true_tolerance
    result.selfClosingTag("parameter");
    result.addAttribute("name", "precursor_true_tolerance");
    result.addAttribute("value", String.valueOf(params.precursorTrueTolerance));
    result.writeTag();
    // data_type
    result.selfClosingTag("parameter");
    result.addAttribute("name", "data_type");
    result.addAttribute("value", String.valueOf(params.dataType));
    result.writeTag();
    // precursor_true_units
    result.selfClosingTag("parameter");
    result.addAttribute("name", "precursor_true_units");
    result.addAttribute("value", String.valueOf(params.precursorTrueUnits));
    result.writeTag();
    // fragment_tolerance
    result.selfClosingTag("parameter");
    result.addAttribute("name", "fragment_mass_tolerance");
    result.addAttribute("value", String.valueOf(params.fragmentMassTolerance));
    result.writeTag();
    // fragment_mass_units
    result.selfClosingTag("parameter");
    result.addAttribute("name", "fragment_mass_units");
    result.addAttribute("value", String.valueOf(params.fragmentMassUnits));
    result.writeTag();
    // calibrate_mass
    result.selfClosingTag("parameter");
    result.addAttribute("name", "calibrate_mass");
    result.addAttribute("value", String.valueOf(params.calibrateMass));
    result.writeTag();
    // use_all_mods_in_first_search
    result.selfClosingTag("parameter");
    result.addAttribute("name", "use_all_mods_in_first_search");
    result.addAttribute("value", params.useAllModsInFirstSearch ? "1" : "0");
    result.writeTag();
    // write_calibrated_mzml
    result.selfClosingTag("parameter");
    result.addAttribute("name", "write_calibrated_mzml");
    result.addAttribute("value", params.writeCalibratedMzml ? "1" : "0");
    result.writeTag();
    // write_uncalibrated_mgf
    result.selfClosingTag("parameter");
    result.addAttribute("name", "write_uncalibrated_mgf");
    result.addAttribute("value", params.writeUncalibratedMgf ? "1" : "0");
    result.writeTag();
    // write_mzbin_all
    result.selfClosingTag("parameter");
    result.addAttribute("name", "write_mzbin_all");
    result.addAttribute("value", params.writeMzbinAll ? "1" : "0");
    result.writeTag();
    // isotope_error
    result.selfClosingTag("parameter");
    result.addAttribute("name", "isotope_error");
    result.addAttribute("value", params.isotopeError);
    result.writeTag();
    // mass_offsets
    result.selfClosingTag("parameter");
    result.addAttribute("name", "mass_offsets");
    result.addAttribute("value", params.massOffsets);
    result.writeTag();
    // mass_offset_file
    if (params.hasMassOffsetFile) {
      // The offset file name and the detailed offsets, joined by " / ", appear only when an offset
      // file is used.
      result.selfClosingTag("parameter");
      result.addAttribute("name", "mass_offset_file");
      result.addAttribute("value", params.massOffsetFile);
      result.writeTag();
      result.selfClosingTag("parameter");
      result.addAttribute("name", "mass_offsets_detailed");
      result.addAttribute("value", String.join(" / ", params.massOffsetsDetailed));
      result.writeTag();
    }
    // labile_search_mode
    result.selfClosingTag("parameter");
    result.addAttribute("name", "labile_search_mode");
    result.addAttribute("value", String.valueOf(params.labileSearchMode));
    result.writeTag();
    // restrict_deltamass_to
    result.selfClosingTag("parameter");
    result.addAttribute("name", "restrict_deltamass_to");
    result.addAttribute("value", params.restrictDeltaMassTo);
    result.writeTag();
    // precursor_mass_mode
    result.selfClosingTag("parameter");
    result.addAttribute("name", "precursor_mass_mode");
    result.addAttribute("value", String.valueOf(params.precursorMassMode));
    result.writeTag();
    // intensity_transform
    result.selfClosingTag("parameter");
    result.addAttribute("name", "intensity_transform");
    result.addAttribute("value", String.valueOf(params.intensityTransform));
    result.writeTag();
    // activation_types
    result.selfClosingTag("parameter");
    result.addAttribute("name", "activation_types");
    result.addAttribute("value", params.activationTypes);
    result.writeTag();
    // analyzer_types
    result.selfClosingTag("parameter");
    result.addAttribute("name", "analyzer_types");
    result.addAttribute("value", params.analyzerTypes);
    result.writeTag();
    // group_variable
    result.selfClosingTag("parameter");
    result.addAttribute("name", "group_variable");
    result.addAttribute("value", "" + params.groupVariable);
    result.writeTag();
    // require_precursor
    result.selfClosingTag("parameter");
    result.addAttribute("name", "require_precursor");
    result.addAttribute("value", params.requirePrecursor ? "1" : "0");
    result.writeTag();
    // reuse_dia_fragment_peaks
    result.selfClosingTag("parameter");
    result.addAttribute("name", "reuse_dia_fragment_peaks");
    result.addAttribute("value", params.reuseDiaFragmentPeaks ? "1" : "0");
    result.writeTag();
    // remove_precursor_peak
    result.selfClosingTag("parameter");
    result.addAttribute("name", "remove_precursor_peak");
    result.addAttribute("value", String.valueOf(params.removePrecursorPeak));
    result.writeTag();
    // remove_precursor_range
    String remPrecText = params.dataType == 0 ? params.removePrecursorRange : "isolation window";
    result.selfClosingTag("parameter");
    result.addAttribute("name", "remove_precursor_range");
    result.addAttribute("value", remPrecText);
    result.writeTag();
    // localize_delta_mass
    result.selfClosingTag("parameter");
    result.addAttribute("name", "localize_delta_mass");
    result.addAttribute("value", params.localizeDeltaMass ? "1" : "0");
    result.writeTag();
    // delta_mass_exclude_ranges
    result.selfClosingTag("parameter");
    result.addAttribute("name", "delta_mass_exclude_ranges");
    result.addAttribute("value", params.deltaMassExcludeRanges);
    result.writeTag();
    // fragment_ion_series
    result.selfClosingTag("parameter");
    result.addAttribute("name", "fragment_ion_series");
    result.addAttribute("value", params.fragmentIonSeries);
    result.writeTag();
    result.selfClosingTag("parameter");
    result.addAttribute("name", "ion_series_definitions");
    result.addAttribute("value", params.ionSeriesDefinitions);
    result.writeTag();
    // Y_type_masses and remainder_fragment_masses appear only when their features are turned on.
    if (params.matchPrecursor) {
      result.selfClosingTag("parameter");
      result.addAttribute("name", "Y_type_masses");
      result.addAttribute("value", params.yTypeMasses);
      result.writeTag();
    }
    if (params.outputRemainderFragments) {
      result.selfClosingTag("parameter");
      result.addAttribute("name", "remainder_fragment_masses");
      result.addAttribute("value", params.remainderFragmentMasses);
      result.writeTag();
    }
    // diagnostic_intensity_filter
    if (params.labileSearchMode != SearchParams.BinMode.OFF) {
      // diagnostic_intensity_filter is written whenever labile mode is not OFF,
      // diagnostic_fragments whenever the filter is above 0.
      result.selfClosingTag("parameter");
      result.addAttribute("name", "diagnostic_intensity_filter");
      result.addAttribute("value", String.valueOf(params.diagnosticIntensityFilter));
      result.writeTag();
    }
    if (params.diagnosticIntensityFilter > 0) {
      result.selfClosingTag("parameter");
      result.addAttribute("name", "diagnostic_fragments");
      result.addAttribute("value", params.diagnosticFragments);
      result.writeTag();
    }
    // search_enzyme_name
    SearchParams.EnzymeRule enzyme2 = params.enzymes.size() == 2 ? params.enzymes.get(1) : null;
    result.selfClosingTag("parameter");
    result.addAttribute("name", "search_enzyme_name");
    result.addAttribute("value", params.enzymeName);
    result.writeTag();
    // min_sequence_matches
    result.selfClosingTag("parameter");
    result.addAttribute("name", "min_sequence_matches");
    result.addAttribute("value", String.valueOf(params.minSequenceMatches));
    result.writeTag();
    // check_spectral_files
    result.selfClosingTag("parameter");
    result.addAttribute("name", "check_spectral_files");
    result.addAttribute("value", params.checkSpectralFiles ? "1" : "0");
    result.writeTag();
    // search_enzyme_cut_1
    result.selfClosingTag("parameter");
    result.addAttribute("name", "search_enzyme_cut_1");
    result.addAttribute("value", params.enzymes.get(0).cut);
    result.writeTag();
    // search_enzyme_nocut_1
    result.selfClosingTag("parameter");
    result.addAttribute("name", "search_enzyme_nocut_1");
    result.addAttribute("value", params.enzymes.get(0).noCut);
    result.writeTag();
    // num_enzyme_termini
    result.selfClosingTag("parameter");
    result.addAttribute("name", "num_enzyme_termini");
    result.addAttribute("value", String.valueOf(params.numEnzymeTermini));
    result.writeTag();
    // allowed_missed_cleavage_1
    result.selfClosingTag("parameter");
    result.addAttribute("name", "allowed_missed_cleavage_1");
    result.addAttribute("value", String.valueOf(params.enzymes.get(0).missedCleavages));
    result.writeTag();
    // search_enzyme_sense_1
    result.selfClosingTag("parameter");
    result.addAttribute("name", "search_enzyme_sense_1");
    result.addAttribute("value", params.enzymes.get(0).sense ? "C" : "N");
    result.writeTag();
    if (enzyme2 != null) {
      // search_enzyme_cut_2
      result.selfClosingTag("parameter");
      result.addAttribute("name", "search_enzyme_cut_2");
      result.addAttribute("value", enzyme2.cut);
      result.writeTag();
      // search_enzyme_nocut_2
      result.selfClosingTag("parameter");
      result.addAttribute("name", "search_enzyme_nocut_2");
      result.addAttribute("value", enzyme2.noCut);
      result.writeTag();
      // allowed_missed_cleavage_2
      result.selfClosingTag("parameter");
      result.addAttribute("name", "allowed_missed_cleavage_2");
      result.addAttribute("value", String.valueOf(enzyme2.missedCleavages));
      result.writeTag();
      // search_enzyme_sense_2
      result.selfClosingTag("parameter");
      result.addAttribute("name", "search_enzyme_sense_2");
      result.addAttribute("value", enzyme2.sense ? "C" : "N");
      result.writeTag();
    }
    // clip_nTerm_M
    result.selfClosingTag("parameter");
    result.addAttribute("name", "clip_nTerm_M");
    result.addAttribute("value", params.clipNTermM ? "1" : "0");
    result.writeTag();
    // allow_multiple_variable_mods_on_residue
    result.selfClosingTag("parameter");
    result.addAttribute("name", "allow_multiple_variable_mods_on_residue");
    result.addAttribute("value", params.allowMultipleVariableModsOnResidue ? "1" : "0");
    result.writeTag();
    // max_variable_mods_per_peptide
    result.selfClosingTag("parameter");
    result.addAttribute("name", "max_variable_mods_per_peptide");
    result.addAttribute("value", String.valueOf(params.maxVariableModsPerPeptide));
    result.writeTag();
    // max_variable_mods_combinations
    result.selfClosingTag("parameter");
    result.addAttribute("name", "max_variable_mods_combinations");
    // The stored combination count is written minus 1.
    result.addAttribute("value", String.valueOf(params.maxVariableModsCombinations - 1));
    result.writeTag();
    // mass_diff_to_variable_mod
    result.selfClosingTag("parameter");
    result.addAttribute("name", "mass_diff_to_variable_mod");
    result.addAttribute("value", String.valueOf(params.massDiffToVariableMod));
    result.writeTag();
    // output_format
    result.selfClosingTag("parameter");
    result.addAttribute("name", "output_format");
    result.addAttribute("value", params.outputFormat);
    result.writeTag();
    // output_report_topN
    result.selfClosingTag("parameter");
    result.addAttribute("name", "output_report_topN");
    result.addAttribute("value", String.valueOf(params.outputReportTopN));
    result.writeTag();
    // output_max_expect
    result.selfClosingTag("parameter");
    result.addAttribute("name", "output_max_expect");
    result.addAttribute("value", String.valueOf(params.outputMaxExpect));
    result.writeTag();
    // report_alternative_proteins
    result.selfClosingTag("parameter");
    result.addAttribute("name", "report_alternative_proteins");
    result.addAttribute("value", params.reportAlternativeProteins ? "1" : "0");
    result.writeTag();
    // override_charge
    result.selfClosingTag("parameter");
    result.addAttribute("name", "override_charge");
    result.addAttribute("value", params.overrideCharge ? "1" : "0");
    result.writeTag();
    // precursor_charge
    result.selfClosingTag("parameter");
    result.addAttribute("name", "precursor_charge");
    result.addAttribute("value", params.precursorChargeLow + " " + params.precursorChargeHigh);
    result.writeTag();
    // digest_min_length
    result.selfClosingTag("parameter");
    result.addAttribute("name", "digest_min_length");
    result.addAttribute("value", String.valueOf(params.digestMinLength));
    result.writeTag();
    // digest_max_length
    result.selfClosingTag("parameter");
    result.addAttribute("name", "digest_max_length");
    result.addAttribute("value", String.valueOf(params.digestMaxLength));
    result.writeTag();
    // digest_mass_range
    result.selfClosingTag("parameter");
    result.addAttribute("name", "digest_mass_range");
    result.addAttribute("value", params.digestMassRangeLow + " " + params.digestMassRangeHigh);
    result.writeTag();
    // max_fragment_charge
    result.selfClosingTag("parameter");
    result.addAttribute("name", "max_fragment_charge");
    result.addAttribute("value", String.valueOf(params.maxFragmentCharge));
    result.writeTag();
    // deisotope
    result.selfClosingTag("parameter");
    result.addAttribute("name", "deisotope");
    result.addAttribute("value", String.valueOf(params.deisotope));
    result.writeTag();
    // deneutralloss
    result.selfClosingTag("parameter");
    result.addAttribute("name", "deneutralloss");
    result.addAttribute("value", params.deneutralloss ? "1" : "0");
    result.writeTag();
    // track_zero_topN
    result.selfClosingTag("parameter");
    result.addAttribute("name", "track_zero_topN");
    result.addAttribute("value", String.valueOf(params.trackZeroTopN));
    result.writeTag();
    // zero_bin_accept_expect
    result.selfClosingTag("parameter");
    result.addAttribute("name", "zero_bin_accept_expect");
    result.addAttribute("value", String.valueOf(params.zeroBinAcceptExpect));
    result.writeTag();
    // zero_bin_mult_expect
    result.selfClosingTag("parameter");
    result.addAttribute("name", "zero_bin_mult_expect");
    result.addAttribute("value", String.valueOf(params.zeroBinMultExpect));
    result.writeTag();
    // minimum_peaks
    result.selfClosingTag("parameter");
    result.addAttribute("name", "minimum_peaks");
    result.addAttribute("value", String.valueOf(params.minimumPeaks));
    result.writeTag();
    // use_topN_peaks
    result.selfClosingTag("parameter");
    result.addAttribute("name", "use_topN_peaks");
    result.addAttribute("value", String.valueOf(params.useTopNPeaks));
    result.writeTag();
    // min_fragments_modelling
    result.selfClosingTag("parameter");
    result.addAttribute("name", "min_fragments_modelling");
    result.addAttribute("value", String.valueOf(params.minFragmentsModelling));
    result.writeTag();
    // min_matched_fragments
    result.selfClosingTag("parameter");
    result.addAttribute("name", "min_matched_fragments");
    result.addAttribute("value", String.valueOf(params.minMatchedFragments));
    result.writeTag();
    // minimum_ratio
    result.selfClosingTag("parameter");
    result.addAttribute("name", "minimum_ratio");
    result.addAttribute("value", String.valueOf(params.minimumRatio));
    result.writeTag();
    // clear_mz_range
    result.selfClosingTag("parameter");
    result.addAttribute("name", "clear_mz_range");
    result.addAttribute("value", params.clearMzRangeLow + " " + params.clearMzRangeHigh);
    result.writeTag();
    // excluded_scan_list_file
    result.selfClosingTag("parameter");
    result.addAttribute("name", "excluded_scan_list_file");
    result.addAttribute("value", params.excludedScanListFile);
    result.writeTag();
    // variable_mod_xx
    for (Map.Entry<String, String> entry : params.variableMods.entrySet()) {
      // Only keys starting with variable_mod_ are written here, while every addMods entry below is
      // written.
      if (!entry.getKey().startsWith("variable_mod_")) {
        continue;
      }
      result.selfClosingTag("parameter");
      result.addAttribute("name", entry.getKey());
      result.addAttribute("value", entry.getValue());
      result.writeTag();
    }
    // add_x_xx
    for (Map.Entry<String, String> entry : params.addMods.entrySet()) {
      result.selfClosingTag("parameter");
      result.addAttribute("name", entry.getKey());
      result.addAttribute("value", entry.getValue());
      result.writeTag();
    }
  }

  /**
   * Writes numRanks pepXML files named base_rankN.pepXML; the hit at rank r of each scan goes into
   * file r as its own spectrum_query with hit_rank 1. Unlike writePepXmlFile, precursor attributes
   * and massdiff come from that hit rather than the scan's best hit. results2 is indexed by the
   * rank counter, so numRanks must be at least the number of hits written per scan.
   */
  static void writePepXmlRanks(ArrayTrimmer data, String baseFilename, int numRanks,
      SearchResults results, SearchParams params, FragmentIndex search) {
    try {
      PrintWriter[] pws = new PrintWriter[numRanks];
      ResultWriter[] results2 = new ResultWriter[numRanks];
      for (int i = 0; i < numRanks; i++) {
        String filename = baseFilename + "_rank" + (i + 1) + ".pepXML";
        pws[i] = new PrintWriter(new BufferedWriter(new FileWriter(filename), 1 << 24));
        results2[i] = new ResultWriter(pws[i]);
        writePepXmlDocument(results2[i], data.fileEntry.file.getAbsolutePath(), data.fileEntry.name,
            filename, params);
      }

      final ScoreModel[] models = data.fragResults;
      for (int i0 = 0; i0 < data.scanCount; i0++) {
        ArrayList<PeptideHit> list = results.hitsBySpectrum[i0];
        if (list == null || list.size() == 0) {
          continue;
        }
        ArrayList<Integer> v = selectTopHits(list, params.outputReportTopN, params.outputMaxExpect, params.minMatchedFragments);
        for (int j = 0, rank = 0; j < v.size(); j++) {
          final int k = v.get(j);
          // The writer for this rank; each hit gets a complete spectrum_query in its rank's file.
          ResultWriter result = results2[rank];
          result.openTag("spectrum_query");
          result.addAttribute("spectrum", models[i0].sequence);
          result.addAttribute("retention_time_sec", "" + models[i0].precursorMass * 60f);
          result.addAttribute("start_scan", "" + models[i0].numIons);
          result.addAttribute("end_scan", "" + models[i0].numIons);
          if (MSFragger.unusedFlag) {
            result.addAttribute("precursor_intensity", String.valueOf(models[i0].mzMin));
          }
          if (models[i0].mzMax > 0) {
            result.addAttribute("ion_mobility", String.valueOf(models[i0].mzMax));
          }
          if (list.get(k).altMass > 0) {
            result.addAttribute("uncalibrated_precursor_neutral_mass",
                String.valueOf(list.get(k).altMass));
          }
          result.addAttribute("spectrumNativeID", models[i0].sourceName);
          if (models[i0].charge != 0) {
            result.addAttribute("compensation_voltage", "" + models[i0].charge);
          }
          result.addAttribute("precursor_neutral_mass", "" + list.get(k).mass);
          result.addAttribute("assumed_charge", "" + list.get(k).charge);
          result.addAttribute("index", "" + (i0 + 1));
          result.writeTag();
          result.openTag("search_result");
          result.writeTag();

          final PeptideHit hit = list.get(k);
          final int pepIndex = hit.tableIndex;
          final int matched = hit.hits;
          final float score = hit.score;
          result.openTag("search_hit");
          // hit_rank is 1 because each file holds a single rank.
          result.addAttribute("hit_rank", "1");
          result.addAttribute("peptide", hit.sequence); // bare peptide
          result.addAttribute("peptide_prev_aa", "" + hit.nTerm);
          result.addAttribute("peptide_next_aa", "" + hit.cTerm);
          String[] parts = splitProteinAndDescription(
              search.fragmentTable.sequences.getProtein(hit.peptideStart));
          result.addAttribute("protein", escapeXml(parts[0]));
          result.addAttribute("protein_descr", escapeXml(cleanProteinDescription(parts[1])));
          List<ProteinMatch> alt = params.reportAlternativeProteins
              ? results.proteinsByPeptide.get(hit.sequence)
              .stream()
              .filter(pm -> !pm.header
                  .equals(search.fragmentTable.sequences.getProtein(hit.peptideStart)))
              .sorted()
              .collect(Collectors.toList())
              : new ArrayList<>(0);
          result.addAttribute("num_tot_proteins", String.valueOf(1 + alt.size()));
          result.addAttribute("num_matched_ions", "" + matched);
          result.addAttribute("tot_num_ions", String.valueOf(hit.countVariants()));

          // open search step
          Float shiftMass = null;
          Integer shiftIdx = null;
          if (params.massDiffToVariableMod > 0) {
            Object[] res = findOpenModSite(params, hit.spectrum, list, k, search, pepIndex);
            shiftMass = (Float) res[0];
            shiftIdx = (Integer) res[1];
          }
          if (params.massDiffToVariableMod == 1 && shiftMass != null) {
            result.addAttribute("calc_neutral_pep_mass",
                "" + (hit.baseScore + params.nTermMass + params.cTermMass + shiftMass));
            double massDiff = hit.mass
                - (hit.baseScore + params.nTermMass + params.cTermMass + shiftMass);
            result.addAttribute("massdiff", "" + massDiff);
          } else if (params.massDiffToVariableMod == 2 && shiftMass != null) {
            result.addAttribute("calc_neutral_pep_mass",
                "" + (hit.baseScore + params.nTermMass + params.cTermMass + shiftMass));
            double massDiff = hit.mass
                - (hit.baseScore + params.nTermMass + params.cTermMass);
            result.addAttribute("massdiff", "" + massDiff);
          } else {
            result.addAttribute("calc_neutral_pep_mass",
                "" + (hit.baseScore + params.nTermMass + params.cTermMass));
            double massDiff = hit.mass
                - (hit.baseScore + params.nTermMass + params.cTermMass);
            result.addAttribute("massdiff", "" + massDiff);
          }

          result.addAttribute("num_tol_term", "" + search.fragmentTable.getTerminalCleavages(pepIndex));
          result.addAttribute("num_missed_cleavages", "" + search.fragmentTable.getInternalCleavages(pepIndex));

          // group
          final Integer pepGroup = peptideGroup(params, search.fragmentTable.getTerminalCleavages(pepIndex),
              results.proteinsByPeptide, hit.sequence);
          if (pepGroup != null) {
            result.addAttribute("group", "" + pepGroup);
          }
          result.addAttribute("is_rejected", "0");
          result.writeTag();
          // alternative protein
          for (ProteinMatch second : alt) {
            result.selfClosingTag("alternative_protein");
            parts = splitProteinAndDescription(second.header);
            result.addAttribute("protein", escapeXml(parts[0]));
            result.addAttribute("protein_descr", escapeXml(cleanProteinDescription(parts[1])));
            result.addAttribute("num_tol_term", "" + second.numTolTerm);
            result.addAttribute("peptide_prev_aa", "" + second.prevAa);
            result.addAttribute("peptide_next_aa", "" + second.nextAa);
            result.writeTag();
          }
          boolean needsModTag = false;
          if (hit.nTermMod != 0 || hit.cTermMod != 0
              || (params.massDiffToVariableMod > 0 && shiftMass != null)) {
            needsModTag = true;
          } else {
            for (int l = 0; l < hit.fragmentMasses.length; l++) {
              if (hit.fragmentMasses[l] != 0) {
                needsModTag = true;
                break;
              }
            }
          }
          if (needsModTag) {
            final StringBuilder sb = new StringBuilder();
            if (hit.nTermMod != 0) {
              sb.append(String.format("n[%d]", Math.round(hit.nTermMod + 1.007825f)));
            }
            for (int l = 0; l < hit.fragmentMasses.length; l++) {
              final float fixedAdj = hit.fragmentMasses[l]
                  - params.aminoAcidDiffs[hit.sequence.charAt(l)];
              if (Math.abs(fixedAdj) > 1e-4f && shiftMass != null && shiftIdx == l) {
                sb.append(String.format("%c[%d]",
                    hit.sequence.charAt(l),
                    Math.round(shiftMass +
                        hit.fragmentMasses[l]
                            + params.residueMasses[hit.sequence.charAt(l) - 65])));
              } else if (Math.abs(fixedAdj) > 1e-4f) {
                sb.append(String.format("%c[%d]",
                    hit.sequence.charAt(l),
                    Math.round(hit.fragmentMasses[l]
                        + params.residueMasses[hit.sequence.charAt(l) - 65])));
              } else if (shiftMass != null && shiftIdx == l) {
                sb.append(String.format("%c[%d]",
                    hit.sequence.charAt(l),
                    Math.round(shiftMass
                        + params.residueMasses[hit.sequence.charAt(l) - 65])));
              } else {
                sb.append(hit.sequence.charAt(l));
              }
            }
            if (hit.cTermMod != 0) {
              sb.append(String.format("c[%d]", Math.round(hit.cTermMod + 17.002739f + 1.0072764f)));
            }
            result.openTag("modification_info");
            if (hit.nTermMod != 0) {
              result.addAttribute("mod_nterm_mass", "" + (hit.nTermMod + 1.007825f));
            }
            if (hit.cTermMod != 0) {
              result.addAttribute("mod_cterm_mass",
                  "" + (hit.cTermMod + 17.002739f + 1.0072764f));
            }
            result.addAttribute("modified_peptide", sb.toString());
            result.writeTag();
            for (int l = 0; l < hit.fragmentMasses.length; l++) {
              if (hit.fragmentMasses[l] != 0) {
                result.selfClosingTag("mod_aminoacid_mass");
                result.addAttribute("position", "" + (l + 1));
                result.addAttribute("mass", "" + (hit.fragmentMasses[l]
                    + params.residueMasses[hit.sequence.charAt(l) - 65]));
                result.writeTag();
              }
              if (shiftMass != null && shiftIdx == l) {
                result.selfClosingTag("mod_aminoacid_mass");
                result.addAttribute("position", "" + (l + 1));
                result.addAttribute("mass", "" + (shiftMass
                    + params.aminoAcidDiffs[hit.sequence.charAt(l)]
                    + params.residueMasses[hit.sequence.charAt(l) - 65]));
                result.addAttribute("source", "open search");
                result.writeTag();
              }
            }
            result.closeTag("modification_info");
            result.writeTag();
          }
          result.selfClosingTag("search_score");
          result.addAttribute("name", "hyperscore");
          result.addAttribute("value", "" + score);
          result.writeTag();
          result.selfClosingTag("search_score");
          result.addAttribute("name", "nextscore");
          float runnerUpHyperscore = 0;
          if (j + 1 < v.size()) {
            runnerUpHyperscore = list.get(v.get(j + 1)).score;
          }
          result.addAttribute("value", "" + runnerUpHyperscore);
          result.writeTag();
          result.selfClosingTag("search_score");
          result.addAttribute("name", "expect");
          result.addAttribute("value", String.format("%e",
              models[i0].expectScore(score, PackUtil.unpackFlags(hit.packedInfo) > 0, hit.passed)));
          result.writeTag();

          if (hit.spectrum != null) {
            final boolean[] flags = hit.spectrum.flags;
            final float rawScore = hit.spectrum.rawScore;
            final float logScore = hit.spectrum.logScore;
            final float expectValue = hit.spectrum.expectValue;
            final float ptmMass = hit.spectrum.deltaScore;
            result.selfClosingTag("ptm_result");
            result.addAttribute("ptm_mass", String.valueOf(ptmMass));
            result.addAttribute("localization_peptide", formatLocalizedPeptide(hit.sequence, flags));
            result.addAttribute("score_all_unshifted", String.valueOf(rawScore));
            result.addAttribute("score_best_position", String.valueOf(logScore));
            result.addAttribute("score_second_best_position", String.valueOf(expectValue));
            result.addAttribute("score_shifted_all_positions",
                String.valueOf(hit.spectrum.ionScore));
            result.addAttribute("position_scores",
                formatPositionScores(hit.sequence, hit.spectrum.fragmentScores));
            result.addAttribute("ions_all_unshifted", String.valueOf(hit.spectrum.matchedPeaks));
            result.addAttribute("ions_best_position", String.valueOf(hit.spectrum.bIonCount));
            result
                .addAttribute("ions_second_best_position", String.valueOf(hit.spectrum.yIonCount));
            result.addAttribute("ions_shifted_all_positions",
                String.valueOf(hit.spectrum.peptideLength));
            result.addAttribute("score_shifted_best_position",
                String.valueOf(hit.spectrum.rankScore));
            result.addAttribute("ions_shifted_best_position",
                String.valueOf(hit.spectrum.missedCleavages));
            result.addAttribute("shifted_only_position_scores",
                formatPositionScores(hit.sequence, hit.spectrum.fragmentMasses));
            result.addAttribute("shifted_only_position_ions",
                formatPositionIons(hit.sequence, hit.spectrum.positions));
            result.writeTag();
          }

          result.closeTag("search_hit");
          result.writeTag();
          result.closeTag("search_result");
          result.writeTag();
          result.closeTag("spectrum_query");
          result.writeTag();
          if (++rank >= params.outputReportTopN) {
            break;
          }
        }
      }
      // Every file is closed, including a rank that received no hits, which then holds only the
      // prologue and closing tags.
      for (int i = 0; i < numRanks; i++) {
        results2[i].closeTag("msms_run_summary");
        results2[i].writeTag();
        results2[i].closeTag("msms_pipeline_analysis");
        results2[i].writeTag();
        pws[i].close();
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Sorts list in place and returns the indices of its first nHits + 1 hits that pass isRejected,
   * in sorted order; the extra index feeds the nextscore columns. With nHits 2 and hits 0, 2, 3
   * and 4 passing it returns [0, 2, 3], and nHits 0 still returns one index when any hit passes.
   */
  private static ArrayList<Integer> selectTopHits(ArrayList<PeptideHit> list,
      int nHits, double expectCutoff, int hitCutoff) {
    Collections.sort(list);
    final ArrayList<Integer> equalIndices = new ArrayList<Integer>(nHits + 1);
    for (int i = 0; i < list.size(); i++) {
      if (isRejected(list.get(i), expectCutoff, hitCutoff)) {
        continue;
      }
      equalIndices.add(i);
      if (equalIndices.size() > nHits) {
        return equalIndices;
      }
    }
    return equalIndices;
  }

  /**
   * Used to determine if PSMs have met the minimum quality score.
   */
  public static boolean isRejected(PeptideHit hit, double expectCutoff, int hitCutoff) {
    // A hit is rejected when its stored expect value exceeds the cutoff, it matched fewer
    // fragments than hitCutoff, or its score is 0 or below; any one test is enough.
    return hit.expectMass > expectCutoff
        || hit.hits < hitCutoff
        || hit.score <= 0;
  }

  /**
   * Returns null for groupVariable 0 or any value other than 1 or 2. For 1 it returns the
   * tolerant-termini count plus 1, parsed from text, so 0 gives 1. For 2 it returns the smallest
   * PE level among the peptide's protein headers (PE=3 and PE=1 give 1), Integer.MAX_VALUE when
   * none has PE=, and null when the protein map is absent.
   */
  private static Integer peptideGroup(SearchParams params, String termCount,
      TreeMultimap<String, ProteinMatch> proteinsByPeptide, String sequence) {
    if (params.groupVariable == 0) {
      return null;
    } else if (params.groupVariable == 1) {
      return Integer.parseInt(termCount) + 1;
    } else if (params.groupVariable == 2) {
      if (proteinsByPeptide == null) {
        return null;
      }
      Collection<ProteinMatch> matches = proteinsByPeptide.get(sequence);
      int min = Integer.MAX_VALUE;
      for (ProteinMatch m : matches) {
        Matcher match = PE_PATTERN.matcher(m.header);
        if (match.find()) {
          int level = Integer.parseInt(match.group(1));
          if (level < min) {
            min = level;
          }
        }
      }
      return min;
    } else {
      return null;
    }
  }

  /**
   * Builds the peptide string with four-decimal bracketed masses: n[...] before, c[...] after, and
   * X[...] on each residue with a modification or the shift, the shift added to any modification
   * already there. PEPM with 15.9949 on M and shift 79.9663 at index 0 gives
   * P[79.9663]EPM[15.9949]. matchModifiedIons parses this format back, and shiftIdx is only read
   * when shiftMass is set.
   */
  public static String formatModifiedPeptide(char[] peptideSites,
      float[] modifications,
      float nTermMod,
      float cTermMod,
      Float shiftMass,
      Integer shiftIdx) {
    final StringBuilder sb = new StringBuilder(peptideSites.length * 2);
    if (nTermMod != 0) {
      sb.append(String.format("n[%.4f]", nTermMod));
    }
    for (int i = 0; i < peptideSites.length; i++) {
      if (modifications[i] != 0) {
        if (shiftMass != null && shiftIdx == i) {
          sb.append(String.format("%c[%.4f]",
              peptideSites[i],
              modifications[i] + shiftMass));
        } else {
          sb.append(String.format("%c[%.4f]",
              peptideSites[i],
              modifications[i]));
        }
      } else {
        if (shiftMass != null && shiftIdx == i) {
          sb.append(String.format("%c[%.4f]",
              peptideSites[i],
              shiftMass));
        } else {
          sb.append(peptideSites[i]);
        }
      }
    }
    if (cTermMod != 0) {
      sb.append(String.format("c[%.4f]", cTermMod));
    }
    return sb.toString();
  }

  /**
   * Same layout as formatModifiedPeptide with parentheses instead of brackets and no shift;
   * modFormatter renders each value with its site character, n, c or the residue.
   */
  public static String formatModifiedPeptideLabeled(char[] peptideSites,
      float[] modifications,
      float nTermMod,
      float cTermMod,
      ModValueFormatter modFormatter) {
    final StringBuilder sb = new StringBuilder(peptideSites.length * 2);
    if (nTermMod != 0) {
      sb.append(String.format("n(%s)", modFormatter.format(nTermMod, 'n')));
    }
    for (int i = 0; i < peptideSites.length; i++) {
      if (modifications[i] != 0) {
        sb.append(String.format("%c(%s)",
            peptideSites[i],
            modFormatter.format(modifications[i], peptideSites[i])));
      } else {
        sb.append(peptideSites[i]);
      }
    }
    if (cTermMod != 0) {
      sb.append(String.format("c(%s)", modFormatter.format(cTermMod, 'c')));
    }
    return sb.toString();
  }

  /**
   * Feeds the library's PeptideSequence column.
   */
  private static String stripNonLetters(String peptide) {
    return NON_LETTER_PATTERN.matcher(peptide).replaceAll("");
  }

  /**
   * Returns the first gene token in the header, or an empty string when the header has no GN=.
   */
  private static String extractGeneName(String proteinDescription) {
    Matcher m = GN_PATTERN.matcher(proteinDescription);
    if (m.find()) {
      return m.group(1);
    }
    return "";
  }

  /**
   * Renders each residue followed by its score to two decimals, so PEK with 0.1, 0.5, 0.9 gives
   * P(0.10)E(0.50)K(0.90); null scores give an empty string, and the array must be at least as
   * long as the sequence.
   */
  private static String formatPositionScores(String sequence, float[] positionScores) {
    if (positionScores == null) {
      return "";
    }

    final char[] peptideChar = sequence.toCharArray();
    final StringBuilder sb = new StringBuilder(peptideChar.length * 2);
    for (int i = 0; i < peptideChar.length; i++) {
      sb.append(String.format("%c(%.2f)", peptideChar[i], positionScores[i]));
    }
    return sb.toString();
  }

  /**
   * Same as formatPositionScores with integer counts, so PEK with 1, 0, 2 gives P(1)E(0)K(2).
   */
  private static String formatPositionIons(String sequence, int[] positionIons) {
    if (positionIons == null) {
      return "";
    }

    final char[] peptideChar = sequence.toCharArray();
    final StringBuilder sb = new StringBuilder(peptideChar.length * 2);
    for (int i = 0; i < peptideChar.length; i++) {
      sb.append(String.format("%c(%d)", peptideChar[i], positionIons[i]));
    }
    return sb.toString();
  }

  /**
   * Returns the sequence with flagged residues in lower case, or an empty string when no flag
   * before the last array entry is set; PEPSK with flags[3] set gives PEPsK.
   */
  private static String formatLocalizedPeptide(String sequence, boolean[] flags) {
    boolean hasLoc = false;
    // The last flag is left out of the presence test, so a flag set only there yields an empty
    // string.
    for (int i = 0; i < flags.length - 1; i++) {
      if (flags[i]) {
        hasLoc = true;
        break;
      }
    }
    if (!hasLoc) {
      return "";
    } else {
      final StringBuilder sb = new StringBuilder();
      for (int i = 0; i < sequence.length(); i++) {
        char c = sequence.charAt(i);
        sb.append(flags[i] ? Character.toLowerCase(c) : c);
      }
      return sb.toString();
    }
  }

  /**
   * Lists each flagged residue as letter plus 1-based position, so PEPSK with flags[3] gives [S4];
   * the same presence test as formatLocalizedPeptide returns an empty list when only the last
   * flag, or none, is set.
   */
  private static List<String> listLocalizedSites(String sequence, boolean[] flags) {
    boolean hasLoc = false;
    for (int i = 0; i < flags.length - 1; i++) {
      if (flags[i]) {
        hasLoc = true;
        break;
      }
    }
    if (!hasLoc) {
      return new ArrayList<String>(0);
    } else {
      List<String> list = new ArrayList<>(sequence.length());
      for (int i = 0; i < sequence.length(); i++) {
        char c = sequence.charAt(i);
        if (flags[i]) {
          list.add(String.valueOf(c) + (i + 1));
        }
      }
      return list;
    }
  }

  // starts an element that is closed later
  private void openTag(String name) {
    tagKind = 0;
    // Each tag starter discards the attributes of any tag not yet written.
    attributes = new HashMap<String, String>();
    tagName = name;
  }

  // starts an element written as <name .../>
  private void selfClosingTag(String name) {
    tagKind = 2;
    attributes = new HashMap<String, String>();
    tagName = name;
  }

  // starts a closing </name> element
  private void closeTag(String name) {
    tagKind = 1;
    attributes = new HashMap<String, String>();
    tagName = name;
  }

  /**
   * A repeated key keeps the last value; attributes belong to whichever tag the last starter
   * began.
   */
  private void addAttribute(String key, String value) {
    attributes.put(key, value);
  }

  /**
   * Prints the pending tag as <name attrs>, </name> or <name attrs/>, followed by a newline, with
   * values printed as given. The pending tag is not cleared, so a second call prints the same tag
   * again.
   */
  private void writeTag() {
    writer.print("<");
    if (tagKind == 1) {
      writer.print("/");
    }
    writer.print(tagName);
    for (Map.Entry<String, String> entry : attributes.entrySet()) {
      writer.print(" " + entry.getKey() + "=\"" + entry.getValue() + "\"");
    }
    if (tagKind == 2) {
      writer.print("/");
    }
    writer.print(">\n");
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call site, so the erased cast never fails and the
    // original throwable propagates unwrapped; the RuntimeException return type lets callers write
    // throw rethrow(t) so the compiler sees the branch end.
    throw (T) thrown;
  }

  static {
    // Five offsets that writeModifications reads in bit order; bit 4 is the zero offset, the
    // residue's own slot.
    NEIGHBOR_OFFSETS = new int[]{
        -32, 32, 96, 160, 0
    };
  }
}
