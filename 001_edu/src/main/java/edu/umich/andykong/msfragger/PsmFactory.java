/*
 * Scores one spectrum's peaks against a binned fragment index and, when asked, places a mass shift
 * along each matched peptide. Each search method turns peaks into charge-expanded fragment masses
 * with tolerance windows and ties each index bin to its most intense peak. Then, for every
 * precursor charge and mass offset, it walks per-bin fragment rows in blocks of peptides, counting
 * matched ions and passing each peptide in the block to a ScoreModel. With localization on,
 * matches are packed by encodeKey so collectScore can decode them later and score every site
 * through scoreWindow or scoreWindowMasked, whose keys computeCutoffs ranks. Each search ends by
 * removing duplicate queue entries and then choosing or merging the alternate model.
 */
package edu.umich.andykong.msfragger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.LongStream;

import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet;

/**
 * Holds the index and the settings shared by all searches; every per-spectrum buffer lives in
 * method locals, not in fields.
 */
public class PsmFactory {
   /**
    * Settings read throughout: mass units, tolerances, offset tables, ion type table and the mode
    * switches that pick each filtering branch.
    */
   private final SearchParams config;
   /**
    * Its fragmentTable supplies peptide masses sorted for binary search; the search methods cast
    * it to FragmentIndexer to reach the per-bin rows, so it must be that type at run time.
    */
   public final FragmentIndex index;

   public PsmFactory(FragmentIndex index, SearchParams config) {
      this.index = index;
      this.config = config;
   }

   /**
    * Reverses encodeKey. Bits 32-63 give index, bits 24-31 give offset (read as a signed byte) and
    * the low 16 bits give position (read as a short). Bits 16-23 are one byte split into ionType =
    * value % 8 and group = value / 8. Example: (7<<32)|(3<<24)|(17<<16)|12 decodes to index 7,
    * offset 3, ionType 1, group 2, position 12.
    */
   private static PsmFactory.FragmentKey decodeKey(long key) {
      // The byte cast keeps only bits 16-23, so group*8+ionType must stay below 128 for the % and
      // / split to give back the packed values.
      byte ionBits = (byte)(key >> 16);
      return new PsmFactory.FragmentKey((int)(key >> 32), (short)key, ionBits % 8, (byte)(key >> 24), ionBits / 8);
   }

   /**
    * Packs one match: index in the top 32 bits, offset in bits 24-31, group*8+ionType in bits
    * 16-23, position in the low 16. The search methods pass the peptide row as index, the peak
    * number as position, a status code 0-4 as ionType, the entry's endIndex as offset and the
    * fragment charge as group. The fields are ORed without masking, so each must be non-negative
    * and fit its slot.
    */
   private long encodeKey(int index, short position, byte ionType, byte offset, byte group) {
      return (long)index << 32 | (long)offset << 24 | (long)(group * 8 + ionType) << 16 | (long)position;
   }

   /**
    * Rebuilds per-site hit tables for the peptide at rawPos from the packed list, then scores
    * every placement of the shift. Keys for other peptides are ignored. Status 0-3 selects one of
    * four rows of length bins and offset selects the column, with locMap[position] as the added
    * intensity. Status 4 and above go to one unassigned tally. A non-null mask sends scoring to
    * scoreWindowMasked, which only scores the allowed sites.
    */
   static PsmFactory.PsmDraft collectScore(int rawPos, long[] packedFrags, int count, int bins, int[] locMap, boolean[] mask, boolean requireCTerm) {
      // Four rows stored end to end, so row r and column c sit at r*bins + c. Example: bins 5,
      // status 2, offset 3 gives index 13. The offset must be below bins or it spills into the
      // next row.
      int[] hitIntensity = new int[bins * 4];
      // Parallel to hitIntensity: each slot counts how many keys landed there.
      byte[] hitCounts = new byte[hitIntensity.length];
      int unassignedIntensity = 0;
      byte unassignedCount = 0;

      // Only the first count keys are read, so any data past that point in a reused buffer is
      // ignored.
      for (int i = 0; i < count; ++i) {
         PsmFactory.FragmentKey entry = decodeKey(packedFrags[i]);
         if (entry.index == rawPos) {
            // The search methods pack ions flagged isImmonium as status 4, so they carry no site
            // column and only add to the unassigned totals passed to every score.
            if (entry.ionType < 4) {
               hitIntensity[entry.ionType * bins + entry.offset] += locMap[entry.position];
               ++hitCounts[entry.ionType * bins + entry.offset];
            } else {
               unassignedIntensity += locMap[entry.position];
               ++unassignedCount;
            }
         }
      }

      // Both branches return the same PsmDraft layout; the mask only limits which sites are
      // scored.
      return mask != null
            ? scoreWindowMasked(hitIntensity, bins, hitCounts, unassignedIntensity, unassignedCount, mask,
            requireCTerm)
            : scoreWindow(hitIntensity, bins, hitCounts, unassignedIntensity, unassignedCount, requireCTerm);
   }

   /**
    * Scores each site s where the shift could sit. The left total sums row 0 below s and row 2
    * from s to bins-2. The right total sums row 1 above s and row 3 from 1 to s.
    * ScoreModel.scoreFragmentsShifted combines these counts, their intensities and the unassigned
    * tallies. Example with bins 4 and s = 1: left reads row0[0], row2[1] and row2[2]; right reads
    * row1[2], row1[3] and row3[1].
    */
   private static PsmDraft scoreWindow(int[] hitIntensity, int bins, byte[] hitCounts, int unassignedIntensity,
                                       byte unassignedCount, boolean requireCTerm) {
      // Best values start at zero, so without the requireCTerm baseline a site is only recorded if
      // its score is above zero.
      float bestScore = 0.0F;
      int bestStart = 0;
      int bestEnd = 0;
      int bestChargeStart = 0;
      int bestChargeEnd = 0;
      long bestMainKey = 0L;
      long bestKey = 0L;
      int altStart;
      int altEnd;
      // With requireCTerm, the all-unshifted reading (rows 0 and 1 over their full spans) is
      // scored first. It becomes both the starting best and bestMainKey, and a site replaces it
      // only with a strictly higher score. Without the flag, bestMainKey stays 0.
      if (requireCTerm) {
         altStart = 0;
         altEnd = 0;
         int altChargeStart = 0;
         int altChargeEnd = 0;

         // Row 0 is read over columns 0 to bins-2 and row 1 over 1 to bins-1. No loop in this
         // method reads column bins-1 of rows 0 and 2 or column 0 of rows 1 and 3.
         for (int i = 0; i < bins - 1; ++i) {
            altStart += hitCounts[i];
            altChargeStart += hitIntensity[i];
         }

         for (int i = 1; i < bins; ++i) {
            altEnd += hitCounts[bins + i];
            altChargeEnd += hitIntensity[bins + i];
         }

         float score = ScoreModel.scoreFragmentsShifted(altStart, altEnd, altChargeStart, altChargeEnd,
               unassignedCount, unassignedIntensity);
         // Key layout used for all site keys: PackUtil.packScore sets the score part and the
         // matched total is ORed into the low bits, which PsmDraft later reads back with an int
         // cast.
         bestMainKey = PackUtil.packScore(score) | (long) (altStart + altEnd);
         bestScore = score;
         bestStart = altStart;
         bestEnd = altEnd;
         bestChargeStart = altChargeStart;
         bestChargeEnd = altChargeEnd;
      }

      // The all-shifted reading uses rows 2 and 3 over the same spans. It does not depend on any
      // site and is passed on as the fallback key.
      altStart = 0;
      altEnd = 0;
      int altChargeStart = 0;
      int altChargeEnd = 0;

      for (int i = 0; i < bins - 1; ++i) {
         altStart += hitCounts[2 * bins + i];
         altChargeStart += hitIntensity[2 * bins + i];
      }

      for (int i = 1; i < bins; ++i) {
         altEnd += hitCounts[3 * bins + i];
         altChargeEnd += hitIntensity[3 * bins + i];
      }

      // Computed even when requireCTerm is off, since it never competes for best.
      long altMainKey = PackUtil.packScore(ScoreModel.scoreFragmentsShifted(altStart, altEnd, altChargeStart,
            altChargeEnd, unassignedCount, unassignedIntensity)) | (long) (altStart + altEnd);
      // allKeys has one key per site plus a last slot for bestMainKey, so computeCutoffs ranks the
      // baseline together with the sites. altKeys has one shifted-only key per site.
      long[] allKeys = new long[bins + 1];
      long[] altKeys = new long[bins];
      // Zero start means bestAltKey stays 0 unless some site's shifted-only score is above zero.
      float maxAltScore = 0.0F;
      long bestAltKey = 0L;

      int start;
      // Each site sums its spans from scratch: O(bins) work per site, O(bins squared) in all.
      for (start = 0; start < bins; ++start) {
         int leftMainCount = 0;
         int rightMainCount = 0;
         int leftMainChargeCount = 0;
         int rightMainChargeCount = 0;
         int leftAltCount = 0;
         int rightAltCount = 0;
         int leftAltChargeCount = 0;
         int rightAltChargeCount = 0;

         // Unshifted row 0 before the site.
         for (int i = 0; i < start; ++i) {
            leftMainCount += hitCounts[i];
            leftMainChargeCount += hitIntensity[i];
         }

         // Unshifted row 1 after the site.
         for (int i = start + 1; i < bins; ++i) {
            rightMainCount += hitCounts[bins + i];
            rightMainChargeCount += hitIntensity[bins + i];
         }

         // Row 2 hits from the site onward count in both the main and the shifted-only tallies;
         // the shifted-only tallies never include rows 0 or 1.
         for (int i = start; i < bins - 1; ++i) {
            leftMainCount += hitCounts[2 * bins + i];
            leftMainChargeCount += hitIntensity[2 * bins + i];
            leftAltCount += hitCounts[2 * bins + i];
            leftAltChargeCount += hitIntensity[2 * bins + i];
         }

         // Row 3 hits up to and including the site, added to both tallies the same way.
         for (int i = 1; i < start + 1; ++i) {
            rightMainCount += hitCounts[3 * bins + i];
            rightMainChargeCount += hitIntensity[3 * bins + i];
            rightAltCount += hitCounts[3 * bins + i];
            rightAltChargeCount += hitIntensity[3 * bins + i];
         }

         float score = ScoreModel.scoreFragmentsShifted(leftMainCount, rightMainCount, leftMainChargeCount,
               rightMainChargeCount, unassignedCount, unassignedIntensity);
         // The strict comparison keeps the earliest site when scores tie. bestStart and bestEnd
         // store the left and right counts, not site positions.
         if (bestScore < score) {
            bestScore = score;
            bestStart = leftMainCount;
            bestEnd = rightMainCount;
            bestChargeStart = leftMainChargeCount;
            bestChargeEnd = rightMainChargeCount;
         }

         // Every site's key is kept, winning or not, so the cutoff ranking sees all of them.
         allKeys[start] = PackUtil.packScore(score) | (long) (leftMainCount + rightMainCount);
         // Shifted-only score for the same site, from the row 2 and row 3 tallies alone.
         float altMarginalScore = ScoreModel.scoreFragmentsShifted(leftAltCount, rightAltCount, leftAltChargeCount,
               rightAltChargeCount, unassignedCount, unassignedIntensity);
         altKeys[start] = PackUtil.packScore(altMarginalScore) | (long) (leftAltCount + rightAltCount);
         if (altMarginalScore > maxAltScore) {
            maxAltScore = altMarginalScore;
            bestAltKey = altKeys[start];
         }
      }

      // Starts all false. computeCutoffs sets it for every slot scoring within a relative 1e-5 of
      // the best non-baseline key.
      boolean[] altMask = new boolean[bins + 1];
      // computeCutoffs drops exactly this last slot when it picks best, so the baseline can set
      // backup but never best.
      allKeys[altMask.length - 1] = bestMainKey;
      long[] cutoffKeys = computeCutoffs(allKeys, altMask);
      // Argument order decides the PsmDraft fields. The unassigned count goes to bestCharge, and
      // the left and right intensity sums go to bestType and bestKind. cutoffKeys[0], bestMainKey,
      // cutoffKeys[1] and cutoffKeys[2] fill lowLogP, bestLogP, highLogP and upperLogP in that
      // order.
      return new PsmDraft(bestStart, bestEnd, unassignedCount, bestChargeStart, bestChargeEnd, bestScore,
            cutoffKeys[0], bestMainKey, cutoffKeys[1], cutoffKeys[2], altMask, allKeys, altMainKey, bestAltKey,
            altKeys);
   }

