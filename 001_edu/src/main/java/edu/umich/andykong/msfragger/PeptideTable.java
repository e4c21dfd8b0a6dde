/*
 * Builds the table of candidate peptides from the residue bytes of all proteins, then removes
 * repeated sequences. generatePeptides splits the residues into one slice per thread. Each task
 * digests its slice into its own PeptideStore, using enzyme lookup tables from buildResidueTables,
 * and recordPeptide adds each accepted span. The stores are then copied into the parallel arrays
 * at prefix-sum offsets. dedupPeptides reads those arrays, so it has to run after
 * generatePeptides; it groups peptides by length, radix-sorts each group by sequence in parallel,
 * flags repeats and rebuilds the arrays without them. Both methods wait on every task they submit
 * and rethrow any failure, checked or not, without declaring it.
 */
package edu.umich.andykong.msfragger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * params and residues are fixed at construction, while the peptide arrays are replaced as a whole
 * by each of the two phases.
 */
class PeptideTable {
    private final SearchParams params;
    /**
     * Used only to find which protein holds a peptide's first residue when site flags are stored.
     */
    private final FastaDatabase proteins;
    /**
     * starts are offsets into this array, and dedupPeptides reads it again through them, so it has
     * to stay the same between the two calls.
     */
    final byte[] residues; // all residues from all proteins
    /**
     * These are parallel arrays indexed by peptide number, filled by generatePeptides and
     * compacted by dedupPeptides. modFlags and modSites are set only with storeSiteFlags;
     * otherwise they remain null.
     */
    int[] starts;
    /**
     * Lengths are narrowed to byte when copied in, and dedupPeptides uses them as indexes into
     * 128-entry arrays, so they must lie in 0..127.
     */
    byte[] peptideLengths;
    /**
     * Summed in double while digesting and narrowed to float by recordPeptide.
     */
    float[] masses;
    boolean[] modFlags;
    boolean[][] modSites; // the actual modification sites

    public PeptideTable(SearchParams params, FastaDatabase proteins, byte[] residues) {
        this.params = params;
        this.proteins = proteins;
        this.residues = residues;
    }

    /**
     * Records the inclusive range aStart..anEnd with its mass narrowed to float. The flag is set
     * when selectMask reports any site, and the site array itself is kept only with
     * storeSiteFlags.
     */
    public void recordPeptide(PeptideStore store, int aStart, int anEnd, double mass, SearchParams params) {
        int record = store.allocate();
        store.setStart(record, aStart);
        // Both end positions are counted, so the span 10..16 gets length 7.
        store.setLength(record, anEnd - aStart + 1);
        store.setScore(record, (float) mass);
        if (params.storeSiteFlags) {
            // The protein is looked up by the residue offset aStart, and whether its name starts
            // with decoyPrefix is passed to selectMask as targetAtNTerm.
            boolean targetAtNTerm = proteins.getProtein(aStart)
                    .startsWith(params.decoyPrefix);
            boolean[] modSites = PeptideGenerator
                    .selectMask(residues, aStart, anEnd - aStart + 1, targetAtNTerm, params);
            store.setFlag(record, PeptideGenerator.findSetIndex(modSites, true) != -1);
            if (params.storeSiteFlags) {
                store.setBits(record, modSites);
            }
        }
    }

    /**
     * Turns the cut and noCut letters of the enzyme rules into 256-entry tables indexed by
     * character code, returned as cutAfter, noCutAfter, cutAfter2, noCutAfter2; the last two are
     * null unless there are exactly two rules. A letter with code c in A..Z also marks c+32 and
     * c-32, so 75 marks 107 and 43 as well.
     */
    static boolean[][] buildResidueTables(SearchParams params) {
        boolean[] cutAfter = new boolean[256];
        boolean[] noCutAfter = new boolean[256];
        // At least one rule must be present, since the first is read without a check.
        SearchParams.EnzymeRule firstRule = params.enzymes.get(0);
        for (int cI = 0; cI < firstRule.cut.length(); ++cI) {
            char letter = firstRule.cut.charAt(cI);
            // The letter is used directly as an index, so rule letters must have codes below 256.
            cutAfter[letter] = true;
            if (letter >= 'A' && letter <= 'Z') {
                cutAfter[letter - 32] = true;
                cutAfter[letter + 32] = true;
            }
        }
        for (int cI = 0; cI < firstRule.noCut.length(); ++cI) {
            char letter = firstRule.noCut.charAt(cI);
            noCutAfter[letter] = true;
            if (letter >= 'A' && letter <= 'Z') {
                noCutAfter[letter - 32] = true;
                noCutAfter[letter + 32] = true;
            }
        }
        // Checked only when assertions are enabled; with three or more rules, size() == 2 is false
        // and only the first rule is used.
        assert params.enzymes.size() < 3;
        SearchParams.EnzymeRule secondRule = params.enzymes.size() == 2 ? params.enzymes.get(1) : null;
        boolean[] cutAfter2 = secondRule == null ? null : new boolean[256];
        boolean[] noCutAfter2 = secondRule == null ? null : new boolean[256];
        if (secondRule != null) {
            for (int cI = 0; cI < secondRule.cut.length(); ++cI) {
                char letter = secondRule.cut.charAt(cI);
                cutAfter2[letter] = true;
                if (letter >= 'A' && letter <= 'Z') {
                    cutAfter2[letter - 32] = true;
                    cutAfter2[letter + 32] = true;
                }
            }
            for (int cI = 0; cI < secondRule.noCut.length(); ++cI) {
                char letter = secondRule.noCut.charAt(cI);
                noCutAfter2[letter] = true;
                if (letter >= 'A' && letter <= 'Z') {
                    noCutAfter2[letter - 32] = true;
                    noCutAfter2[letter + 32] = true;
                }
            }
        }
        return new boolean[][]{
                cutAfter, noCutAfter, cutAfter2, noCutAfter2
        };
    }