   /**
    * Same site scoring as scoreWindow, but only sites whose mask entry is true are scored or can
    * become best. mask must have at least bins entries. The all-shifted reading is not computed
    * here, so the fallback key is 0.
    */
   private static PsmFactory.PsmDraft scoreWindowMasked(int[] hitIntensity, int bins, byte[] hitCounts,
                                                        int unassignedIntensity, byte unassignedCount,
                                                        boolean[] mask, boolean requireCTerm) {
      float bestScore = 0.0F;
      int bestStart = 0;
      int bestEnd = 0;
      int bestChargeStart = 0;
      int bestChargeEnd = 0;
      long bestMainKey = 0L;
      int altStart;
      int altEnd;
      // The baseline is scored the same way as in scoreWindow and ignores the mask.
      if (requireCTerm) {
         altStart = 0;
         altEnd = 0;
         int altChargeStart = 0;
         int altChargeEnd = 0;

         for (int i = 0; i < bins - 1; ++i) {
            altStart += hitCounts[i];
            altChargeStart += hitIntensity[i];
         }

         for (int i = 1; i < bins; ++i) {
            altEnd += hitCounts[bins + i];
            altChargeEnd += hitIntensity[bins + i];
         }

         float score = ScoreModel.scoreFragmentsShifted(altStart, altEnd, altChargeStart, altChargeEnd,
               unassignedCount, unassignedIntensity);
         bestMainKey = PackUtil.packScore(score) | (long) (altStart + altEnd);
         bestScore = score;
         bestStart = altStart;
         bestEnd = altEnd;
         bestChargeStart = altChargeStart;
         bestChargeEnd = altChargeEnd;
      }

      // Sites that are masked out are never written in altKeys, so their keys stay 0 from
      // allocation.
      long[] allKeys = new long[bins + 1];
      long[] altKeys = new long[bins];
      float maxAltScore = 0.0F;
      long bestAltKey = 0L;

      int start;
      for (start = 0; start < bins; ++start) {
         // A masked-out site adds nothing: no score, no best update and no shifted-only key.
         if (mask[start]) {
            int leftMainCount = 0;
            int rightMainCount = 0;
            int leftMainChargeCount = 0;
            int rightMainChargeCount = 0;
            int leftAltCount = 0;
            int rightAltCount = 0;
            int leftAltChargeCount = 0;
            int rightAltChargeCount = 0;

            for (int i = 0; i < start; ++i) {
               leftMainCount += hitCounts[i];
               leftMainChargeCount += hitIntensity[i];
            }

            for (int i = start + 1; i < bins; ++i) {
               rightMainCount += hitCounts[bins + i];
               rightMainChargeCount += hitIntensity[bins + i];
            }

            for (int i = start; i < bins - 1; ++i) {
               leftMainCount += hitCounts[2 * bins + i];
               leftMainChargeCount += hitIntensity[2 * bins + i];
               leftAltCount += hitCounts[2 * bins + i];
               leftAltChargeCount += hitIntensity[2 * bins + i];
            }

            for (int i = 1; i < start + 1; ++i) {
               rightMainCount += hitCounts[3 * bins + i];
               rightMainChargeCount += hitIntensity[3 * bins + i];
               rightAltCount += hitCounts[3 * bins + i];
               rightAltChargeCount += hitIntensity[3 * bins + i];
            }

            float score = ScoreModel.scoreFragmentsShifted(leftMainCount, rightMainCount, leftMainChargeCount,
                  rightMainChargeCount, unassignedCount, unassignedIntensity);
            if (bestScore < score) {
               bestScore = score;
               bestStart = leftMainCount;
               bestEnd = rightMainCount;
               bestChargeStart = leftMainChargeCount;
               bestChargeEnd = rightMainChargeCount;
            }

            allKeys[start] = PackUtil.packScore(score) | (long) (leftMainCount + rightMainCount);
            float altMarginalScore = ScoreModel.scoreFragmentsShifted(leftAltCount, rightAltCount, leftAltChargeCount,
                  rightAltChargeCount, unassignedCount, unassignedIntensity);
            altKeys[start] = PackUtil.packScore(altMarginalScore) | (long) (leftAltCount + rightAltCount);
            if (altMarginalScore > maxAltScore) {
               maxAltScore = altMarginalScore;
               bestAltKey = altKeys[start];
            }
         } else {
            // Fresh arrays are already zero, so a masked site's key is 0 either way; the line
            // keeps every slot set on both branches.
            allKeys[start] = 0L;
         }
      }

      // Masked sites take part in the cutoff ranking with key 0.
      boolean[] altMask = new boolean[bins + 1];
      allKeys[altMask.length - 1] = bestMainKey;
      long[] cutoffKeys = computeCutoffs(allKeys, altMask);
      // 0L in the fallback position makes fallbackLogP and fallbackCount come from a zero key in
      // masked mode.
      return new PsmDraft(bestStart, bestEnd, unassignedCount, bestChargeStart, bestChargeEnd, bestScore,
            cutoffKeys[0], bestMainKey, cutoffKeys[1], cutoffKeys[2], altMask, allKeys, 0L, bestAltKey, altKeys);
   }

   /**
    * Ranks packed keys and returns {backup, best, highBackup}, also flagging near-best slots in
    * used. backup is the key just below the top score of all entries. best is the largest key
    * among all entries but the last. highBackup is the key just below best's score in that
    * shortened set. Example: scores [5, 9, 9, 7] give backup 7, best 9 and highBackup 5. used must
    * be at least as long as allPsms.
    */
   public static long[] computeCutoffs(long[] allPsms, boolean[] used) {
      // The caller's array is not sorted in place, because used[i] must still line up with
      // allPsms[i].
      long[] sortedPsms = Arrays.copyOf(allPsms, allPsms.length);
      // Raw long order is taken as the score order by the scans below.
      Arrays.sort(sortedPsms);
      long backup = 0L;

      int i;
      // Scans down from the top until the score drops. If every entry has the same score the loop
      // finishes with backup still 0.
      for(i = sortedPsms.length - 1; i > 0; --i) {
         if (PackUtil.unpackScore(sortedPsms[i]) > PackUtil.unpackScore(sortedPsms[i - 1])) {
            backup = sortedPsms[i - 1];
            break;
         }
      }

      // Drops the last slot of the input, where the score-window methods put the baseline key.
      // allPsms needs at least two entries, or the index into the copy below becomes -1.
      long[] psmMinusBest = Arrays.copyOf(allPsms, allPsms.length - 1);
      Arrays.sort(psmMinusBest);
      // Largest key of the shortened set after sorting.
      long best = psmMinusBest[psmMinusBest.length - 1];
      long highBackup = 0L;

      // Same downward scan on the shortened set; highBackup stays 0 if all remaining scores tie.
      for(i = psmMinusBest.length - 1; i > 0; --i) {
         if (PackUtil.unpackScore(psmMinusBest[i]) > PackUtil.unpackScore(psmMinusBest[i - 1])) {
            highBackup = psmMinusBest[i - 1];
            break;
         }
      }

      // flag every entry whose score is within a relative 1e-5 of the best one
      for(i = 0; i < allPsms.length; ++i) {
         long psm = allPsms[i];
         // An entry scoring above best, such as the dropped last slot, gives a negative difference
         // and is flagged as well.
         used[i] = (PackUtil.unpackScore(best) - PackUtil.unpackScore(psm)) / PackUtil.unpackScore(best) < 1.0E-5F;
      }

      return new long[]{backup, best, highBackup};
   }