    /**
     * Digests residues into candidate peptides, fills starts, peptideLengths, masses and, with
     * storeSiteFlags, modFlags and modSites, and returns the count. numEnzymeTermini selects the
     * mode: 2 needs a site at the start, 1 at either end, 3 only at the end, and any other value
     * accepts every span. Every mode stops a span at the mass and length limits.
     */
    public int generatePeptides(ExecutorService service) {
        try {
            boolean[][] residueTables = buildResidueTables(this.params);
            boolean[] cutAfter = residueTables[0];
            boolean[] noCutAfter = residueTables[1];
            boolean[] cutAfter2 = residueTables[2];
            boolean[] noCutAfter2 = residueTables[3];
            List<Future<PeptideStore>> stores = new ArrayList<Future<PeptideStore>>();
            for (int sI = 0; sI < this.params.numThreads; ++sI) {
                // Bounds are computed in long so that length times sI cannot overflow; 10 residues
                // over 3 threads give [0,3), [3,6) and [6,10), which cover the array with no gap.
                final int start = (int) ((long) this.residues.length * (long) sI / (long) this.params.numThreads);
                final int end = (int) ((long) this.residues.length * (long) (sI + 1) / (long) this.params.numThreads);
                final SearchParams.EnzymeRule firstRule = this.params.enzymes.get(0);
                final SearchParams.EnzymeRule secondRule = this.params.enzymes.size() == 2 ? this.params.enzymes.get(1) : null;
                // Each task writes only to its own PeptideStore and mass table, and the stores are
                // merged only after all tasks have finished.
                stores.add(service.submit(() -> {
                    int rI;
                    PeptideStore store = new PeptideStore();
                    float[] aaMass = new float[256];
                    // A peptide that starts inside this slice may extend up to 128 residues past
                    // its end. The cap at length-1 keeps the read of residues[pI+1] inside the
                    // array.
                    int extraEnd = Math.min(end + 128, this.residues.length - 1);
                    // masses indexed by letter, both lower and upper case
                    for (rI = 0; rI < 27; ++rI) {
                        // rI 0..26 covers codes 65..91, and each mass is also stored 32 codes
                        // below and 32 above, matching the enzyme tables.
                        aaMass[65 + rI - 32] = this.params.residueMasses[rI];
                        aaMass[65 + rI] = this.params.residueMasses[rI];
                        aaMass[65 + rI + 32] = this.params.residueMasses[rI];
                    }
                    if (this.params.numEnzymeTermini == 2) {
                        // Begins at index 1 or later because the byte before each start is read.
                        for (rI = Math.max(start, 1); rI < end; ++rI) {
                            byte cr = this.residues[rI - 1];
                            byte nr = this.residues[rI];
                            // A byte 91 is never taken as the first residue of a peptide.
                            if (nr == 91) {
                                continue;
                            }
                            // A byte 91 just before the start counts as a site for both flags,
                            // even when there is no second rule.
                            boolean foundStart = cr == 91;
                            boolean foundStart2 = cr == 91;
                            // With sense the site lies between cr and nr when cr is a cut
                            // residue and nr is not a blocking one. Otherwise nr must be the cut
                            // residue and cr must not block.
                            if (this.params.enzymes.get(0).sense) {
                                foundStart |= cutAfter[cr] && !noCutAfter[nr];
                            } else {
                                foundStart |= cutAfter[nr] && !noCutAfter[cr];
                            }
                            if (secondRule != null) {
                                if (secondRule.sense) {
                                    foundStart2 |= cutAfter2[cr] && !noCutAfter2[nr];
                                } else {
                                    foundStart2 |= cutAfter2[nr] && !noCutAfter2[cr];
                                }
                            }
                            // Only positions that follow a site of either rule are extended.
                            if (!foundStart && !foundStart2) continue;
                            double mass = 0.0;
                            int currentMissedCleaves1 = 0;
                            int currentMissedCleaves2 = 0;
                            // Mass, length and missed-cleavage counts grow with pI, so each
                            // candidate end costs one step.
                            for (int pI = rI; pI < extraEnd; ++pI) {
                                // Byte 32 ends the extension, as does passing digestMaxLength.
                                // Mass is checked after adding the residue, so the first peptide
                                // over digestMassRangeHigh is never recorded.
                                if (this.residues[pI] == 32 || pI - rI + 1 > this.params.digestMaxLength) break;
                                mass += (double) aaMass[this.residues[pI]];
                                if (mass > this.params.digestMassRangeHigh) break;
                                byte cr2 = this.residues[pI];
                                byte nr2 = this.residues[pI + 1];
                                // An end just before byte 91 is a site for the first rule; for the
                                // second rule it counts only when that rule exists.
                                int addPeptide1 = nr2 == 91 ? 1 : 0;
                                int addPeptide2 = 0;
                                if (this.params.enzymes.get(0).sense) {
                                    addPeptide1 |= cutAfter[cr2] && !noCutAfter[nr2] ? 1 : 0;
                                } else {
                                    addPeptide1 |= cutAfter[nr2] && !noCutAfter[cr2] ? 1 : 0;
                                }
                                if (secondRule != null) {
                                    if (secondRule.sense) {
                                        addPeptide2 |= nr2 == 91 ? 1 : 0;
                                        addPeptide2 |= cutAfter2[cr2] && !noCutAfter2[nr2] ? 1 : 0;
                                    } else {
                                        addPeptide2 |= nr2 == 91 ? 1 : 0;
                                        addPeptide2 |= cutAfter2[nr2] && !noCutAfter2[cr2] ? 1 : 0;
                                    }
                                }
                                // Mass must exceed digestMassRangeLow strictly, and the length counts
                                // both end residues.
                                if ((addPeptide1 != 0 || addPeptide2 != 0) && mass > this.params.digestMassRangeLow && pI - rI + 1 >= this.params.digestMinLength) {
                                    // Start and end sites are not paired by rule, so a start found
                                    // by one rule can be closed by an end found by the other.
                                    this.recordPeptide(store, rI, pI, mass, this.params);
                                }
                                if (addPeptide1 != 0) {
                                    ++currentMissedCleaves1;
                                    // A site is counted after the span ending at it is recorded.
                                    // With missedCleavages 2, spans ending at the first, second
                                    // and third sites are kept and the walk stops after the third,
                                    // so a kept span holds at most two internal sites.
                                    if (currentMissedCleaves1 > firstRule.missedCleavages) break;
                                    // A span never runs past byte 91.
                                    if (nr2 == 91) break;
                                }
                                if (addPeptide2 == 0) continue;
                                ++currentMissedCleaves2;
                                // secondRule is non-null here, because addPeptide2 is set only
                                // inside the secondRule branch.
                                if (currentMissedCleaves2 > secondRule.missedCleavages) break;
                                if (nr2 != 91) continue;
                                break;
                            }
                        }
                    } else if (this.params.numEnzymeTermini == 1) {
                        // Every start position is tried. The start flags only decide whether a
                        // span also needs a site at its end.
                        for (rI = Math.max(start, 1); rI < end; ++rI) {
                            boolean foundStart;
                            boolean foundStart2;
                            byte cr = this.residues[rI - 1];
                            byte nr = this.residues[rI];
                            foundStart = cr == 91;
                            if (this.params.enzymes.get(0).sense) {
                                foundStart |= cutAfter[cr] && !noCutAfter[nr];
                            } else {
                                foundStart |= cutAfter[nr] && !noCutAfter[cr];
                            }
                            // Unlike the two-end mode, a byte 91 before the start sets foundStart2
                            // only when a second rule exists.
                            foundStart2 = secondRule != null && cr == 91;
                            if (secondRule != null) {
                                if (secondRule.sense) {
                                    foundStart2 |= cutAfter2[cr] && !noCutAfter2[nr];
                                } else {
                                    foundStart2 |= cutAfter2[nr] && !noCutAfter2[cr];
                                }
                            }
                            if (nr == 91) continue;
                            double mass = 0.0;
                            int currentMissedCleaves1 = 0;
                            int currentMissedCleaves2 = 0;
                            for (int pI = rI; pI < extraEnd; ++pI) {
                                if (this.residues[pI] == 32 || pI - rI + 1 > this.params.digestMaxLength) break;
                                mass += (double) aaMass[this.residues[pI]];
                                if (mass > this.params.digestMassRangeHigh) break;
                                byte cr2 = this.residues[pI];
                                byte nr2 = this.residues[pI + 1];
                                int addPeptide1 = nr2 == 91 ? 1 : 0;
                                // Here addPeptide2 is set at byte 91 even without a second rule;
                                // its count then has no effect, because the break test checks
                                // secondRule first.
                                int addPeptide2 = nr2 == 91 ? 1 : 0;
                                if (this.params.enzymes.get(0).sense) {
                                    addPeptide1 |= cutAfter[cr2] && !noCutAfter[nr2] ? 1 : 0;
                                } else {
                                    addPeptide1 |= cutAfter[nr2] && !noCutAfter[cr2] ? 1 : 0;
                                }
                                if (secondRule != null) {
                                    if (secondRule.sense) {
                                        addPeptide2 |= cutAfter2[cr2] && !noCutAfter2[nr2] ? 1 : 0;
                                    } else {
                                        addPeptide2 |= cutAfter2[nr2] && !noCutAfter2[cr2] ? 1 : 0;
                                    }
                                }
                                // A span is kept when either end is a site, so a start site alone
                                // admits every span within the mass and length limits.
                                if ((foundStart || addPeptide1 != 0 || foundStart2 || addPeptide2 != 0) && mass > this.params.digestMassRangeLow && pI - rI + 1 >= this.params.digestMinLength) {
                                    this.recordPeptide(store, rI, pI, mass, this.params);
                                }
                                if (addPeptide1 != 0) {
                                    ++currentMissedCleaves1;
                                }
                                if (addPeptide2 != 0) {
                                    ++currentMissedCleaves2;
                                }
                                // Missed cleavages still limit how far a span extends, even from a
                                // start site. The walk stops at byte 91 or once either rule's
                                // count passes its limit.
                                if (nr2 == 91 || currentMissedCleaves1 > firstRule.missedCleavages || secondRule != null && currentMissedCleaves2 > secondRule.missedCleavages)
                                    break;
                            }
                        }
                    } else if (this.params.numEnzymeTermini == 3) {
                        // This mode never reads the byte before the start, so it can begin at
                        // index 0.
                        for (rI = start; rI < end; ++rI) {
                            if (this.residues[rI] == 91) {
                                continue;
                            }
                            double mass = 0.0;
                            int currentMissedCleaves1 = 0;
                            int currentMissedCleaves2 = 0;
                            for (int pI = rI; pI < extraEnd; ++pI) {
                                if (this.residues[pI] == 32 || pI - rI + 1 > this.params.digestMaxLength) break;
                                mass += (double) aaMass[this.residues[pI]];
                                if (mass > this.params.digestMassRangeHigh) break;
                                byte cr = this.residues[pI];
                                byte nr = this.residues[pI + 1];
                                int addPeptide1 = nr == 91 ? 1 : 0;
                                int addPeptide2 = nr == 91 ? 1 : 0;
                                if (this.params.enzymes.get(0).sense) {
                                    addPeptide1 |= cutAfter[cr] && !noCutAfter[nr] ? 1 : 0;
                                } else {
                                    addPeptide1 |= cutAfter[nr] && !noCutAfter[cr] ? 1 : 0;
                                }
                                if (secondRule != null) {
                                    if (secondRule.sense) {
                                        addPeptide2 |= cutAfter2[cr] && !noCutAfter2[nr] ? 1 : 0;
                                    } else {
                                        addPeptide2 |= cutAfter2[nr] && !noCutAfter2[cr] ? 1 : 0;
                                    }
                                }
                                // Only the end has to be a site; any start is accepted.
                                if ((addPeptide1 != 0 || addPeptide2 != 0) && mass > this.params.digestMassRangeLow && pI - rI + 1 >= this.params.digestMinLength) {
                                    this.recordPeptide(store, rI, pI, mass, this.params);
                                }
                                if (addPeptide1 != 0) {
                                    ++currentMissedCleaves1;
                                }
                                if (addPeptide2 != 0) {
                                    ++currentMissedCleaves2;
                                }
                                if (nr == 91 || currentMissedCleaves1 > firstRule.missedCleavages || secondRule != null && currentMissedCleaves2 > secondRule.missedCleavages)
                                    break;
                            }
                        }
                    } else {
                        // Every span is kept. Only the mass limit, the length limit and byte 91
                        // end the walk, and missed cleavages are not counted.
                        for (rI = Math.max(start, 1); rI < end; ++rI) {
                            byte cr = this.residues[rI];
                            if (cr == 91) {
                                continue;
                            }
                            double mass = 0.0;
                            for (int pI = rI; pI < extraEnd; ++pI) {
                                if (this.residues[pI] == 32 || pI - rI + 1 > this.params.digestMaxLength) break;
                                mass += (double) aaMass[this.residues[pI]];
                                if (mass > this.params.digestMassRangeHigh) break;
                                byte nr2 = this.residues[pI + 1];
                                if (mass > this.params.digestMassRangeLow && pI - rI + 1 >= this.params.digestMinLength) {
                                    this.recordPeptide(store, rI, pI, mass, this.params);
                                }
                                if (nr2 == 91) break;
                            }
                        }
                    }
                    return store;
                }));
            }
            // Futures are read in submission order, so peptideOffsets is an exclusive prefix sum
            // of store counts: counts 5, 3, 4 give offsets 0, 5, 8 and a total of 12.
            long totalPeptides = 0L;
            int[] peptideOffsets = new int[this.params.numThreads];
            for (int fI = 0; fI < this.params.numThreads; ++fI) {
                // get blocks until that task ends and rethrows its failure wrapped in
                // ExecutionException.
                PeptideStore st = (PeptideStore) stores.get(fI).get();
                totalPeptides += (long) st.count;
                if (fI == this.params.numThreads - 1) continue;
                peptideOffsets[fI + 1] = (int) totalPeptides;
            }
            // The total is summed in long so that passing the int range is caught before it
            // becomes an array size; in that case the process exits with status 1.
            if (totalPeptides > Integer.MAX_VALUE) {
                System.err.print("Too many peptides were generated " + totalPeptides + "! Could not continue. The limit is approximately 2 billion peptides. \n" + "If running using FragPipe: in MSFragger tab, use \u201cSplit database\u201d option (requires python; see Configuration page of FragPipe). Set \u201cSplit database\u201d parameter to 2. If the program continues to crash, gradually increase the \u201cSplit database\u201d value (e.g. to 4, then to 8, etc.) until the program runs successfully.\nAlternatively, or in combination with the \u201cSplit database\u201d option, consider the following options: reduce the number of variable modifications specified; reduce the range of allowed peptide length (from 7-50 to e.g. 7-35).\n");
                System.exit(1);
            }
            this.starts = new int[(int) totalPeptides];
            this.peptideLengths = new byte[(int) totalPeptides];
            this.masses = new float[(int) totalPeptides];
            if (this.params.storeSiteFlags) {
                this.modFlags = new boolean[(int) totalPeptides];
            }
            if (this.params.storeSiteFlags) {
                this.modSites = new boolean[(int) totalPeptides][];
            }
            // Each copy task fills only the range offset..offset+count-1, so no two tasks write
            // the same slot, and the table keeps slice order.
            List<Future<?>> copyTasks = new ArrayList<>(this.params.numThreads);
            for (int fI = 0; fI < this.params.numThreads; ++fI) {
                PeptideStore store = stores.get(fI).get();
                final int storeOffset = peptideOffsets[fI];
                copyTasks.add(service.submit(() -> {
                    for (int pI = 0; pI < store.count; ++pI) {
                        this.starts[storeOffset + pI] = store.getStart(pI);
                        // The byte cast preserves lengths only up to 127.
                        this.peptideLengths[storeOffset + pI] = (byte) store.getLength(pI);
                        this.masses[storeOffset + pI] = store.getScore(pI);
                        if (this.params.storeSiteFlags) {
                            this.modFlags[storeOffset + pI] = store.getFlag(pI);
                        }
                        if (!this.params.storeSiteFlags) continue;
                        this.modSites[storeOffset + pI] = store.getBits(pI);
                    }
                }));
            }
            // Waiting on every copy task means the arrays are complete before the count is
            // returned.
            for (Future<?> task : copyTasks) {
                task.get();
            }
            return (int) totalPeptides;
        } catch (Throwable throwable) {
            // rethrow never returns; the throw keyword only tells the compiler that this path
            // ends.
            throw PeptideTable.rethrow(throwable);
        }
    }