   /**
    * Moves a mass by a precursor tolerance. Unit code 1 reads error as ppm, scaled by
    * isolationMass when detailedError is set and by precursorMass otherwise. Code 0 adds error as
    * an absolute mass. Any other code raises an Exception that sneakyThrow rethrows unchecked.
    * Example: mass 1000 with error -10 ppm and detailedError false gives 999.99.
    */
   private double adjustPrecursorMass(double precursorMass, double error, double isolationMass, boolean detailedError) {
      // The try lets a checked Exception leave a method that declares none; the catch hands the
      // same object to sneakyThrow.
      try {
         // With detailedError, the ppm base is the mass before the offset is taken off, so a large
         // offset does not shrink the window.
         if (this.config.precursorMassUnits == 1) {
            return detailedError ? precursorMass + error * 1.0E-6D * isolationMass
                  : precursorMass + error * 1.0E-6D * precursorMass;
         } else if (this.config.precursorMassUnits == 0) {
            return precursorMass + error;
         } else {
            throw new Exception("Don't support precursor_mass_units = " + this.config.precursorMassUnits
                  + " in this mode.");
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Applies a tolerance in fragment units. With fragmentMassUnits 1 the error is ppm of baseMass;
    * otherwise it is added as a mass. Example: 500 with +20 ppm gives 500.01, and with +0.02
    * absolute gives 500.02. The search methods also build the precursor errorInUse with it, so
    * that value follows the fragment unit setting.
    */
   private double applyMassError(double baseMass, double error) {
      return this.config.fragmentMassUnits == 1 ? (1.0D + error * 1.0E-6D) * baseMass : baseMass + error;
   }

   /**
    * Returns the first row index whose peptide mass, found through masses[entry.position], is at
    * least mass, or packedFrags.length if there is none. This is only correct when the row is
    * ordered by that mass. Example: masses 100, 200, 200, 300 with target 200 give 1.
    */
   private int lowerBound(long[] packedFrags, float mass) {
      int rangeStart = 0;
      int rangeEnd = packedFrags.length;

      while (rangeEnd != rangeStart) {
         int mid = (rangeStart + rangeEnd) / 2;
         FragmentIndex.PackedFragment entry = FragmentIndex.unpackEntry(packedFrags[mid]);
         // Entries whose peptide mass is below the target are skipped to the right; equal masses
         // keep the left half, giving the first match.
         if (this.index.fragmentTable.masses[entry.position] < mass) {
            rangeStart = mid + 1;
         } else {
            rangeEnd = mid;
         }
      }

      return rangeStart;
   }

   /**
    * Rejects an offset only when all of these hold: labileSearchMode is NGLYCAN or LABILE,
    * glycanMassWindow is positive, the spectrum is not flagged glycanLabile, and |massError|
    * exceeds deltaMass. Example: in LABILE mode with a window set, an unflagged spectrum with
    * deltaMass 20 drops offset 150 but keeps offset 10. The config parameter hides the field of
    * the same name.
    */
   private boolean passesGlycanFilter(double massError, SearchParams config, PeakSpectrum record, double deltaMass) {
      return config.labileSearchMode != SearchParams.BinMode.NGLYCAN && config.labileSearchMode != SearchParams.BinMode.LABILE
            || !(config.glycanMassWindow > 0.0D) || record.glycanLabile || Math.abs(massError) <= deltaMass;
   }

   /**
    * Same rule as passesGlycanFilter, but the spectrum flag is retainedFlags[variantIndex], one
    * per variant group. variantIndex must be within that array.
    */
   private boolean passesGlycanFilterAt(int variantIndex, double massError, SearchParams config, PeakSpectrum record,
                                        double deltaMass) {
      return config.labileSearchMode != SearchParams.BinMode.NGLYCAN && config.labileSearchMode != SearchParams.BinMode.LABILE
            || !(config.glycanMassWindow > 0.0D) || record.retainedFlags[variantIndex] || Math.abs(massError) <= deltaMass;
   }

   /**
    * Returns null when storeSiteFlags is off, or when the peptide counts as unshifted. In binned
    * mode that means a delta inside the configured tolerance; otherwise an offset no larger than
    * deltaMass. Otherwise it copies the stored siteFlags row for peptide startIdx + idx and runs
    * applyMask on the copy. Callers treat null as no restriction and drop the peptide only when a
    * non-null mask is all false.
    */
   private boolean[] computeMask(float absoluteMassError, int variantIndex, double deltaMass, int startIdx,
                                 int idx) {
      // With site flags off, masks are never built, so site scoring for this peptide goes through
      // the unmasked path.
      if (!this.config.storeSiteFlags) {
         return null;
      } else {
         boolean needMask = this.config.binnedMode
               ? !this.config.isWithinMassTolerance((double)absoluteMassError)
               : Math.abs(this.config.offsets[variantIndex]) > deltaMass;
         // The table row is copied before applyMask clears flags in place, so the index's own
         // siteFlags stay unchanged for later spectra.
         return needMask
               ? this.applyMask(Arrays.copyOf(this.index.fragmentTable.siteFlags[startIdx + idx],
               this.index.fragmentTable.siteFlags[startIdx + idx].length), startIdx + idx)
               : null;
      }
   }

   /**
    * Clears each flagged site where getModDeltas gives a nonzero delta for this peptide, so only
    * sites with a zero delta stay eligible. Works in place and returns the same array. The peptide
    * offset, length and variant index come from fragmentTable through PackUtil. The delta array
    * must be at least as long as mask.
    */
   private boolean[] applyMask(boolean[] mask, int startPos) {
      boolean any = false;
      // Early scan: if nothing is set there is nothing to clear, and the delta lookup is skipped.
      for (boolean value : mask) {
         if (value) {
            any = true;
            break;
         }
      }

      if (any) {
         float[] masses = this.index.fragmentTable.indexBuilder.getModDeltas(this.index.fragmentTable.peptideOffsets[startPos],
               PackUtil.length(this.index.fragmentTable.peptideLengths[startPos]), this.index.fragmentTable.peptideBytes,
               PackUtil.variantIndex(this.index.fragmentTable.peptideLengths[startPos]));

         // Only true flags can change; false entries stay false whatever their delta.
         for(int i = 0; i < mask.length; ++i) {
            if (mask[i] && masses[i] != 0.0F) {
               mask[i] = false;
            }
         }
      }

      return mask;
   }

   /**
    * True when no flag is set, which also holds for a zero-length mask.
    */
   private boolean isEmptyMask(boolean[] mask) {
      for (boolean val : mask) {
         if (val) {
            return false;
         }
      }

      return true;
   }

   /**
    * Same lower bound as lowerBound, searched from startIdx, which callers set to the start
    * cursor, so the result is never below startIdx.
    */
   private int lowerBoundWindow(long[] packedFrags, float mass, int startIdx) {
      int rangeStart = startIdx;
      int rangeEnd = packedFrags.length;
      // narrow the search to the next 32 entries when the target lies within them
      int windowLimit = 32;
      // The probe uses a strict greater-than: when the probed entry equals the target, the full
      // tail is kept, which gives the same answer over a wider range.
      if (startIdx + windowLimit < rangeEnd) {
         FragmentIndex.PackedFragment testEntry = FragmentIndex.unpackEntry(packedFrags[startIdx + windowLimit]);
         if (this.index.fragmentTable.masses[testEntry.position] > mass) {
            rangeEnd = startIdx + windowLimit;
         }
      }

      while (rangeEnd != rangeStart) {
         int mid = (rangeStart + rangeEnd) / 2;
         FragmentIndex.PackedFragment entry = FragmentIndex.unpackEntry(packedFrags[mid]);
         if (this.index.fragmentTable.masses[entry.position] < mass) {
            rangeStart = mid + 1;
         } else {
            rangeEnd = mid;
         }
      }

      return rangeStart;
   }

   /**
    * Standard lower bound on a sorted float array: the first index holding a value at least
    * target, or the length. Example: [1, 3, 3, 5] with target 3 gives 1; target 6 gives 4.
    */
   private int lowerBoundFloat(float[] sortedFloats, float target) {
      int rangeStart = 0;
      int rangeEnd = sortedFloats.length;

      while (rangeEnd != rangeStart) {
         // This midpoint form cannot overflow int, unlike (start + end) / 2.
         int mid = rangeStart + (rangeEnd - rangeStart) / 2;
         if (sortedFloats[mid] < target) {
            rangeStart = mid + 1;
         } else {
            rangeEnd = mid;
         }
      }

      return rangeStart;
   }

   /**
    * Builds complementary windows for the shift-localization pass. Each peak at each charge from 1
    * to the minPeptideCharge argument becomes precursorMass minus the fragment's neutral mass,
    * widened by a combined tolerance and mapped to index bins. The most intense peak is kept per
    * bin, with rows taken from decoyFragmentIndex. Callers pass their maxParentCharge as
    * minPeptideCharge, so that value is the charge stride here.
    */
   private Candidates buildCandidates(PeakSpectrum record, int maxPeptideCharge, int minPeptideCharge, Float precursorMass) {
      // A null mass, given in isolation mode, returns count 0 and empty arrays, so the candidate
      // loops in the searches run zero times.
      if (precursorMass == null) {
         return new Candidates(0, new int[0], new int[0], new int[0], new int[0], new int[0], new byte[0], new long[0][]);
      }

      // Stride is the charge count: slot i*minPeptideCharge + charge-1 holds peak i at that
      // charge.
      float[] fragmentMzs = new float[minPeptideCharge * record.peakMz.length];

      for(int i = 0; i < record.peakMz.length; ++i) {
         for(int charge = 1; charge <= minPeptideCharge; ++charge) {
            // Precursor minus the fragment's neutral mass, using the proton mass. Example:
            // precursor 1500 and a peak at 500.5 with charge 1 give about 1000.51.
            fragmentMzs[i * minPeptideCharge + charge - 1] = precursorMass
                  - (float)charge * (record.peakMz[i] - 1.0072764F);
         }
      }

      double absoluteErrorPpm;
      // precursorTrueUnits 0 means an absolute tolerance; any other code means ppm of the
      // precursor mass. Either way the value is a mass.
      if (this.config.precursorTrueUnits == 0) {
         absoluteErrorPpm = this.config.precursorTrueTolerance;
      } else {
         absoluteErrorPpm = precursorMass.floatValue() * this.config.precursorTrueTolerance * 1.0E-6D;
      }

      float[] lowerFragMz = new float[fragmentMzs.length];
      float[] upperFragMz = new float[fragmentMzs.length];

      // The charge for slot i is i % stride + 1, and the peak is i / stride.
      for(int i = 0; i < lowerFragMz.length; ++i) {
         int charge = i % minPeptideCharge + 1;
         float mzEfRef = record.peakMz[i / minPeptideCharge];
         float errorToConsider = (float)charge
               * (mzEfRef
               - (float)this
               .applyMassError((double)mzEfRef, -this.config.fragmentMassTolerance));
         // Fragment error and precursor tolerance combine in quadrature through Math.hypot. The
         // fragment error is multiplied by charge because the peak's m/z error scales with it.
         // Example: 0.01 and 0.02 give a half-width of about 0.0224.
         lowerFragMz[i] = fragmentMzs[i] - (float)Math.hypot(errorToConsider, absoluteErrorPpm);
         errorToConsider = (float)charge
               * ((float)this.applyMassError(
               (double)mzEfRef, this.config.fragmentMassTolerance) - mzEfRef);
         // The upper side is computed on its own because a ppm fragment error differs slightly
         // above and below the peak.
         upperFragMz[i] = fragmentMzs[i] + (float)Math.hypot(errorToConsider, absoluteErrorPpm);
      }

      // for each bin keep the peak with the higher intensity
      HashMap<Integer, Integer> shiftToPeak = new HashMap<>();

      for(int i = 0; i < fragmentMzs.length; ++i) {
         // Bin span covers the whole window, clamped to 0 and binCount-1, so one expanded peak can
         // claim several bins.
         int shiftIdx = Math.max(0, (int)(lowerFragMz[i] / this.config.binWidth));
         int endShiftIdx = Math.min(this.index.binCount - 1,
               (int)(upperFragMz[i] / this.config.binWidth));

         for(int shiftBin = shiftIdx; shiftBin <= endShiftIdx; ++shiftBin) {
            // merge passes the stored index first and the new one second. The new index wins only
            // when its peak is strictly more intense, so ties keep the one seen first.
            shiftToPeak.merge(shiftBin, i, (keyX, valX) -> record.peakIntensities[keyX / minPeptideCharge]
                  < record.peakIntensities[valX / minPeptideCharge] ? valX : keyX);
         }
      }

      // Bin number goes in the high word and the expanded index in the low word, so sorting orders
      // entries by bin whatever the HashMap iteration order was.
      long[] shiftTimePeak = new long[shiftToPeak.size()];
      int entryCount = shiftTimePeak.length;
      int entryIndex = 0;
      for (Map.Entry<Integer, Integer> entry : shiftToPeak.entrySet()) {
         shiftTimePeak[entryIndex++] = (long) entry.getKey().intValue() << 32 | entry.getValue().intValue();
      }

      // Sorted keys make slot i follow increasing bin number.
      Arrays.sort(shiftTimePeak);
      int[] shiftIndices = new int[entryCount];
      int[] lowerCharges = new int[entryCount];
      int[] upperCharges = new int[entryCount];
      int[] startIndices = new int[entryCount];
      int[] endIndices = new int[entryCount];
      byte[] charges = new byte[entryCount];
      long[][] fragCharges = new long[entryCount][];

      // Each slot gets its expanded index, its row, its scaled window edges and its charge.
      for(int i = 0; i < entryCount; ++i) {
         long packed = shiftTimePeak[i];
         int binIndex = (int)(packed >>> 32);
         int shiftIndex = (int) packed;
         shiftIndices[i] = shiftIndex;
         // Candidate rows come from decoyFragmentIndex, not the fragmentIndex used for regular
         // matches.
         fragCharges[i] = ((FragmentIndexer) this.index).decoyFragmentIndex[binIndex];
         // Window edges are stored as offsets from the bin's lower edge, at 128 steps per bin
         // width, truncated toward zero. They can be below 0 or above 128 when the window runs
         // past the bin. Example: width 0.1, bin 1000, window 100.03 to 100.07 gives 38 and 89.
         lowerCharges[i] = (int) (128.0 * ((lowerFragMz[shiftIndex] - binIndex * this.config.binWidth)
               / this.config.binWidth));
         upperCharges[i] = (int) (128.0 * ((upperFragMz[shiftIndex] - binIndex * this.config.binWidth)
               / this.config.binWidth));
         // Charge comes back from the expanded index as i % stride + 1.
         charges[i] = (byte)(shiftIndex % minPeptideCharge + 1);
      }

      // startIndices and endIndices are returned zeroed; the search loops set them for each offset
      // before any walk.
      return new Candidates(entryCount, shiftIndices, lowerCharges, upperCharges, startIndices, endIndices,
            charges, fragCharges);
   }

   /**
    * Searches one spectrum over every precursor charge and configured offset and returns the
    * ScoreModel holding the kept matches. Each charge and offset gives a peptide mass range. Each
    * bin's fragment row is then walked in blocks of minPeptideCharge peptides, tallying regular
    * matches and, with localizeDeltaMass, packed keys for the site scorer. A spectrum without
    * peaks returns an empty model.
    */
   ScoreModel searchSpectrum(PeakSpectrum record, int minPeptideCharge) {
      boolean useChargeRange;
      // A recorded charge other than -1 or 0 is searched alone unless overrideCharge is set;
      // otherwise the configured low-to-high range is used.
      if (!this.config.overrideCharge && record.charge != -1 && record.charge != 0) {
         useChargeRange = false;
      } else {
         useChargeRange = true;
      }

      // Returned untouched when peakMz is null or empty.
      ScoreModel resultPsm = new ScoreModel(record, this.config);
      if (record.peakMz != null && record.peakMz.length != 0) {
         // The alternate model exists only with localization on. Later it may replace resultPsm or
         // be merged into it.
         ScoreModel alternateResultPsm = this.config.localizeDeltaMass ? new ScoreModel(record, this.config) : null;

         byte precursorCharge;
         byte maxPrecursorCharge;
         if (useChargeRange) {
            precursorCharge = this.config.precursorChargeLow;
            maxPrecursorCharge = this.config.precursorChargeHigh;
         } else {
            precursorCharge = record.charge;
            maxPrecursorCharge = record.charge;
         }

         // Fragment charges go up to one below the highest precursor charge, capped by
         // maxFragmentCharge and never below 1. Example: charge 3 with cap 2 gives 2; charge 1
         // gives 1.
         int maxPeptideCharge = Math.max(1, Math.min(maxPrecursorCharge - 1, this.config.maxFragmentCharge));
         // The stride is maxPeptideCharge: slot i*stride + charge-1 holds peak i at that charge,
         // and dividing a slot by the stride gives back the peak.
         float[] fragmentMzs = new float[maxPeptideCharge * record.peakMz.length];

         for(int i = 0; i < record.peakMz.length; ++i) {
            for(int charge = 1; charge <= maxPeptideCharge; ++charge) {
               // Neutral fragment mass is charge times (m/z minus the proton mass). Example: 500.5
               // at charge 2 gives about 998.99.
               fragmentMzs[i * maxPeptideCharge + charge - 1] = (float)charge
                     * (record.peakMz[i] - 1.0072764F);
            }
         }

         float[] lowerFragMz = new float[fragmentMzs.length];
         float[] upperFragMz = new float[fragmentMzs.length];

         for(int i = 0; i < lowerFragMz.length; ++i) {
            // Each side goes through applyMassError on its own, since a ppm tolerance scales with
            // the mass and an absolute one does not.
            lowerFragMz[i] = (float)this.applyMassError((double) fragmentMzs[i], -this.config.fragmentMassTolerance);
            upperFragMz[i] = (float)this.applyMassError(
                  (double) fragmentMzs[i], this.config.fragmentMassTolerance);
         }

         // for each bin keep the peak with the higher intensity
         HashMap<Integer, Integer> shiftToPeak = new HashMap<>();

         for(int i = 0; i < fragmentMzs.length; ++i) {
            // Each expanded index claims every bin its window touches, clamped to the index's bin
            // range.
            int shiftIndex = Math.max(0, (int)(lowerFragMz[i] / this.config.binWidth));
            int endShiftIndex = Math.min(this.index.binCount - 1,
                  (int)(upperFragMz[i] / this.config.binWidth));

            for(int shiftBin = shiftIndex; shiftBin <= endShiftIndex; ++shiftBin) {
               // Same tie rule as in buildCandidates: the stored peak is replaced only by a
               // strictly more intense one.
               shiftToPeak.merge(shiftBin, i, (key, valX) -> record.peakIntensities[key / maxPeptideCharge]
                     < record.peakIntensities[valX / maxPeptideCharge] ? valX : key);
            }
         }

         long[] shiftTimePeak = new long[shiftToPeak.size()];
         int entryCount = shiftTimePeak.length;
         int entryIndex = 0;
         for (Map.Entry<Integer, Integer> entry : shiftToPeak.entrySet()) {
            // Bin in the high word and expanded index in the low word, so the sort below groups
            // entries by bin.
            shiftTimePeak[entryIndex++] = (long) entry.getKey().intValue() << 32 | entry.getValue().intValue();
         }

         // After sorting, the per-bin arrays below follow increasing bin number.
         Arrays.sort(shiftTimePeak);
         // Parallel arrays with one slot per kept bin: charge, fragment mass, expanded index,
         // scaled window edges, row cursors and the bin's fragment row.
         byte[] charges = new byte[entryCount];
         float[] fragmentMasses = new float[entryCount];
         int[] fragmentIndices = new int[entryCount];
         int[] lowerCharges = new int[entryCount];
         int[] upperCharges = new int[entryCount];
         int[] startIndices = new int[entryCount];
         int[] endIndices = new int[entryCount];
         long[][] fragCharges = new long[entryCount][];

         for(int i = 0; i < entryCount; ++i) {
            long packed = shiftTimePeak[i];
            int binIndex = (int)(packed >>> 32);
            int shiftIndex = (int) packed;
            fragmentIndices[i] = shiftIndex;
            // Regular rows come from fragmentIndex. Each entry has a peptide position and an
            // ionType value that is compared against the scaled edges below.
            fragCharges[i] = ((FragmentIndexer) this.index).fragmentIndex[binIndex];
            // Edges are offsets from the bin's lower edge at 128 steps per bin width and may fall
            // outside 0-128 when the window crosses a bin boundary.
            lowerCharges[i] = (int) (128.0 * ((lowerFragMz[shiftIndex] - binIndex * this.config.binWidth)
                  / this.config.binWidth));
            upperCharges[i] = (int) (128.0 * ((upperFragMz[shiftIndex] - binIndex * this.config.binWidth)
                  / this.config.binWidth));
            // Kept so the fragment's mass can be compared with the parent bound during the walk.
            fragmentMasses[i] = fragmentMzs[shiftIndex];
            charges[i] = (byte)(shiftIndex % maxPeptideCharge + 1);
         }

         // Packed match buffer shared across blocks. It starts at 4096 keys and doubles when
         // needed; only the first runLength keys are valid.
         long[] fragmentsOfPsms = this.config.localizeDeltaMass ? new long[4096] : null;
         int runLength = 0;
         // Per-block tallies with two slots per peptide: 2*slot for N-terminal ions and 2*slot+1
         // for the rest. minPeptideCharge is the block size here.
         short[] bestPeptideIntens = new short[2 * minPeptideCharge];
         int[] bestPeptideIntensInt = new int[2 * minPeptideCharge];
         // One counter per peptide slot for ions flagged isImmonium.
         short[] bestNTerminusBest = new short[minPeptideCharge];
         // The Total tallies also take candidate-row matches in the localization pass; the plain
         // tallies take regular matches only.
         short[] bestPeptideTotalIntens = new short[2 * minPeptideCharge];
         int[] bestPeptideTotalIntensInt = new int[2 * minPeptideCharge];
         // Buffers are allocated once per spectrum and reused for every charge, offset and block.
         for(int charge = precursorCharge; charge <= maxPrecursorCharge; ++charge) {
            // Fragment charge cap for this precursor charge: charge-1, at least 1, capped by
            // maxFragmentCharge.
            int maxParentCharge = Math.min(Math.max(1, charge - 1), this.config.maxFragmentCharge);

            // Each offset gives its own peptide mass range and its own walk over all bins.
            for(int offsetIndex = 0; offsetIndex < this.config.offsets.length; ++offsetIndex) {
               double precursorMz;
               // With dataType above 0, the isolation window's upper edge replaces the selected
               // m/z.
               if (this.config.dataType > 0) {
                  precursorMz = record.isolationHigh;
               } else {
                  precursorMz = record.selectedMz;
               }

               // Neutral precursor mass at this charge. Example: m/z 751.0 at charge 2 gives about
               // 1499.99.
               float adjMass = (float)((precursorMz - 1.0072764158248901D) * charge);
               // Precursor half-width that each offset's size is compared with below. Example in
               // absolute units: massOffset 0 and precursorMassUpper 20 give about 20.
               double errorInUse = Math.abs(this.applyMassError(this.config.massOffset + adjMass,
                     this.config.precursorMassUpper) - adjMass + 1.0E-8D);
               float lowerFragMass;
               float upperFragMass;
               // In isolation mode the peptide range follows the isolation window minus terminal
               // masses and the offset.
               if (this.config.dataType > 0) {
                  lowerFragMass = (float)charge * (record.isolationLow - 1.0072764F)
                        - this.config.nTermMass - this.config.cTermMass - this.config.offsets[offsetIndex];
                  upperFragMass = (float)charge * (record.isolationHigh - 1.0072764F)
                        - this.config.nTermMass - this.config.cTermMass - this.config.offsets[offsetIndex];
               } else {
                  // Otherwise the neutral mass minus terminals and offset is widened by the
                  // precursor tolerance. The upper bound passes -precursorMassLower, so a lower
                  // tolerance of -20 becomes +20. Example in absolute units: 1500 after terminals,
                  // offset 0 and tolerances -20/20 give 1480 to 1520.
                  lowerFragMass = (float)this.adjustPrecursorMass(
                        adjMass
                              - this.config.nTermMass
                              - this.config.cTermMass
                              - this.config.offsets[offsetIndex],
                        -this.config.precursorMassUpper,
                        adjMass - this.config.nTermMass - this.config.cTermMass,
                        this.config.binnedMode || this.config.isotopeCorrection);
                  upperFragMass = (float)this.adjustPrecursorMass(
                        adjMass
                              - this.config.nTermMass
                              - this.config.cTermMass
                              - this.config.offsets[offsetIndex],
                        -this.config.precursorMassLower,
                        adjMass - this.config.nTermMass - this.config.cTermMass,
                        this.config.binnedMode || this.config.isotopeCorrection);
               }

               // Half-open range [firstPeptide, endPeptide) over the mass-sorted peptide table.
               int firstPeptide = this.lowerBoundFloat(this.index.fragmentTable.masses, lowerFragMass);
               int endPeptide = this.lowerBoundFloat(this.index.fragmentTable.masses, upperFragMass);
               // Reference mass for candidate windows; null in isolation mode, which makes
               // buildCandidates return an empty set.
               Float shiftReferenceMass = adjMass - this.config.shiftOffsets[offsetIndex];
               if (this.config.dataType > 0) {
                  shiftReferenceMass = null;
               }

               // Bound for regular fragments in non-binned mode: the precursor minus the offset.
               float parentIon = adjMass - this.config.offsets[offsetIndex];
               // Candidate windows depend on the charge cap and the reference mass, so they are
               // rebuilt for every offset.
               Candidates candidates = this.config.localizeDeltaMass
                     ? this.buildCandidates(record, minPeptideCharge, maxParentCharge, shiftReferenceMass)
                     : null;

               // Cursors are reset per offset because the peptide range changes; each end cursor
               // is searched from its start cursor.
               for(int j = 0; j < entryCount; ++j) {
                  startIndices[j] = this.lowerBound(fragCharges[j], lowerFragMass);
                  endIndices[j] = this.lowerBoundWindow(fragCharges[j], upperFragMass, startIndices[j]);
               }

               // Candidate cursors are limited to the same peptide mass range.
               if (this.config.localizeDeltaMass) {
                  for(int j = 0; j < candidates.count; ++j) {
                     candidates.startCursor[j] = this.lowerBound(candidates.peptideRows[j], lowerFragMass);
                     candidates.endCursor[j] = this.lowerBoundWindow(candidates.peptideRows[j], upperFragMass,
                           candidates.startCursor[j]);
                  }
               }

               // Peptides are taken in blocks of minPeptideCharge table rows. Cursors carry over
               // between blocks: each walk stops at the first entry of a later block and resumes
               // there. This relies on every row listing peptides in the same order as the table.
               for(int pos = firstPeptide; pos < endPeptide; pos += minPeptideCharge) {
                  if (this.config.localizeDeltaMass) {
                     // Only the used prefix needs clearing, since runLength marks how far it was
                     // written.
                     Arrays.fill(fragmentsOfPsms, 0, runLength, 0L);
                     runLength = 0;
                  }

                  // Tallies are per block; every slot must start at zero.
                  Arrays.fill(bestPeptideIntens, (short)0);
                  Arrays.fill(bestPeptideIntensInt, 0);
                  Arrays.fill(bestNTerminusBest, (short)0);
                  Arrays.fill(bestPeptideTotalIntens, (short)0);
                  Arrays.fill(bestPeptideTotalIntensInt, 0);

                  // Walk each bin's row for entries that belong to this block.
                  for(int j = 0; j < entryCount; ++j) {
                     while (startIndices[j] != endIndices[j]) {
                        FragmentIndex.PackedFragment entry = FragmentIndex.unpackEntry(fragCharges[j][startIndices[j]]);
                        FragmentIndex.FragmentIon ionType = this.config.ionTypes[entry.charge];
                        // Status: 2 for isImmonium ions, 0 for N-terminal ions and 1 otherwise.
                        byte ionTypeId = (byte)(ionType.isImmonium ? 2 : (ionType.isNTerminal ? 0 : 1));
                        // First entry past this block: stop and leave the cursor here for the next
                        // block.
                        if (entry.position >= pos + minPeptideCharge) {
                           break;
                        }

                        // Binned mode bounds the fragment by the peptide's own mass plus terminal
                        // masses; otherwise the bound is the precursor minus the offset.
                        double massToConsider = this.config.binnedMode
                              ? (double)(this.config.nTermMass
                                    + this.config.cTermMass
                                    + this.index.fragmentTable.masses[entry.position])
                              : parentIon;
                        // An entry counts when its ionType value lies inside the peak's scaled
                        // window, the fragment mass is within the bound plus the ion's massOffset,
                        // and the fragment charge is allowed for this precursor charge.
                        if (lowerCharges[j] <= entry.ionType && entry.ionType <= upperCharges[j]
                              && fragmentMasses[j] <= massToConsider + ionType.massOffset
                              && charges[j] <= maxParentCharge) {
                           // For a shifted peptide, meaning a delta outside tolerance in binned
                           // mode or an offset above errorInUse otherwise, only peptides flagged
                           // in modFlags keep their matches.
                           if (this.config.storeSiteFlags && (this.config.binnedMode || this.config.isotopeCorrection)) {
                              boolean outsideWindow;
                              if (this.config.binnedMode) {
                                 double deltaMass = adjMass - this.config.nTermMass - this.config.cTermMass
                                       - this.index.fragmentTable.masses[entry.position];
                                 outsideWindow = !this.config.isWithinMassTolerance(deltaMass);
                              } else {
                                 outsideWindow = Math.abs(this.config.offsets[offsetIndex]) > errorInUse;
                              }

                              // A skipped entry still moves the cursor forward, or the walk would
                              // stop on it.
                              if (outsideWindow && !this.index.fragmentTable.modFlags[entry.position]) {
                                 ++startIndices[j];
                                 continue;
                              }
                           }

                           // Dividing by the stride gives the peak behind this expanded index,
                           // whose scaled intensity is added.
                           int peakIndex = fragmentIndices[j] / maxPeptideCharge;
                           byte scoreSlot = ionTypeId == 2 ? (byte) 1 : ionTypeId;
                           // entry.position - pos is the slot within the block, between 0 and
                           // minPeptideCharge-1, because earlier entries were used up in earlier
                           // blocks. isImmonium ions share slot 1.
                           bestPeptideIntens[2 * (entry.position - pos) + scoreSlot] += 1;
                           bestPeptideIntensInt[2 * (entry.position - pos) + scoreSlot] += record.intensityScaled[peakIndex];
                           // isImmonium ions are counted again per peptide in their own counter.
                           if (ionType.isImmonium) {
                              bestNTerminusBest[entry.position - pos] += 1;
                           }

                           // The Total tallies get the same regular matches, so they are at least
                           // as large as the plain ones.
                           bestPeptideTotalIntens[2 * (entry.position - pos) + scoreSlot] += 1;
                           bestPeptideTotalIntensInt[2 * (entry.position - pos) + scoreSlot] += record.intensityScaled[peakIndex];
                           if (this.config.localizeDeltaMass) {
                              // Grows before writing once only one free slot remains; doubling
                              // keeps the copying cost low as the buffer grows.
                              if (runLength + 1 == fragmentsOfPsms.length) {
                                 fragmentsOfPsms = Arrays.copyOf(fragmentsOfPsms, fragmentsOfPsms.length << 1);
                              }

                              // Regular key: peptide row, peak number, status 0 or 1, or 4 for
                              // isImmonium ions, which collectScore counts as unassigned. The
                              // entry's endIndex is the site column and the fragment charge the
                              // group.
                              fragmentsOfPsms[runLength++] = this.encodeKey(
                                    entry.position,
                                    (short)peakIndex,
                                    ionTypeId == 2 ? (byte)4 : ionTypeId,
                                    entry.endIndex,
                                    charges[j]);
                           }
                        }

                        // Every entry reached here advances the cursor, matched or not.
                        ++startIndices[j];
                     }
                  }

                  // Second pass over the complementary candidate rows. Matches feed only the Total
                  // tallies and the key buffer, with status 2 or 3, the shifted rows in
                  // collectScore.
                  if (this.config.localizeDeltaMass) {
                     for(int j = 0; j < candidates.peptideRows.length; ++j) {
                        while (candidates.startCursor[j] != candidates.endCursor[j]) {
                           FragmentIndex.PackedFragment entry = FragmentIndex.unpackEntry(
                                 candidates.peptideRows[j][candidates.startCursor[j]]);
                           // Same block rule as the regular walk.
                           if (entry.position >= pos + minPeptideCharge) {
                              break;
                           }

                           // Only the scaled window is checked here; there is no mass bound or
                           // charge check.
                           if (candidates.lowerBounds[j] <= entry.ionType
                                 && entry.ionType <= candidates.upperBounds[j]) {
                              if (this.config.storeSiteFlags && (this.config.binnedMode || this.config.isotopeCorrection)) {
                                 boolean outsideWindow;
                                 if (this.config.binnedMode) {
                                    double deltaMass = adjMass - this.config.nTermMass - this.config.cTermMass
                                          - this.index.fragmentTable.masses[entry.position];
                                    outsideWindow = !this.config.isWithinMassTolerance(deltaMass);
                                 } else {
                                    outsideWindow = Math.abs(this.config.offsets[offsetIndex]) > errorInUse;
                                 }

                                 if (outsideWindow && !this.index.fragmentTable.modFlags[entry.position]) {
                                    ++candidates.startCursor[j];
                                    continue;
                                 }
                              }

                              // Candidate indices were expanded with stride maxParentCharge in
                              // buildCandidates, so the same stride gives back the peak.
                              int intensityIndex = candidates.fragmentIndices[j] / maxParentCharge;
                              // isImmonium ions are not split out here: only N-terminal versus the
                              // rest.
                              byte ionTypeId = (byte)(this.config.ionTypes[entry.charge].isNTerminal ? 0 : 1);
                              bestPeptideTotalIntens[2 * (entry.position - pos) + ionTypeId] += 1;
                              bestPeptideTotalIntensInt[2 * (entry.position - pos) + ionTypeId] += record.intensityScaled[intensityIndex];
                              // Same growth rule as for regular keys.
                              if (runLength + 1 == fragmentsOfPsms.length) {
                                 fragmentsOfPsms = Arrays.copyOf(fragmentsOfPsms, fragmentsOfPsms.length << 1);
                              }

                              // Status 2 + ionTypeId puts candidate matches in rows 2 and 3 of the
                              // site tables.
                              fragmentsOfPsms[runLength++] = this.encodeKey(
                                    entry.position,
                                    (short)intensityIndex,
                                    (byte)(2 + ionTypeId),
                                    entry.endIndex,
                                    candidates.charges[j]);
                           }

                           // The cursor moves on whether or not the entry matched.
                           ++candidates.startCursor[j];
                        }
                     }
                  }

                  // The last block may be partial; this keeps slots inside [firstPeptide,
                  // endPeptide).
                  int peptideMaxi = Math.min(minPeptideCharge, endPeptide - pos);

                  for(int slot = 0; slot < peptideMaxi; ++slot) {
                     // Only peptides with at least minFragmentsModelling regular matches are
                     // scored; candidate matches do not count toward this.
                     if (bestPeptideIntens[2 * slot] + bestPeptideIntens[2 * slot + 1] >= this.config.minFragmentsModelling) {
                        float deltaMass = adjMass - this.config.nTermMass - this.config.cTermMass
                              - this.index.fragmentTable.masses[pos + slot];
                        // Precursor tolerance for this peptide: absolute when precursorTrueUnits
                        // is 0, else ppm of the peptide mass. Example: 20 ppm of 1500 gives 0.03.
                        float explicitTolerance = (float) (this.config.precursorTrueUnits == 0
                              ? this.config.precursorTrueTolerance
                              : this.index.fragmentTable.masses[pos + slot] * this.config.precursorTrueTolerance * 1.0E-6D);
                        // Offsets come in runs of isotopeSteps.length entries per base offset, so
                        // integer division picks the base. Example: 3 steps and offsetIndex 7 give
                        // baseOffsets[2].
                        float effectiveDeltaMass = this.config.binnedMode
                              ? deltaMass
                              : this.config.baseOffsets[offsetIndex / this.config.isotopeSteps.length];
                        // errorInUse is the window computeMask compares the offset against when
                        // binned mode is off.
                        boolean[] mask = this.computeMask(deltaMass, offsetIndex, errorInUse, pos, slot);
                        // A non-null mask with no allowed site drops the peptide.
                        if (mask == null || !this.isEmptyMask(mask)) {
                           // The main model gets the Total tallies and the packed keys used for
                           // site localization.
                           resultPsm.considerPsm(
                                 pos + slot,
                                 charge,
                                 bestPeptideIntens[2 * slot],
                                 bestPeptideIntens[2 * slot + 1],
                                 bestPeptideIntensInt[2 * slot],
                                 bestPeptideIntensInt[2 * slot + 1],
                                 adjMass - this.config.nTermMass - this.config.cTermMass
                                       - this.config.shiftOffsets[offsetIndex],
                                 this.index.fragmentTable.masses[pos + slot],
                                 this.index.fragmentTable.peptideLengths,
                                 bestPeptideTotalIntens[2 * slot],
                                 bestPeptideTotalIntens[2 * slot + 1],
                                 bestPeptideTotalIntensInt[2 * slot],
                                 bestPeptideTotalIntensInt[2 * slot + 1],
                                 fragmentsOfPsms,
                                 runLength,
                                 record.intensityScaled,
                                 this.config.localizeDeltaMass,
                                 effectiveDeltaMass,
                                 explicitTolerance,
                                 mask,
                                 this.index.fragmentTable,
                                 bestNTerminusBest[slot]);
                           // The alternate model gets the plain tallies in both tally positions,
                           // the peptide mass and the shifted precursor mass in swapped positions,
                           // and no key buffer (null, -1, null, false).
                           if (alternateResultPsm != null) {
                              alternateResultPsm.considerPsm(
                                    pos + slot,
                                    charge,
                                    bestPeptideIntens[2 * slot],
                                    bestPeptideIntens[2 * slot + 1],
                                    bestPeptideIntensInt[2 * slot],
                                    bestPeptideIntensInt[2 * slot + 1],
                                    this.index.fragmentTable.masses[pos + slot],
                                    adjMass - this.config.nTermMass - this.config.cTermMass
                                          - this.config.shiftOffsets[offsetIndex],
                                    this.index.fragmentTable.peptideLengths,
                                    bestPeptideIntens[2 * slot],
                                    bestPeptideIntens[2 * slot + 1],
                                    bestPeptideIntensInt[2 * slot],
                                    bestPeptideIntensInt[2 * slot + 1],
                                    null,
                                    -1,
                                    null,
                                    false,
                                    effectiveDeltaMass,
                                    explicitTolerance,
                                    mask,
                                    this.index.fragmentTable,
                                    bestNTerminusBest[slot]);
                           }
                        }
                     }
                  }
               }
            }
         }

         // rebuild the queues without duplicate entries
         if (resultPsm.mainQueue != null && resultPsm.mainQueue.size > 0) {
            // Each distinct key is pushed into a new heap of the same capacity, so heap order is
            // rebuilt from scratch.
            LongHashSet uniques = new LongHashSet(Arrays.copyOf(resultPsm.mainQueue.heap, resultPsm.mainQueue.size));
            resultPsm.mainQueue = new LongMinHeap(resultPsm.mainQueue.capacity);
            uniques.forEach((longX) -> resultPsm.mainQueue.push(longX));
         }

         // The secondary queue is cleaned the same way.
         if (resultPsm.secondaryQueue != null && resultPsm.secondaryQueue.size > 0) {
            LongHashSet uniques = new LongHashSet(Arrays.copyOf(resultPsm.secondaryQueue.heap, resultPsm.secondaryQueue.size));
            resultPsm.secondaryQueue = new LongMinHeap(resultPsm.secondaryQueue.capacity);
            uniques.forEach((longX) -> resultPsm.secondaryQueue.push(longX));
         }

         // The alternate model's queues are cleaned as well before they are compared.
         if (alternateResultPsm != null) {
            if (alternateResultPsm.mainQueue != null && alternateResultPsm.mainQueue.size > 0) {
               LongHashSet uniques = new LongHashSet(Arrays.copyOf(alternateResultPsm.mainQueue.heap, alternateResultPsm.mainQueue.size));
               alternateResultPsm.mainQueue = new LongMinHeap(alternateResultPsm.mainQueue.capacity);
               uniques.forEach((longX) -> alternateResultPsm.mainQueue.push(longX));
            }

            if (alternateResultPsm.secondaryQueue != null && alternateResultPsm.secondaryQueue.size > 0) {
               LongHashSet uniques = new LongHashSet(Arrays.copyOf(alternateResultPsm.secondaryQueue.heap, alternateResultPsm.secondaryQueue.size));
               alternateResultPsm.secondaryQueue = new LongMinHeap(alternateResultPsm.secondaryQueue.capacity);
               uniques.forEach((longX) -> alternateResultPsm.secondaryQueue.push(longX));
            }
         }

         // Decides whether the alternate model replaces the main one. Bits 32-34 of its best key
         // are read as the charge and the low 32 bits as the peptide row.
         if (alternateResultPsm != null && alternateResultPsm.mainQueue != null && alternateResultPsm.mainQueue.size > 0) {
            long bestIndexMain = Arrays.stream(alternateResultPsm.mainQueue.heap, 0, alternateResultPsm.mainQueue.size).max().getAsLong();
            // Difference between the precursor at that charge and the peptide plus terminal
            // masses.
            double ntermDiff = (record.selectedMz - 1.0072764158248901D) * (bestIndexMain >> 32 & 7L)
                  - (this.index.fragmentTable.masses[(int) bestIndexMain]
                  + this.config.nTermMass
                  + this.config.cTermMass);
            boolean ntermInWindow = this.config.isWithinMassTolerance(ntermDiff);
            // 0 when the main queue is empty.
            long bestResultKey = Arrays.stream(resultPsm.mainQueue.heap, 0, resultPsm.mainQueue.size).max().orElseGet(() -> 0L);

            boolean useAlternate;
            // The alternate wins when that difference is within tolerance, or when preferOuter is
            // set and its best key is larger than the main model's best. Example: difference out
            // of tolerance with preferOuter off keeps the main model.
            if (!ntermInWindow && (!this.config.preferOuter || bestIndexMain <= bestResultKey)) {
               useAlternate = false;
            } else {
               useAlternate = true;
            }

            if (useAlternate) {
               return alternateResultPsm;
            }
         }

         // Otherwise, with preferOuter, both main queues are merged.
         if (this.config.preferOuter && alternateResultPsm != null && alternateResultPsm.mainQueue != null && resultPsm.mainQueue != null) {
            LongStream pmain = Arrays.stream(resultPsm.mainQueue.heap, 0, resultPsm.mainQueue.size).sorted();
            LongStream smain = Arrays.stream(alternateResultPsm.mainQueue.heap, 0, alternateResultPsm.mainQueue.size).sorted();
            HashMap<Integer, Long> best = new HashMap<>();
            // Keys are grouped by their low 32 bits, the peptide row, and only the largest key per
            // row is kept.
            LongStream.concat(pmain, smain).forEach((k) -> best.compute((int)k,
                  (key, val) -> val == null ? k : Math.max(k, val.longValue())));
            // The merged heap gets twice the main queue's capacity.
            resultPsm.mainQueue = new LongMinHeap(resultPsm.mainQueue.capacity << 1);
            best.values().forEach(resultPsm.mainQueue::push);
         }

         return resultPsm;
      } else {
         return resultPsm;
      }
   }

   /**
    * Same pipeline as searchSpectrum with labile and variant handling. Offsets rejected by
    * passesGlycanFilter are skipped. isImmonium ions must sit between the parent bound and the
    * shift reference. When labileSearchMode is not OFF, shifted peptides need modFlags and, with a
    * glycan window, a glycanLabile spectrum, while unshifted peptides drop ammonia-loss ions.
    * Variant ions feed only the Total tallies and are packed with status ionTypeId + 2.
    */
   ScoreModel searchWithFlags(PeakSpectrum record, int minPeptideCharge) {
      boolean useChargeRange;
      if (!this.config.overrideCharge && record.charge != -1 && record.charge != 0) {
         useChargeRange = false;
      } else {
         useChargeRange = true;
      }

      ScoreModel resultPsm = new ScoreModel(record, this.config);
      if (record.peakMz != null && record.peakMz.length != 0) {
         ScoreModel alternateResultPsm = this.config.localizeDeltaMass ? new ScoreModel(record, this.config) : null;

         byte precursorCharge;
         byte maxPrecursorCharge;
         if (useChargeRange) {
            precursorCharge = this.config.precursorChargeLow;
            maxPrecursorCharge = this.config.precursorChargeHigh;
         } else {
            precursorCharge = record.charge;
            maxPrecursorCharge = record.charge;
         }

         int maxPeptideCharge = Math.max(1, Math.min(maxPrecursorCharge - 1, this.config.maxFragmentCharge));
         float[] fragmentMzs = new float[maxPeptideCharge * record.peakMz.length];

         for(int i = 0; i < record.peakMz.length; ++i) {
            for(int charge = 1; charge <= maxPeptideCharge; ++charge) {
               fragmentMzs[i * maxPeptideCharge + charge - 1] = (float)charge
                     * (record.peakMz[i] - 1.0072764F);
            }
         }

         float[] lowerFragMz = new float[fragmentMzs.length];
         float[] upperFragMz = new float[fragmentMzs.length];

         for(int i = 0; i < lowerFragMz.length; ++i) {
            lowerFragMz[i] = (float)this.applyMassError((double) fragmentMzs[i], -this.config.fragmentMassTolerance);
            upperFragMz[i] = (float)this.applyMassError((double) fragmentMzs[i],
                  this.config.fragmentMassTolerance);
         }

         // for each bin keep the peak with the higher intensity
         HashMap<Integer, Integer> shiftToPeak = new HashMap<>();

         for(int i = 0; i < fragmentMzs.length; ++i) {
            int shiftIndex = Math.max(0, (int)(lowerFragMz[i] / this.config.binWidth));
            int endShiftIndex = Math.min(this.index.binCount - 1,
                  (int)(upperFragMz[i] / this.config.binWidth));

            for(int shiftBin = shiftIndex; shiftBin <= endShiftIndex; ++shiftBin) {
               shiftToPeak.merge(shiftBin, i, (key, valX) -> record.peakIntensities[key / maxPeptideCharge]
                     < record.peakIntensities[valX / maxPeptideCharge] ? valX : key);
            }
         }

         long[] shiftTimePeak = new long[shiftToPeak.size()];
         int entryCount = shiftTimePeak.length;
         int entryIndex = 0;
         for (Map.Entry<Integer, Integer> entry : shiftToPeak.entrySet()) {
            shiftTimePeak[entryIndex++] = (long) entry.getKey().intValue() << 32 | entry.getValue().intValue();
         }

         Arrays.sort(shiftTimePeak);
         byte[] charges = new byte[entryCount];
         float[] fragmentMasses = new float[entryCount];
         int[] fragmentIndices = new int[entryCount];
         int[] lowerCharges = new int[entryCount];
         int[] upperCharges = new int[entryCount];
         int[] startIndices = new int[entryCount];
         int[] endIndices = new int[entryCount];
         long[][] fragCharges = new long[entryCount][];

         for(int i = 0; i < entryCount; ++i) {
            long packed = shiftTimePeak[i];
            int binIndex = (int)(packed >>> 32);
            int shiftIndex = (int) packed;
            fragmentIndices[i] = shiftIndex;
            fragCharges[i] = ((FragmentIndexer) this.index).fragmentIndex[binIndex];
            lowerCharges[i] = (int) (128.0 * ((lowerFragMz[shiftIndex] - binIndex * this.config.binWidth)
                  / this.config.binWidth));
            upperCharges[i] = (int) (128.0 * ((upperFragMz[shiftIndex] - binIndex * this.config.binWidth)
                  / this.config.binWidth));
            fragmentMasses[i] = fragmentMzs[shiftIndex];
            charges[i] = (byte)(shiftIndex % maxPeptideCharge + 1);
         }

         long[] fragmentsOfPsms = this.config.localizeDeltaMass ? new long[4096] : null;
         int runLength = 0;
         short[] bestPeptideIntens = new short[2 * minPeptideCharge];
         int[] bestPeptideIntensInt = new int[2 * minPeptideCharge];
         short[] bestNTerminusBest = new short[minPeptideCharge];
         short[] bestPeptideTotalIntens = new short[2 * minPeptideCharge];
         int[] bestPeptideTotalIntensInt = new int[2 * minPeptideCharge];
         for(int charge = precursorCharge; charge <= maxPrecursorCharge; ++charge) {
            int maxParentCharge = Math.min(Math.max(1, charge - 1), this.config.maxFragmentCharge);

            for(int offsetIndex = 0; offsetIndex < this.config.offsets.length; ++offsetIndex) {
               // Always built from selectedMz here, whatever dataType is.
               float adjMass = (float)((record.selectedMz - 1.0072764158248901D) * charge);
               // Neutral mass minus terminals and the offset, the center of the peptide window.
               float absoluteMassError = adjMass - this.config.nTermMass - this.config.cTermMass
                     - this.config.offsets[offsetIndex];
               double errorInUse = Math.abs(this.applyMassError(this.config.massOffset + adjMass,
                     this.config.precursorMassUpper) - adjMass + 1.0E-8D);
               // The offset itself is the mass error tested, so in NGLYCAN or LABILE mode with a
               // glycan window, an unflagged spectrum only searches offsets within errorInUse.
               if (!this.passesGlycanFilter(this.config.offsets[offsetIndex], this.config, record, errorInUse)) {
                  continue;
               }

               float lowerFragMass;
               float upperFragMass;
               // Isolation mode uses the window edges directly; otherwise adjustPrecursorMass
               // widens the center as in searchSpectrum.
               if (this.config.dataType > 0) {
                  lowerFragMass = (float)charge * (record.isolationLow - 1.0072764F)
                        - this.config.nTermMass - this.config.cTermMass - this.config.offsets[offsetIndex];
                  upperFragMass = (float)charge * (record.isolationHigh - 1.0072764F)
                        - this.config.nTermMass - this.config.cTermMass - this.config.offsets[offsetIndex];
               } else {
                  lowerFragMass = (float)this.adjustPrecursorMass(absoluteMassError,
                        -this.config.precursorMassUpper,
                        adjMass - this.config.nTermMass - this.config.cTermMass,
                        this.config.binnedMode || this.config.isotopeCorrection);
                  upperFragMass = (float)this.adjustPrecursorMass(absoluteMassError,
                        -this.config.precursorMassLower,
                        adjMass - this.config.nTermMass - this.config.cTermMass,
                        this.config.binnedMode || this.config.isotopeCorrection);
               }

               int firstPeptide = this.lowerBoundFloat(this.index.fragmentTable.masses, lowerFragMass);
               int endPeptide = this.lowerBoundFloat(this.index.fragmentTable.masses, upperFragMass);
               // Null in isolation mode, which both empties the candidate set and lifts the upper
               // limit on isImmonium fragments.
               Float shiftReferenceMass = adjMass - this.config.shiftOffsets[offsetIndex];
               if (this.config.dataType > 0) {
                  shiftReferenceMass = null;
               }

               float parentIon = adjMass - this.config.offsets[offsetIndex];
               Candidates candidates = this.config.localizeDeltaMass
                     ? this.buildCandidates(record, minPeptideCharge, maxParentCharge, shiftReferenceMass)
                     : null;

               for(int j = 0; j < entryCount; ++j) {
                  startIndices[j] = this.lowerBound(fragCharges[j], lowerFragMass);
                  endIndices[j] = this.lowerBoundWindow(fragCharges[j], upperFragMass, startIndices[j]);
               }

               if (this.config.localizeDeltaMass) {
                  for(int j = 0; j < candidates.count; ++j) {
                     candidates.startCursor[j] = this.lowerBound(candidates.peptideRows[j], lowerFragMass);
                     candidates.endCursor[j] = this.lowerBoundWindow(candidates.peptideRows[j], upperFragMass,
                           candidates.startCursor[j]);
                  }
               }

               // Blocks and cursors work as in searchSpectrum.
               for(int pos = firstPeptide; pos < endPeptide; pos += minPeptideCharge) {
                  if (this.config.localizeDeltaMass) {
                     Arrays.fill(fragmentsOfPsms, 0, runLength, 0L);
                     runLength = 0;
                  }

                  Arrays.fill(bestPeptideIntens, (short)0);
                  Arrays.fill(bestPeptideIntensInt, 0);
                  Arrays.fill(bestNTerminusBest, (short)0);
                  Arrays.fill(bestPeptideTotalIntens, (short)0);
                  Arrays.fill(bestPeptideTotalIntensInt, 0);

                  for(int j = 0; j < entryCount; ++j) {
                     while (startIndices[j] != endIndices[j]) {
                        FragmentIndex.PackedFragment entry = FragmentIndex.unpackEntry(fragCharges[j][startIndices[j]]);
                        FragmentIndex.FragmentIon ionType = this.config.ionTypes[entry.charge];
                        // Status as in searchSpectrum: 2 for isImmonium, 0 for N-terminal, 1
                        // otherwise.
                        byte ionTypeId = (byte)(ionType.isImmonium ? 2 : (ionType.isNTerminal ? 0 : 1));
                        if (entry.position >= pos + minPeptideCharge) {
                           break;
                        }

                        // Fixed slack used only in the isImmonium comparisons below.
                        float tolerance = 0.001F;
                        double massToConsider = this.config.binnedMode
                              ? (double)(this.config.nTermMass
                                    + this.config.cTermMass
                                    + this.index.fragmentTable.masses[entry.position])
                              : parentIon;
                        // An isImmonium fragment must be at least as heavy as the bound, within
                        // 0.001, and no heavier than the shift reference when there is one. Its
                        // charge may go up to the full precursor charge. Other ions keep the
                        // searchSpectrum rule: no heavier than the bound plus massOffset, with
                        // charge within the cap.
                        if (lowerCharges[j] <= entry.ionType && entry.ionType <= upperCharges[j]
                              && (ionType.isImmonium
                              ? charges[j] <= charge && massToConsider <= fragmentMasses[j] + tolerance
                              && (shiftReferenceMass == null || fragmentMasses[j] <= shiftReferenceMass.floatValue() + tolerance)
                              : charges[j] <= maxParentCharge && fragmentMasses[j]
                              <= massToConsider + ionType.massOffset)) {
                           // Labile filtering is on in any mode but OFF and does not depend on
                           // storeSiteFlags, unlike searchSpectrum.
                           if (this.config.labileSearchMode != SearchParams.BinMode.OFF) {
                              boolean outsideWindow;
                              if (this.config.binnedMode) {
                                 double deltaMass = adjMass - this.config.nTermMass - this.config.cTermMass
                                       - this.index.fragmentTable.masses[entry.position];
                                 outsideWindow = !this.config.isWithinMassTolerance(deltaMass);
                              } else {
                                 outsideWindow = Math.abs(this.config.offsets[offsetIndex]) > errorInUse;
                              }

                              // Shifted peptide: it must be flagged in modFlags, and with a glycan
                              // window the spectrum must be flagged glycanLabile.
                              if (outsideWindow) {
                                 if (!this.index.fragmentTable.modFlags[entry.position]) {
                                    ++startIndices[j];
                                    continue;
                                 }

                                 if (!record.glycanLabile && this.config.glycanMassWindow > 0.0D) {
                                    ++startIndices[j];
                                    continue;
                                 }
                              } else if (ionType.hasAmmoniaLoss) {
                                 ++startIndices[j];
                                 continue;
                              }
                           }

                           int peakIndex = fragmentIndices[j] / maxPeptideCharge;
                           byte scoreSlot = ionTypeId == 2 ? (byte) 1 : ionTypeId;
                           // Variant ions count toward neither minFragmentsModelling nor the plain
                           // tallies, only the Total ones.
                           if (!ionType.isVariant) {
                              bestPeptideIntens[2 * (entry.position - pos) + scoreSlot] += 1;
                              bestPeptideIntensInt[2 * (entry.position - pos) + scoreSlot] += record.intensityScaled[peakIndex];
                           }

                           // isImmonium ions are counted per peptide even when they are variants.
                           if (ionType.isImmonium) {
                              bestNTerminusBest[entry.position - pos] += 1;
                           }

                           bestPeptideTotalIntens[2 * (entry.position - pos) + scoreSlot] += 1;
                           bestPeptideTotalIntensInt[2 * (entry.position - pos) + scoreSlot] += record.intensityScaled[peakIndex];
                           if (this.config.localizeDeltaMass) {
                              if (runLength + 1 == fragmentsOfPsms.length) {
                                 fragmentsOfPsms = Arrays.copyOf(fragmentsOfPsms, fragmentsOfPsms.length << 1);
                              }

                              // Variant status is ionTypeId + 2, giving 2, 3 or 4 for N-terminal,
                              // other and isImmonium variants. Non-variant isImmonium ions map to
                              // 4 as before.
                              byte statusId;
                              if (ionType.isVariant) {
                                 statusId = (byte)(ionTypeId + 2);
                              } else {
                                 statusId = ionTypeId == 2 ? (byte) 4 : ionTypeId;
                              }

                              // Same key layout as searchSpectrum, with the status chosen above.
                              fragmentsOfPsms[runLength++] = this.encodeKey(entry.position, (short)peakIndex,
                                    statusId, entry.endIndex, charges[j]);
                           }
                        }

                        ++startIndices[j];
                     }
                  }

                  // Candidate pass with the same labile filter as the regular walk.
                  if (this.config.localizeDeltaMass) {
                     for(int j = 0; j < candidates.peptideRows.length; ++j) {
                        while (candidates.startCursor[j] != candidates.endCursor[j]) {
                           FragmentIndex.PackedFragment entry = FragmentIndex.unpackEntry(
                                 candidates.peptideRows[j][candidates.startCursor[j]]);
                           if (entry.position >= pos + minPeptideCharge) {
                              break;
                           }

                           if (candidates.lowerBounds[j] <= entry.ionType
                                 && entry.ionType <= candidates.upperBounds[j]) {
                              // The ion type is looked up only for entries inside the scaled
                              // window.
                              FragmentIndex.FragmentIon ionType = this.config.ionTypes[entry.charge];
                              // Same shifted and unshifted rules as the regular walk; the
                              // candidate pass has no isImmonium mass test.
                              if (this.config.labileSearchMode != SearchParams.BinMode.OFF) {
                                 boolean outsideWindow;
                                 if (this.config.binnedMode) {
                                    double deltaMass = adjMass - this.config.nTermMass - this.config.cTermMass
                                          - this.index.fragmentTable.masses[entry.position];
                                    outsideWindow = !this.config.isWithinMassTolerance(deltaMass);
                                 } else {
                                    outsideWindow = Math.abs(this.config.offsets[offsetIndex]) > errorInUse;
                                 }

                                 if (outsideWindow) {
                                    if (!this.index.fragmentTable.modFlags[entry.position]) {
                                       ++candidates.startCursor[j];
                                       continue;
                                    }

                                    if (!record.glycanLabile && this.config.glycanMassWindow > 0.0D) {
                                       ++candidates.startCursor[j];
                                       continue;
                                    }
                                 } else if (ionType.hasAmmoniaLoss) {
                                    ++candidates.startCursor[j];
                                    continue;
                                 }
                              }

                              // Peak recovered with the candidate stride maxParentCharge.
                              int intensityIndex = candidates.fragmentIndices[j] / maxParentCharge;
                              byte ionTypeId = (byte)(ionType.isNTerminal ? 0 : 1);
                              bestPeptideTotalIntens[2 * (entry.position - pos) + ionTypeId] += 1;
                              bestPeptideTotalIntensInt[2 * (entry.position - pos) + ionTypeId] += record.intensityScaled[intensityIndex];
                              if (runLength + 1 == fragmentsOfPsms.length) {
                                 fragmentsOfPsms = Arrays.copyOf(fragmentsOfPsms, fragmentsOfPsms.length << 1);
                              }

                              fragmentsOfPsms[runLength++] = this.encodeKey(
                                    entry.position,
                                    (short)intensityIndex,
                                    (byte)(2 + ionTypeId),
                                    entry.endIndex,
                                    candidates.charges[j]);
                           }

                           ++candidates.startCursor[j];
                        }
                     }
                  }

                  // Partial last block kept inside the peptide range.
                  int peptideMaxi = Math.min(minPeptideCharge, endPeptide - pos);

                  for(int slot = 0; slot < peptideMaxi; ++slot) {
                     // Only non-variant regular matches count toward this threshold.
                     if (bestPeptideIntens[2 * slot] + bestPeptideIntens[2 * slot + 1] >= this.config.minFragmentsModelling) {
                        float deltaMass = adjMass - this.config.nTermMass - this.config.cTermMass
                              - this.index.fragmentTable.masses[pos + slot];
                        float explicitTolerance = (float) (this.config.precursorTrueUnits == 0
                              ? this.config.precursorTrueTolerance
                              : this.index.fragmentTable.masses[pos + slot] * this.config.precursorTrueTolerance * 1.0E-6D);
                        // Base offset found through integer division by isotopeSteps.length, as in
                        // searchSpectrum.
                        float effectiveDeltaMass = this.config.binnedMode
                              ? deltaMass
                              : this.config.baseOffsets[offsetIndex / this.config.isotopeSteps.length];
                        // Mask rule as in searchSpectrum; an all-false mask drops the peptide.
                        boolean[] mask = this.computeMask(deltaMass, offsetIndex, errorInUse, pos, slot);
                        if (mask == null || !this.isEmptyMask(mask)) {
                           // Main model gets the Total tallies, which include variant and
                           // candidate matches, plus the key buffer.
                           resultPsm.considerPsm(pos + slot, charge, bestPeptideIntens[2 * slot],
                                 bestPeptideIntens[2 * slot + 1], bestPeptideIntensInt[2 * slot],
                                 bestPeptideIntensInt[2 * slot + 1], adjMass
                                 - this.config.nTermMass
                                 - this.config.cTermMass
                                 - this.config.shiftOffsets[offsetIndex], this.index.fragmentTable.masses[pos + slot],
                                 this.index.fragmentTable.peptideLengths, bestPeptideTotalIntens[2 * slot],
                                 bestPeptideTotalIntens[2 * slot + 1], bestPeptideTotalIntensInt[2 * slot],
                                 bestPeptideTotalIntensInt[2 * slot + 1], fragmentsOfPsms, runLength,
                                 record.intensityScaled, this.config.localizeDeltaMass, effectiveDeltaMass,
                                 explicitTolerance, mask, this.index.fragmentTable, bestNTerminusBest[slot]);
                           // Alternate model gets the plain tallies twice, the two masses swapped
                           // and no key buffer.
                           if (alternateResultPsm != null) {
                              alternateResultPsm.considerPsm(pos + slot, charge, bestPeptideIntens[2 * slot],
                                    bestPeptideIntens[2 * slot + 1], bestPeptideIntensInt[2 * slot],
                                    bestPeptideIntensInt[2 * slot + 1], this.index.fragmentTable.masses[pos + slot],
                                    adjMass
                                          - this.config.nTermMass
                                          - this.config.cTermMass
                                          - this.config.shiftOffsets[offsetIndex], this.index.fragmentTable.peptideLengths,
                                    bestPeptideIntens[2 * slot], bestPeptideIntens[2 * slot + 1], bestPeptideIntensInt[2 * slot],
                                    bestPeptideIntensInt[2 * slot + 1], null, -1, null, false,
                                    effectiveDeltaMass, explicitTolerance, mask, this.index.fragmentTable, bestNTerminusBest[slot]);
                           }
                        }
                     }
                  }
               }
            }
         }

         // rebuild the queues without duplicate entries
         if (resultPsm.mainQueue != null && resultPsm.mainQueue.size > 0) {
            // Duplicate keys are removed from each queue as in searchSpectrum.
            LongHashSet uniques = new LongHashSet(Arrays.copyOf(resultPsm.mainQueue.heap, resultPsm.mainQueue.size));
            resultPsm.mainQueue = new LongMinHeap(resultPsm.mainQueue.capacity);
            uniques.forEach((longX) -> resultPsm.mainQueue.push(longX));
         }

         if (resultPsm.secondaryQueue != null && resultPsm.secondaryQueue.size > 0) {
            LongHashSet uniques = new LongHashSet(Arrays.copyOf(resultPsm.secondaryQueue.heap, resultPsm.secondaryQueue.size));
            resultPsm.secondaryQueue = new LongMinHeap(resultPsm.secondaryQueue.capacity);
            uniques.forEach((longX) -> resultPsm.secondaryQueue.push(longX));
         }

         if (alternateResultPsm != null) {
            if (alternateResultPsm.mainQueue != null && alternateResultPsm.mainQueue.size > 0) {
               LongHashSet uniques = new LongHashSet(Arrays.copyOf(alternateResultPsm.mainQueue.heap, alternateResultPsm.mainQueue.size));
               alternateResultPsm.mainQueue = new LongMinHeap(alternateResultPsm.mainQueue.capacity);
               uniques.forEach((longX) -> alternateResultPsm.mainQueue.push(longX));
            }

            if (alternateResultPsm.secondaryQueue != null && alternateResultPsm.secondaryQueue.size > 0) {
               LongHashSet uniques = new LongHashSet(Arrays.copyOf(alternateResultPsm.secondaryQueue.heap, alternateResultPsm.secondaryQueue.size));
               alternateResultPsm.secondaryQueue = new LongMinHeap(alternateResultPsm.secondaryQueue.capacity);
               uniques.forEach((longX) -> alternateResultPsm.secondaryQueue.push(longX));
            }
         }

         // Same rule for picking the alternate model: a precursor difference within tolerance, or
         // preferOuter with a larger best key.
         if (alternateResultPsm != null && alternateResultPsm.mainQueue != null && alternateResultPsm.mainQueue.size > 0) {
            long bestIndexMain = Arrays.stream(alternateResultPsm.mainQueue.heap, 0, alternateResultPsm.mainQueue.size).max().getAsLong();
            double ntermDiff = (record.selectedMz - 1.0072764158248901D) * (bestIndexMain >> 32 & 7L)
                  - (this.index.fragmentTable.masses[(int) bestIndexMain]
                  + this.config.nTermMass
                  + this.config.cTermMass);
            boolean ntermInWindow = this.config.isWithinMassTolerance(ntermDiff);
            long bestResultKey = Arrays.stream(resultPsm.mainQueue.heap, 0, resultPsm.mainQueue.size).max().orElseGet(() -> 0L);

            boolean useAlternate;
            // Stays false only when the difference is out of tolerance and preferOuter does not
            // favour the alternate.
            if (!ntermInWindow && (!this.config.preferOuter || bestIndexMain <= bestResultKey)) {
               useAlternate = false;
            } else {
               useAlternate = true;
            }

            if (useAlternate) {
               return alternateResultPsm;
            }
         }

         // preferOuter merge keeping the largest key per peptide row.
         if (this.config.preferOuter && alternateResultPsm != null && alternateResultPsm.mainQueue != null && resultPsm.mainQueue != null) {
            LongStream pmain = Arrays.stream(resultPsm.mainQueue.heap, 0, resultPsm.mainQueue.size).sorted();
            LongStream smain = Arrays.stream(alternateResultPsm.mainQueue.heap, 0, alternateResultPsm.mainQueue.size).sorted();
            HashMap<Integer, Long> best = new HashMap<>();
            LongStream.concat(pmain, smain).forEach((k) -> best.compute((int)k,
                  (key, val) -> val == null ? k : Math.max(k, val.longValue())));
            resultPsm.mainQueue = new LongMinHeap(resultPsm.mainQueue.capacity << 1);
            best.values().forEach(resultPsm.mainQueue::push);
         }

         // Main model, cleaned and possibly merged.
         return resultPsm;
      } else {
         return resultPsm;
      }
   }

   /**
    * Variant-group form of searchWithFlags. Instead of a flat offset list it tries each variant
    * group's mass plus each isotope step, filters with passesGlycanFilterAt and retainedFlags, and
    * builds site masks from the group. For shifted peptides, isImmonium ions need their ionCode in
    * the group's requiredCodes and variant ions need it in excludedCodes. The candidate pass
    * applies only the modFlags and retainedFlags checks.
    */
   ScoreModel searchGrouped(PeakSpectrum record, int minPeptideCharge) {
      boolean useChargeRange;
      if (!this.config.overrideCharge && record.charge != -1 && record.charge != 0) {
         useChargeRange = false;
      } else {
         useChargeRange = true;
      }

      ScoreModel resultPsm = new ScoreModel(record, this.config);
      if (record.peakMz != null && record.peakMz.length != 0) {
         ScoreModel alternateResultPsm = this.config.localizeDeltaMass ? new ScoreModel(record, this.config) : null;

         byte precursorCharge;
         byte maxPrecursorCharge;
         if (useChargeRange) {
            precursorCharge = this.config.precursorChargeLow;
            maxPrecursorCharge = this.config.precursorChargeHigh;
         } else {
            precursorCharge = record.charge;
            maxPrecursorCharge = record.charge;
         }

         // Fragment charge cap and peak expansion are the same as in searchSpectrum.
         int maxPeptideCharge = Math.max(1, Math.min(maxPrecursorCharge - 1, this.config.maxFragmentCharge));
         float[] fragmentMzs = new float[maxPeptideCharge * record.peakMz.length];

         for(int i = 0; i < record.peakMz.length; ++i) {
            for(int charge = 1; charge <= maxPeptideCharge; ++charge) {
               fragmentMzs[i * maxPeptideCharge + charge - 1] = (float)charge
                     * (record.peakMz[i] - 1.0072764F);
            }
         }

         float[] lowerFragMz = new float[fragmentMzs.length];
         float[] upperFragMz = new float[fragmentMzs.length];

         for(int i = 0; i < lowerFragMz.length; ++i) {
            lowerFragMz[i] = (float)this.applyMassError((double) fragmentMzs[i], -this.config.fragmentMassTolerance);
            upperFragMz[i] = (float)this.applyMassError((double) fragmentMzs[i],
                  this.config.fragmentMassTolerance);
         }

         // for each bin keep the peak with the higher intensity
         HashMap<Integer, Integer> shiftToPeak = new HashMap<>();

         for(int i = 0; i < fragmentMzs.length; ++i) {
            int shiftIndex = Math.max(0, (int)(lowerFragMz[i] / this.config.binWidth));
            int endShiftIndex = Math.min(this.index.binCount - 1,
                  (int)(upperFragMz[i] / this.config.binWidth));

            for(int shiftBin = shiftIndex; shiftBin <= endShiftIndex; ++shiftBin) {
               shiftToPeak.merge(shiftBin, i, (key, valX) -> record.peakIntensities[key / maxPeptideCharge]
                     < record.peakIntensities[valX / maxPeptideCharge] ? valX : key);
            }
         }

         long[] shiftTimePeak = new long[shiftToPeak.size()];
         int entryCount = shiftTimePeak.length;
         int entryIndex = 0;
         for (Map.Entry<Integer, Integer> entry : shiftToPeak.entrySet()) {
            shiftTimePeak[entryIndex++] = (long) entry.getKey().intValue() << 32 | entry.getValue().intValue();
         }

         Arrays.sort(shiftTimePeak);
         byte[] charges = new byte[entryCount];
         float[] fragmentMasses = new float[entryCount];
         int[] fragmentIndices = new int[entryCount];
         int[] lowerCharges = new int[entryCount];
         int[] upperCharges = new int[entryCount];
         int[] startIndices = new int[entryCount];
         int[] endIndices = new int[entryCount];
         long[][] fragCharges = new long[entryCount][];

         for(int i = 0; i < entryCount; ++i) {
            long packed = shiftTimePeak[i];
            int binIndex = (int)(packed >>> 32);
            int shiftIndex = (int) packed;
            fragmentIndices[i] = shiftIndex;
            fragCharges[i] = ((FragmentIndexer) this.index).fragmentIndex[binIndex];
            lowerCharges[i] = (int) (128.0 * ((lowerFragMz[shiftIndex] - binIndex * this.config.binWidth)
                  / this.config.binWidth));
            upperCharges[i] = (int) (128.0 * ((upperFragMz[shiftIndex] - binIndex * this.config.binWidth)
                  / this.config.binWidth));
            fragmentMasses[i] = fragmentMzs[shiftIndex];
            charges[i] = (byte)(shiftIndex % maxPeptideCharge + 1);
         }

         long[] fragmentsOfPsms = this.config.localizeDeltaMass ? new long[4096] : null;
         int runLength = 0;
         short[] bestPeptideIntens = new short[2 * minPeptideCharge];
         int[] bestPeptideIntensInt = new int[2 * minPeptideCharge];
         short[] bestNTerminusBest = new short[minPeptideCharge];
         short[] bestPeptideTotalIntens = new short[2 * minPeptideCharge];
         int[] bestPeptideTotalIntensInt = new int[2 * minPeptideCharge];
         for(int charge = precursorCharge; charge <= maxPrecursorCharge; ++charge) {
            int maxParentCharge = Math.min(Math.max(1, charge - 1), this.config.maxFragmentCharge);

            // Each group is tried with every isotope step, so the number of shifts searched is
            // groups times steps.
            for(int groupIndex = 0; groupIndex < this.config.variantGroups.length; ++groupIndex) {
               for(int shiftMassIndex = 0; shiftMassIndex < this.config.isotopeSteps.length; ++shiftMassIndex) {
                  // Total shift = group mass + isotope step. Example: group mass 100 and step 1
                  // give 101.
                  float totalShift = this.config.variantGroups[groupIndex].groupMass
                        + this.config.isotopeSteps[shiftMassIndex];
                  // Built from selectedMz regardless of dataType.
                  float adjMass = (float)((record.selectedMz - 1.0072764158248901D) * charge);
                  // Neutral mass minus terminals and the total shift, the center of the peptide
                  // window.
                  float absoluteMassError = adjMass - this.config.nTermMass - this.config.cTermMass - totalShift;
                  // Precursor half-width, built as in searchSpectrum.
                  double errorInUse = Math.abs(this.applyMassError(this.config.massOffset + adjMass,
                        this.config.precursorMassUpper) - adjMass + 1.0E-8D);
                  // The group's retainedFlags entry takes the place of glycanLabile, and the total
                  // shift is the error tested.
                  if (!this.passesGlycanFilterAt(groupIndex, totalShift, this.config, record, errorInUse)) {
                     continue;
                  }

                  float lowerFragMass;
                  float upperFragMass;
                  if (this.config.dataType > 0) {
                     lowerFragMass = (float)charge * (record.isolationLow - 1.0072764F)
                           - this.config.nTermMass - this.config.cTermMass - totalShift;
                     upperFragMass = (float)charge * (record.isolationHigh - 1.0072764F)
                           - this.config.nTermMass - this.config.cTermMass - totalShift;
                  } else {
                     lowerFragMass = (float)this.adjustPrecursorMass(absoluteMassError,
                           -this.config.precursorMassUpper,
                           adjMass - this.config.nTermMass - this.config.cTermMass,
                           this.config.binnedMode || this.config.isotopeCorrection);
                     upperFragMass = (float)this.adjustPrecursorMass(absoluteMassError,
                           -this.config.precursorMassLower,
                           adjMass - this.config.nTermMass - this.config.cTermMass,
                           this.config.binnedMode || this.config.isotopeCorrection);
                  }

                  int firstPeptide = this.lowerBoundFloat(this.index.fragmentTable.masses, lowerFragMass);
                  int endPeptide = this.lowerBoundFloat(this.index.fragmentTable.masses, upperFragMass);
                  // The candidate reference subtracts only the isotope step, not the group mass.
                  Float shiftReferenceMass = adjMass - this.config.isotopeSteps[shiftMassIndex];
                  if (this.config.dataType > 0) {
                     shiftReferenceMass = null;
                  }

                  // Bound for regular fragments in non-binned mode: the precursor minus the total
                  // shift.
                  float parentIon = adjMass - totalShift;
                  Candidates candidates = this.config.localizeDeltaMass
                        ? this.buildCandidates(record, minPeptideCharge, maxParentCharge, shiftReferenceMass)
                        : null;

                  for(int k = 0; k < entryCount; ++k) {
                     startIndices[k] = this.lowerBound(fragCharges[k], lowerFragMass);
                     endIndices[k] = this.lowerBoundWindow(fragCharges[k], upperFragMass, startIndices[k]);
                  }

                  if (this.config.localizeDeltaMass) {
                     for(int k = 0; k < candidates.count; ++k) {
                        candidates.startCursor[k] = this.lowerBound(candidates.peptideRows[k], lowerFragMass);
                        candidates.endCursor[k] = this.lowerBoundWindow(candidates.peptideRows[k], upperFragMass,
                              candidates.startCursor[k]);
                     }
                  }

                  // Here k is the block start and l the bin row; the block and cursor rules are
                  // those of searchSpectrum.
                  for(int k = firstPeptide; k < endPeptide; k += minPeptideCharge) {
                     if (this.config.localizeDeltaMass) {
                        Arrays.fill(fragmentsOfPsms, 0, runLength, 0L);
                        runLength = 0;
                     }

                     Arrays.fill(bestPeptideIntens, (short)0);
                     Arrays.fill(bestPeptideIntensInt, 0);
                     Arrays.fill(bestNTerminusBest, (short)0);
                     Arrays.fill(bestPeptideTotalIntens, (short)0);
                     Arrays.fill(bestPeptideTotalIntensInt, 0);

                     // Regular walk with the isImmonium bound and labile filter of
                     // searchWithFlags, plus the group code checks.
                     for(int l = 0; l < entryCount; ++l) {
                        while (startIndices[l] != endIndices[l]) {
                           FragmentIndex.PackedFragment entry = FragmentIndex.unpackEntry(fragCharges[l][startIndices[l]]);
                           FragmentIndex.FragmentIon ionType = this.config.ionTypes[entry.charge];
                           byte ionTypeId = (byte)(ionType.isImmonium ? 2 : (ionType.isNTerminal ? 0 : 1));
                           if (entry.position >= k + minPeptideCharge) {
                              break;
                           }

                           // Slack for the isImmonium comparisons, as in searchWithFlags.
                           float tolerance = 0.001F;
                           double massToConsider = this.config.binnedMode
                                 ? (double)(this.config.nTermMass
                                       + this.config.cTermMass
                                       + this.index.fragmentTable.masses[entry.position])
                                 : parentIon;
                           // Acceptance rule identical to searchWithFlags.
                           if (lowerCharges[l] <= entry.ionType && entry.ionType <= upperCharges[l]
                                 && (ionType.isImmonium
                                 ? charges[l] <= charge && massToConsider <= fragmentMasses[l] + tolerance
                                 && (shiftReferenceMass == null || fragmentMasses[l] <= shiftReferenceMass.floatValue() + tolerance)
                                 : charges[l] <= maxParentCharge && fragmentMasses[l]
                                 <= massToConsider + ionType.massOffset)) {
                              // Filtering runs in any mode but OFF.
                              if (this.config.labileSearchMode != SearchParams.BinMode.OFF) {
                                 boolean outsideWindow;
                                 if (this.config.binnedMode) {
                                    double deltaMass = adjMass - this.config.nTermMass - this.config.cTermMass
                                          - this.index.fragmentTable.masses[entry.position];
                                    outsideWindow = !this.config.isWithinMassTolerance(deltaMass);
                                 } else {
                                    // In non-binned mode the total shift decides whether the
                                    // peptide counts as shifted.
                                    outsideWindow = Math.abs(totalShift) > errorInUse;
                                 }

                                 if (outsideWindow) {
                                    if (!this.index.fragmentTable.modFlags[entry.position]) {
                                       ++startIndices[l];
                                       continue;
                                    }

                                    // For a shifted peptide, an isImmonium ion is kept only if its
                                    // ionCode is in this group's requiredCodes.
                                    if (ionType.isImmonium && !this.config.variantGroups[groupIndex].requiredCodes.contains(ionType.ionCode)) {
                                       ++startIndices[l];
                                       continue;
                                    }

                                    // A variant ion is kept only if its ionCode is in this group's
                                    // excludedCodes.
                                    if (ionType.isVariant && !this.config.variantGroups[groupIndex].excludedCodes.contains(ionType.ionCode)) {
                                       ++startIndices[l];
                                       continue;
                                    }

                                    // The per-group spectrum flag replaces glycanLabile in this
                                    // check.
                                    if (!record.retainedFlags[groupIndex] && this.config.glycanMassWindow > 0.0D) {
                                       ++startIndices[l];
                                       continue;
                                    }
                                 } else if (ionType.hasAmmoniaLoss) {
                                    ++startIndices[l];
                                    continue;
                                 }
                              }

                              int peakIndex = fragmentIndices[l] / maxPeptideCharge;
                              byte scoreSlot = ionTypeId == 2 ? (byte) 1 : ionTypeId;
                              // Variant ions stay out of the plain tallies and the threshold.
                              if (!ionType.isVariant) {
                                 bestPeptideIntens[2 * (entry.position - k) + scoreSlot] += 1;
                                 bestPeptideIntensInt[2 * (entry.position - k) + scoreSlot] += record.intensityScaled[peakIndex];
                              }

                              if (ionType.isImmonium) {
                                 bestNTerminusBest[entry.position - k] += 1;
                              }

                              bestPeptideTotalIntens[2 * (entry.position - k) + scoreSlot] += 1;
                              bestPeptideTotalIntensInt[2 * (entry.position - k) + scoreSlot] += record.intensityScaled[peakIndex];
                              if (this.config.localizeDeltaMass) {
                                 if (runLength + 1 == fragmentsOfPsms.length) {
                                    fragmentsOfPsms = Arrays.copyOf(fragmentsOfPsms, fragmentsOfPsms.length << 1);
                                 }

                                 byte statusId;
                                 // Variant status is ionTypeId + 2; non-variant isImmonium ions
                                 // map to 4.
                                 if (ionType.isVariant) {
                                    statusId = (byte)(ionTypeId + 2);
                                 } else {
                                    statusId = ionTypeId == 2 ? (byte) 4 : ionTypeId;
                                 }

                                 fragmentsOfPsms[runLength++] = this.encodeKey(entry.position, (short)peakIndex,
                                       statusId, entry.endIndex, charges[l]);
                              }
                           }

                           ++startIndices[l];
                        }
                     }

                     if (this.config.localizeDeltaMass) {
                        // Candidate pass: the group's required and excluded code checks are not
                        // applied here.
                        for(int l = 0; l < candidates.peptideRows.length; ++l) {
                           while (candidates.startCursor[l] != candidates.endCursor[l]) {
                              FragmentIndex.PackedFragment entry = FragmentIndex.unpackEntry(
                                    candidates.peptideRows[l][candidates.startCursor[l]]);
                              if (entry.position >= k + minPeptideCharge) {
                                 break;
                              }

                              if (candidates.lowerBounds[l] <= entry.ionType
                                    && entry.ionType <= candidates.upperBounds[l]) {
                                 // Ion type is looked up after the scaled window test.
                                 FragmentIndex.FragmentIon ionType = this.config.ionTypes[entry.charge];
                                 if (this.config.labileSearchMode != SearchParams.BinMode.OFF) {
                                    boolean outsideWindow;
                                    if (this.config.binnedMode) {
                                       double deltaMass = adjMass - this.config.nTermMass - this.config.cTermMass
                                             - this.index.fragmentTable.masses[entry.position];
                                       outsideWindow = !this.config.isWithinMassTolerance(deltaMass);
                                    } else {
                                       outsideWindow = Math.abs(totalShift) > errorInUse;
                                    }

                                    // Shifted peptide: modFlags and, with a glycan window, the
                                    // group's retainedFlags entry must both be set.
                                    if (outsideWindow) {
                                       if (!this.index.fragmentTable.modFlags[entry.position]) {
                                          ++candidates.startCursor[l];
                                          continue;
                                       }

                                       // The per-group flag decides this, as in the regular walk.
                                       if (!record.retainedFlags[groupIndex] && this.config.glycanMassWindow > 0.0D) {
                                          ++candidates.startCursor[l];
                                          continue;
                                       }
                                    } else if (ionType.hasAmmoniaLoss) {
                                       ++candidates.startCursor[l];
                                       continue;
                                    }
                                 }

                                 // Peak recovered with the candidate stride maxParentCharge.
                                 int intensityIndex = candidates.fragmentIndices[l] / maxParentCharge;
                                 byte ionTypeId = (byte)(ionType.isNTerminal ? 0 : 1);
                                 bestPeptideTotalIntens[2 * (entry.position - k) + ionTypeId] += 1;
                                 bestPeptideTotalIntensInt[2 * (entry.position - k) + ionTypeId] += record.intensityScaled[intensityIndex];
                                 if (runLength + 1 == fragmentsOfPsms.length) {
                                    fragmentsOfPsms = Arrays.copyOf(fragmentsOfPsms, fragmentsOfPsms.length << 1);
                                 }

                                 fragmentsOfPsms[runLength++] = this.encodeKey(
                                       entry.position,
                                       (short)intensityIndex,
                                       (byte)(2 + ionTypeId),
                                       entry.endIndex,
                                       candidates.charges[l]);
                              }

                              ++candidates.startCursor[l];
                           }
                        }
                     }

                     // The last block stops at endPeptide.
                     int peptideMaxi = Math.min(minPeptideCharge, endPeptide - k);

                     for(int slot = 0; slot < peptideMaxi; ++slot) {
                        // Only non-variant regular matches count toward the threshold.
                        if (bestPeptideIntens[2 * slot] + bestPeptideIntens[2 * slot + 1] >= this.config.minFragmentsModelling) {
                           float deltaMass = adjMass - this.config.nTermMass - this.config.cTermMass
                                 - this.index.fragmentTable.masses[k + slot];
                           float explicitTolerance = (float) (this.config.precursorTrueUnits == 0
                                 ? this.config.precursorTrueTolerance
                                 : this.index.fragmentTable.masses[k + slot] * this.config.precursorTrueTolerance * 1.0E-6D);
                           // Non-binned mode reports the group mass, without the isotope step.
                           float effectiveDeltaMass = this.config.binnedMode
                                 ? deltaMass
                                 : this.config.variantGroups[groupIndex].groupMass;
                           boolean[] mask;
                           // Masks come from the group for this peptide rather than from stored
                           // siteFlags, and are built whenever storeSiteFlags is on, shifted or
                           // not.
                           if (this.config.storeSiteFlags) {
                              // A null from getMask leaves the peptide with no site restriction.
                              mask = this.config.variantGroups[groupIndex].getMask(this.index.fragmentTable.getPeptide(k + slot));
                              if (mask != null) {
                                 // applyMask works in place on the array getMask returned.
                                 mask = this.applyMask(mask, k + slot);
                                 if (this.isEmptyMask(mask)) {
                                    // Skips this peptide slot alone; the rest of the block is
                                    // still scored.
                                    continue;
                                 }
                              }
                           } else {
                              mask = null;
                           }

                           // The shifted precursor mass subtracts only the isotope step.
                           resultPsm.considerPsm(k + slot, charge, bestPeptideIntens[2 * slot],
                                 bestPeptideIntens[2 * slot + 1], bestPeptideIntensInt[2 * slot],
                                 bestPeptideIntensInt[2 * slot + 1], adjMass
                                 - this.config.nTermMass
                                 - this.config.cTermMass
                                 - this.config.isotopeSteps[shiftMassIndex],
                                 this.index.fragmentTable.masses[k + slot], this.index.fragmentTable.peptideLengths,
                                 bestPeptideTotalIntens[2 * slot], bestPeptideTotalIntens[2 * slot + 1],
                                 bestPeptideTotalIntensInt[2 * slot], bestPeptideTotalIntensInt[2 * slot + 1],
                                 fragmentsOfPsms, runLength, record.intensityScaled, this.config.localizeDeltaMass,
                                 effectiveDeltaMass, explicitTolerance, mask, this.index.fragmentTable, bestNTerminusBest[slot]);
                           // Alternate model gets the plain tallies twice, the masses swapped and
                           // no key buffer, as in the other searches.
                           if (alternateResultPsm != null) {
                              alternateResultPsm.considerPsm(k + slot, charge, bestPeptideIntens[2 * slot],
                                    bestPeptideIntens[2 * slot + 1], bestPeptideIntensInt[2 * slot],
                                    bestPeptideIntensInt[2 * slot + 1], this.index.fragmentTable.masses[k + slot],
                                    adjMass
                                          - this.config.nTermMass
                                          - this.config.cTermMass
                                          - this.config.isotopeSteps[shiftMassIndex],
                                    this.index.fragmentTable.peptideLengths, bestPeptideIntens[2 * slot], bestPeptideIntens[2 * slot + 1],
                                    bestPeptideIntensInt[2 * slot], bestPeptideIntensInt[2 * slot + 1], null, -1, null,
                                    false, effectiveDeltaMass, explicitTolerance, mask, this.index.fragmentTable,
                                    bestNTerminusBest[slot]);
                           }
                        }
                     }
                  }
               }
            }
         }

         // rebuild the queues without duplicate entries
         if (resultPsm.mainQueue != null && resultPsm.mainQueue.size > 0) {
            // Duplicate keys are removed from each queue as in the other searches.
            LongHashSet uniques = new LongHashSet(Arrays.copyOf(resultPsm.mainQueue.heap, resultPsm.mainQueue.size));
            resultPsm.mainQueue = new LongMinHeap(resultPsm.mainQueue.capacity);
            uniques.forEach((longX) -> resultPsm.mainQueue.push(longX));
         }

         if (resultPsm.secondaryQueue != null && resultPsm.secondaryQueue.size > 0) {
            LongHashSet uniques = new LongHashSet(Arrays.copyOf(resultPsm.secondaryQueue.heap, resultPsm.secondaryQueue.size));
            resultPsm.secondaryQueue = new LongMinHeap(resultPsm.secondaryQueue.capacity);
            uniques.forEach((longX) -> resultPsm.secondaryQueue.push(longX));
         }

         if (alternateResultPsm != null) {
            if (alternateResultPsm.mainQueue != null && alternateResultPsm.mainQueue.size > 0) {
               LongHashSet uniques = new LongHashSet(Arrays.copyOf(alternateResultPsm.mainQueue.heap, alternateResultPsm.mainQueue.size));
               alternateResultPsm.mainQueue = new LongMinHeap(alternateResultPsm.mainQueue.capacity);
               uniques.forEach((longX) -> alternateResultPsm.mainQueue.push(longX));
            }

            if (alternateResultPsm.secondaryQueue != null && alternateResultPsm.secondaryQueue.size > 0) {
               LongHashSet uniques = new LongHashSet(Arrays.copyOf(alternateResultPsm.secondaryQueue.heap, alternateResultPsm.secondaryQueue.size));
               alternateResultPsm.secondaryQueue = new LongMinHeap(alternateResultPsm.secondaryQueue.capacity);
               uniques.forEach((longX) -> alternateResultPsm.secondaryQueue.push(longX));
            }
         }

         if (alternateResultPsm != null && alternateResultPsm.mainQueue != null && alternateResultPsm.mainQueue.size > 0) {
            // Bits 32-34 are read as the charge and the low 32 bits as the peptide row, as in
            // searchSpectrum.
            long bestIndexMain = Arrays.stream(alternateResultPsm.mainQueue.heap, 0, alternateResultPsm.mainQueue.size).max().getAsLong();
            double ntermDiff = (record.selectedMz - 1.0072764158248901D) * (bestIndexMain >> 32 & 7L)
                  - (this.index.fragmentTable.masses[(int) bestIndexMain]
                  + this.config.nTermMass
                  + this.config.cTermMass);
            boolean ntermInWindow = this.config.isWithinMassTolerance(ntermDiff);
            long bestResultKey = Arrays.stream(resultPsm.mainQueue.heap, 0, resultPsm.mainQueue.size).max().orElseGet(() -> 0L);

            boolean useAlternate;
            // Keeps the main model unless the alternate's precursor difference is in tolerance or
            // preferOuter favours a larger alternate key.
            if (!ntermInWindow && (!this.config.preferOuter || bestIndexMain <= bestResultKey)) {
               useAlternate = false;
            } else {
               useAlternate = true;
            }

            if (useAlternate) {
               return alternateResultPsm;
            }
         }

         // preferOuter merge by peptide row, keeping the larger key.
         if (this.config.preferOuter && alternateResultPsm != null && alternateResultPsm.mainQueue != null && resultPsm.mainQueue != null) {
            LongStream pmain = Arrays.stream(resultPsm.mainQueue.heap, 0, resultPsm.mainQueue.size).sorted();
            LongStream smain = Arrays.stream(alternateResultPsm.mainQueue.heap, 0, alternateResultPsm.mainQueue.size).sorted();
            HashMap<Integer, Long> best = new HashMap<>();
            LongStream.concat(pmain, smain).forEach((k) -> best.compute((int)k,
                  (key, val) -> val == null ? k : Math.max(k, val.longValue())));
            resultPsm.mainQueue = new LongMinHeap(resultPsm.mainQueue.capacity << 1);
            best.values().forEach(resultPsm.mainQueue::push);
         }

         // Main model, after cleaning and any merge.
         return resultPsm;
      } else {
         return resultPsm;
      }
   }

   /**
    * Rethrows any Throwable, checked or not, without declaring it. The cast to T is erased at run
    * time, so the original object is thrown unchanged. The RuntimeException return type lets
    * callers write throw sneakyThrow(x), so the compiler sees that branch end; no value is ever
    * returned.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Per-bin state for the complementary candidate pass, with one slot per kept bin and every
    * array count long. Only the contents of startCursor and endCursor change after construction:
    * the searches reset them for each offset and advance startCursor while walking.
    */
   static class Candidates {
      /**
       * Number of kept bins; the loops also use peptideRows.length, which equals it.
       */
      final int count;
      final int[] fragmentIndices;
      final int[] lowerBounds;
      final int[] upperBounds;
      /**
       * Start and end cursors into each row for the current offset; they start zeroed.
       */
      final int[] startCursor;
      final int[] endCursor;
      final byte[] charges;
      /**
       * Fragment rows taken from decoyFragmentIndex, one per kept bin.
       */
      final long[][] peptideRows;

      Candidates(int count, int[] fragmentIndices, int[] lowerBounds, int[] upperBounds, int[] startCursor, int[] endCursor, byte[] charges, long[][] peptideRows) {
         this.count = count;
         this.fragmentIndices = fragmentIndices;
         this.lowerBounds = lowerBounds;
         this.upperBounds = upperBounds;
         this.startCursor = startCursor;
         this.endCursor = endCursor;
         this.charges = charges;
         this.peptideRows = peptideRows;
      }
   }

   /**
    * Decoded form of an encodeKey key. As the search methods pack it, index is the peptide row,
    * position the peak number used with the intensity map, ionType the status 0-4, offset the site
    * column and group the fragment charge.
    */
   static class FragmentKey {
      final int index;
      final int position;
      final int ionType;
      final int offset;
      final int group;

      FragmentKey(int index, int position, int ionType, int offset, int group) {
         this.index = index;
         this.position = position;
         this.ionType = ionType;
         this.offset = offset;
         this.group = group;
      }
   }

   /**
    * Result of site scoring for one peptide. Packed keys are split on construction:
    * PackUtil.unpackScore gives each score field and an int cast gives the low-bit count, so
    * bestLogP and bestCount come from one key. scores holds one score per site plus the baseline.
    * masses and charges hold the per-site shifted-only scores and their counts.
    */
   static class PsmDraft {
      final int bestStart;
      final int bestEnd;
      /**
       * Filled by the score-window methods with the count of unassigned ions.
       */
      final int bestCharge;
      final int bestType;
      final int bestKind;
      final float bestScore;
      final float lowLogP;
      final float bestLogP;
      final float highLogP;
      final float upperLogP;
      final float fallbackLogP;
      final float altLogP;
      final int bestCount;
      final int highCount;
      final int upperCount;
      final int fallbackCount;
      final int altCount;
      /**
       * Near-best flags from computeCutoffs, one per site plus the baseline slot.
       */
      final boolean[] mask;
      /**
       * Unpacked site scores, with the baseline's score in the last slot.
       */
      final float[] scores;
      /**
       * Per-site shifted-only scores, unpacked from altKeys.
       */
      final float[] masses;
      final int[] charges;

      /**
       * mask is stored as the same array; scores and altKeys are turned into new float and int
       * arrays.
       */
      PsmDraft(int bestStart, int bestEnd, int bestCharge, int bestType, int bestKind, float bestScore, long lowLogP, long bestLogP, long highLogP, long upperLogP, boolean[] mask, long[] scores, long fallbackLogP, long altLogP, long[] altKeys) {
         this.bestStart = bestStart;
         this.bestEnd = bestEnd;
         this.bestCharge = bestCharge;
         this.bestType = bestType;
         this.bestKind = bestKind;
         this.bestScore = bestScore;
         // lowLogP keeps only its score; no count is taken from that key.
         this.lowLogP = PackUtil.unpackScore(lowLogP);
         this.bestLogP = PackUtil.unpackScore(bestLogP);
         this.highLogP = PackUtil.unpackScore(highLogP);
         this.upperLogP = PackUtil.unpackScore(upperLogP);
         this.mask = mask;
         // One float per key, in the same order, so index s still means site s.
         this.scores = new float[scores.length];

         int i;
         for(i = 0; i < scores.length; ++i) {
            this.scores[i] = PackUtil.unpackScore(scores[i]);
         }

         // Both arrays follow altKeys, one entry per site.
         this.masses = new float[altKeys.length];
         this.charges = new int[altKeys.length];

         for(i = 0; i < altKeys.length; ++i) {
            this.masses[i] = PackUtil.unpackScore(altKeys[i]);
            // The int cast keeps the low 32 bits, the matched total ORed into each site key.
            this.charges[i] = (int)altKeys[i];
         }

         this.fallbackLogP = PackUtil.unpackScore(fallbackLogP);
         // Count parts of the three ranked keys, read from the same low bits.
         this.bestCount = (int)bestLogP;
         this.highCount = (int)highLogP;
         this.upperCount = (int)upperLogP;
         this.fallbackCount = (int)fallbackLogP;
         this.altLogP = PackUtil.unpackScore(altLogP);
         this.altCount = (int)altLogP;
      }
   }
}