    /**
     * Removes each peptide whose residue sequence matches an earlier one of the same length and
     * returns the count that remain. The first occurrence by table index is kept, and survivors
     * keep their table order. With combineIL, sequences are compared on the remapped copy of
     * residues.
     */
    public int dedupPeptides(ExecutorService service, boolean combineIL) {
        try {
            System.out.println("Number of unique peptides");
            // sizes counts peptides per length. queue lists each length's peptide indices, first
            // in ascending order and later in sorted sequence order.
            int[] sizes = new int[128];
            int[] sizesIter = new int[128];
            boolean[] dupFlags = new boolean[this.peptideLengths.length];
            int[][] queue = new int[128][];
            byte[] lengthsR = this.peptideLengths;
            int n = lengthsR.length;
            int i = 0;
            while (i < n) {
                sizes[lengthsR[i]]++;
                i++;
            }
            // queue[len] gets exactly sizes[len] slots, which the fill loop below uses up.
            Arrays.setAll(queue, len -> new int[sizes[len]]);
            i = 0;
            while (i < this.peptideLengths.length) {
                // Indices are added in ascending order, and the radix sort is stable, so equal
                // sequences keep that order and the lowest index comes first.
                queue[this.peptideLengths[i]][sizesIter[this.peptideLengths[i]]] = i;
                sizesIter[this.peptideLengths[i]]++;
                i++;
            }
            // Only the clone is altered, so residues keeps its bytes; without combineIL both names
            // refer to the same array.
            byte[] residuesR2 = combineIL ? this.residues.clone() : this.residues;
            if (combineIL) {
                for (int rI = 0; rI < this.residues.length; ++rI) {
                    // Each byte for which swapCase returns 73 is raised by 3 (76 minus 73) in the
                    // copy, so it compares equal to that higher code. Other bytes are copied
                    // unchanged.
                    residuesR2[rI] = PeptideIndex.swapCase(this.residues[rI]) == 73 ? (byte) (this.residues[rI] + 76 - 73) : this.residues[rI];
                }
            }
            // One future slot per thread, reused by every pass.
            Future[] ranges = new Future[this.params.numThreads];
            for (int pepLen = 0; pepLen < 128; ++pepLen) {
                if (sizes[pepLen] == 0) continue;
                // localBase holds the total count per byte value and auxS the next free slot. aux
                // is the target buffer, swapped with queue after each pass.
                int[] localBase = new int[128];
                int[] auxS = new int[128];
                int[] aux = new int[sizes[pepLen]];
                int[][] hists = new int[this.params.numThreads][128];
                int[][] histInds = new int[this.params.numThreads][128];
                // radix sort of the peptides of this length, last residue position first
                for (i = pepLen - 1; i >= 0; --i) {
                    for (int fI = 0; fI < this.params.numThreads; ++fI) {
                        Arrays.fill(hists[fI], 0);
                        final int shI = i;
                        final int[] qShared = queue[pepLen];
                        // Each thread counts the byte values at position i over its own slice of
                        // the queue, into its own histogram, using the same split as the scatter
                        // step.
                        final int rangeBeg = (int) ((long) sizes[pepLen] * (long) fI / (long) this.params.numThreads);
                        final int rangeEnd = (int) ((long) sizes[pepLen] * (long) (fI + 1) / (long) this.params.numThreads);
                        final int[] hist = hists[fI];
                        ranges[fI] = service.submit(() -> {
                            for (int qI = rangeBeg; qI < rangeEnd; ++qI) {
                                int peptide = qShared[qI];
                                // Byte values index 128-entry histograms, so residue codes must
                                // lie in 0..127.
                                hist[residuesR2[this.starts[peptide] + shI]] = hist[residuesR2[this.starts[peptide] + shI]] + 1;
                            }
                        });
                    }
                    Future[] futureArray = ranges;
                    int futureCount = futureArray.length;
                    // All counts must be finished before slot positions are computed from them.
                    for (int futureI = 0; futureI < futureCount; ++futureI) {
                        Future future = futureArray[futureI];
                        future.get();
                    }
                    Arrays.fill(localBase, 0);
                    Arrays.fill(auxS, 0);
                    for (int iI = 0; iI < 128; ++iI) {
                        for (int fI = 0; fI < this.params.numThreads; ++fI) {
                            localBase[iI] = localBase[iI] + hists[fI][iI];
                        }
                    }
                    // An exclusive prefix sum over byte values gives each value its first slot;
                    // counts of 2 for value 65 and 1 for value 66 give slots 0..1 and 2.
                    for (int iI = 1; iI < 128; ++iI) {
                        auxS[iI] = auxS[iI - 1] + localBase[iI - 1];
                    }
                    // Within one value, thread 0's slots come first, then thread 1's, and so on.
                    // Because threads hold consecutive slices, each pass keeps the existing order
                    // of equal keys.
                    for (int iI = 0; iI < 128; ++iI) {
                        if (localBase[iI] == 0) continue;
                        for (int fI = 0; fI < this.params.numThreads; ++fI) {
                            histInds[fI][iI] = auxS[iI];
                            auxS[iI] = auxS[iI] + hists[fI][iI];
                        }
                    }
                    for (int fI = 0; fI < this.params.numThreads; ++fI) {
                        final int[] qShared = queue[pepLen];
                        final int[] auxH = aux;
                        final int shI = i;
                        final int[] hist = histInds[fI];
                        final int rangeBeg = (int) ((long) sizes[pepLen] * (long) fI / (long) this.params.numThreads);
                        final int rangeEnd = (int) ((long) sizes[pepLen] * (long) (fI + 1) / (long) this.params.numThreads);
                        ranges[fI] = service.submit(() -> {
                            for (int qI = rangeBeg; qI < rangeEnd; ++qI) {
                                int peptide = qShared[qI];
                                // Each thread takes the next slot for its key from its own
                                // histInds row, so no two threads write the same slot of aux.
                                int slot = hist[residuesR2[this.starts[peptide] + shI]];
                                hist[residuesR2[this.starts[peptide] + shI]] = hist[residuesR2[this.starts[peptide] + shI]] + 1;
                                auxH[slot] = peptide;
                            }
                        });
                    }
                    Future[] futureArray2 = ranges;
                    futureCount = futureArray2.length;
                    for (int futureI = 0; futureI < futureCount; ++futureI) {
                        Future future = futureArray2[futureI];
                        future.get();
                    }
                    // After passes from the last position to the first, the group is in sequence
                    // order; BA, AB, AA sorted on position 1 gives BA, AA, AB, and then on
                    // position 0 gives AA, AB, BA.
                    int[] history = queue[pepLen];
                    queue[pepLen] = aux;
                    aux = history;
                }
                // Each thread compares its sorted entries with the entry just before, which may
                // lie in the previous thread's slice. A match marks the later entry, so only the
                // first of each run of equal sequences stays unmarked.
                for (i = 0; i < this.params.numThreads; ++i) {
                    final int shI = pepLen;
                    // After the swap that ends the last pass, queue[pepLen] holds the sorted
                    // order.
                    final int[] auxH = queue[pepLen];
                    final int rangeBeg = (int) ((long) sizes[pepLen] * (long) i / (long) this.params.numThreads);
                    final int rangeEnd = (int) ((long) sizes[pepLen] * (long) (i + 1) / (long) this.params.numThreads);
                    ranges[i] = service.submit(() -> {
                        for (int idx = rangeBeg; idx < rangeEnd; ++idx) {
                            // Compares pepLen bytes from each start, in the remapped copy when
                            // combineIL is set.
                            if (idx == 0 || !Arrays.equals(residuesR2, this.starts[auxH[idx]], this.starts[auxH[idx]] + shI, residuesR2,
                                    this.starts[auxH[idx - 1]], this.starts[auxH[idx - 1]] + shI)) {

                                continue;
                            }
                            dupFlags[auxH[idx]] = true;
                        }
                    });
                }
                for (i = 0; i < this.params.numThreads; ++i) {
                    ranges[i].get();
                }
            }
            // Survivors are counted first so the new arrays can be sized exactly.
            int numPep = 0;
            for (i = 0; i < 128; ++i) {
                if (sizes[i] == 0) continue;
                int j = 0;
                while (j < queue[i].length) {
                    if (!dupFlags[queue[i][j]]) {
                        ++numPep;
                    }
                    ++j;
                }
            }
            int[] newStarts = new int[numPep];
            byte[] newPeptideLengths = new byte[numPep];
            float[] newMasses = new float[numPep];
            // These arrays are always allocated but installed only when storeSiteFlags is
            // set.
            boolean[] newModFlags = new boolean[numPep];
            boolean[][] newModSites = new boolean[numPep][];
            int pepI = 0;
            // Survivors are copied by ascending table index, not in sorted order.
            for (i = 0; i < this.peptideLengths.length; ++i) {
                if (dupFlags[i]) continue;
                newStarts[pepI] = this.starts[i];
                newPeptideLengths[pepI] = this.peptideLengths[i];
                newMasses[pepI] = this.masses[i];
                if (this.params.storeSiteFlags) {
                    newModFlags[pepI] = this.modFlags[i];
                }
                if (this.params.storeSiteFlags) {
                    newModSites[pepI] = this.modSites[i];
                }
                ++pepI;
            }
            sizesIter = new int[128];
            for (byte peptideLength : newPeptideLengths) {
                sizesIter[peptideLength] = sizesIter[peptideLength] + 1;
            }
            for (int pepLen = 0; pepLen < 128; ++pepLen) {
                if (sizesIter[pepLen] <= 0) continue;
                System.out.println("\tof length " + pepLen + ": " + sizesIter[pepLen]);
            }
            // The old arrays are replaced one after another, so starts, peptideLengths and masses
            // stay parallel.
            this.starts = newStarts;
            this.peptideLengths = newPeptideLengths;
            this.masses = newMasses;
            if (this.params.storeSiteFlags) {
                this.modFlags = newModFlags;
            }
            if (this.params.storeSiteFlags) {
                this.modSites = newModSites;
            }
            System.out.println("In total " + numPep + " peptides.");
            return numPep;
        } catch (Throwable throwable) {
            throw PeptideTable.rethrow(throwable);
        }
    }

    // rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is.
        // Callers infer T as RuntimeException, so they do not have to declare it.
        throw (T) thrown;
    }
}
