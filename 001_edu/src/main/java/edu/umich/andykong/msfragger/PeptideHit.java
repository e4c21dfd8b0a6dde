/*
 * Represents one candidate peptide match for a spectrum, built from a 64-bit key whose bit fields
 * carry the score, matched-fragment count, charge and fragment-table index. The constructor
 * decodes that key, converts the precursor m/z values to neutral masses, and may attach the
 * detailed ScoreModel.PsmRecord stored under the same key. load() must then be called to read the
 * peptide's mass, sequence, flanking residues and per-position masses from the fragment index, and
 * to set massError and passed. The static ORDER comparator ranks hits for sorting. The copy
 * constructor deep-copies the arrays and the record, so changes to the copy's arrays do not reach
 * the source.
 */
package edu.umich.andykong.msfragger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Function;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

public class PeptideHit implements Comparable {
	public final int index;
	/**
	 * The packed key in the layout written by ScoreModel.considerPsm: bits 0-31 hold the table
	 * index, 32-37 the charge, 38-44 the matched count, and 45 and up the score times 1000.
	 */
	public long packed;
	public final int tableIndex;
	public final float observedMass;
	public final int scanIndex;
	public float score;
	public int hits;
	public final byte charge;
	public final int dataIndex;
	public final float massOffset;
	public float mass;
	public float altMass;
	public boolean passed; // Passing mass error tolerance
	public double sortKey; // Primary sort key
	public float nTermMod;
	public float cTermMod;
	public float[] fragmentMasses;
	public float[] fragmentIntensities;
	public int peptideStart;
	public float baseScore;
	char nTerm;
	char cTerm;
	public String sequence;
	public double massError;
	public int packedInfo;

	private final SearchParams params;
	private final FragmentIndex peptideIndex;
	public ScoreModel.PsmRecord spectrum;

	// Determined afterwards
	public double priority=1.0;
	public double ratio=1.0;
	public double factor=1.0;
	public double deltaMass;
	public float expect;
	public float bias;
	public float intensityScale;
	public float offset;
	public int tieBreak;
	public int unmatched;
	public int modCount;
	public double logLike;
	public double expectMass;
	public double probability;



	@Override
	public String toString() {
		return String.format("%d %.3f %d %d %.4f %s %.3f", this.index, this.score, this.hits, this.charge, this.mass, this.sequence, this.massError);
	}

	/**
	 * Ascending order puts the best hit first: lowest sortKey, then highest score, then the
	 * tolerance and mass-error rule below, then smaller absolute deltaMass, lower probability,
	 * higher tieBreak and lower priority.
	 */
	private static final Comparator<PeptideHit> ORDER=Comparator
		.comparingDouble((PeptideHit p) -> p.sortKey)
		.thenComparing(p -> p.score, Comparator.reverseOrder())
		// Prefer hits within tolerance, then smaller mass error
		.thenComparing(Function.identity(), (p, q) -> {
				if (p.passed && !q.passed) return -1;
				if (!p.passed && q.passed) return 1;
				// When the absolute errors are exactly equal, a hit that carries a detail record
				// wins, and after that the lower variant index from packedInfo.
				if (Math.abs(p.massError)==Math.abs(q.massError)) {
					if (p.spectrum!=null && q.spectrum==null) return -1;
					if (p.spectrum==null && q.spectrum!=null) return 1;
					return Integer.compare(PackUtil.variantIndex(p.packedInfo), PackUtil.variantIndex(q.packedInfo));
				} else {
					return Double.compare(Math.abs(p.massError), Math.abs(q.massError));
				}
		})
		.thenComparing(p -> Math.abs(p.deltaMass))
		.thenComparing(p -> p.probability)
		.thenComparing(p -> p.tieBreak, Comparator.reverseOrder())
		.thenComparing(p -> p.priority);

	public int compareWith(PeptideHit p) {
		return ORDER.compare(this, p);
	}

	@Override
	public int compareTo(Object o) {
		return this.compareWith((PeptideHit) o);
	}

	public PeptideHit(int index, float observedMass, int scanIndex, long packed, float precursorMz, float altPrecursorMz, boolean passed, SearchParams params, FragmentIndex peptideIndex, LongObjectHashMap<ScoreModel.PsmRecord> entries, int dataIndex, float offset) {
		this.index=index;
		this.observedMass=observedMass;
		this.scanIndex=scanIndex;
		this.passed=passed;
		this.packed=packed;
		// The cast keeps the low 32 bits, and the shifts below read the higher fields; charge is
		// six bits wide, so values 0-63 fit.
		this.tableIndex=(int)packed;
		this.hits=(int)(packed >> 38)&127;
		// The score was stored as score*1000 truncated to a long, so 25500 above bit 45 decodes to
		// 25.5.
		this.score=(float)((packed >> 45)*0.001);
		this.charge=(byte)(packed>>32 &63);
		// 1.0072764 is the proton mass
		this.mass=(precursorMz-1.0072764f)*this.charge;
		// Neutral mass from m/z, for example m/z 500.5 at charge 2 gives (500.5 - 1.0072764) * 2 ≈
		// 998.985; altMass converts the alternative m/z the same way.
		this.altMass=(altPrecursorMz-1.0072764f)*this.charge;
		this.params=params;
		this.peptideIndex=peptideIndex;
		// Looks up the detail record by the whole packed key; the result is null when no map is
		// given or when nothing was stored for this key.
		this.spectrum = entries==null ? null : entries.get(packed);
		this.dataIndex=dataIndex;
		this.massOffset=offset;
	}

	public PeptideHit(PeptideHit toCopy) {
		this.index = toCopy.index;
		this.observedMass = toCopy.observedMass;
		this.scanIndex = toCopy.scanIndex;
		this.packed = toCopy.packed;
		this.tableIndex = toCopy.tableIndex;
		this.hits = toCopy.hits;
		this.score = toCopy.score;
		this.charge = toCopy.charge;
		this.mass = toCopy.mass;
		this.altMass = toCopy.altMass;
		this.passed = toCopy.passed;
		this.sortKey = toCopy.sortKey;
		this.nTermMod = toCopy.nTermMod;
		this.cTermMod = toCopy.cTermMod;
		this.dataIndex = toCopy.dataIndex;
		this.massOffset = toCopy.massOffset;
		// The arrays and the detail record are copied, so changing them on the copy leaves the
		// source untouched; the sequence string and the params and index references are shared.
		if(toCopy.fragmentMasses == null)
			this.fragmentMasses = null;
		else
			this.fragmentMasses = Arrays.copyOf(toCopy.fragmentMasses, toCopy.fragmentMasses.length);

		if(toCopy.fragmentIntensities == null)
			this.fragmentIntensities = null;
		else
			this.fragmentIntensities = Arrays.copyOf(toCopy.fragmentIntensities, toCopy.fragmentIntensities.length);
		this.peptideStart = toCopy.peptideStart;
		this.baseScore = toCopy.baseScore;
		this.nTerm = toCopy.nTerm;
		this.cTerm = toCopy.cTerm;
		this.sequence = toCopy.sequence;
		this.massError = toCopy.massError;
		this.packedInfo = toCopy.packedInfo;
		this.params = toCopy.params;
		this.peptideIndex = toCopy.peptideIndex;
		if(toCopy.spectrum == null)
			this.spectrum = null;
		else
			this.spectrum = new ScoreModel.PsmRecord(toCopy.spectrum);
		this.priority = toCopy.priority;
		this.ratio = toCopy.ratio;
		this.factor = toCopy.factor;
		this.deltaMass = toCopy.deltaMass;
		this.expect = toCopy.expect;
		this.bias = toCopy.bias;
		this.intensityScale = toCopy.intensityScale;
		this.offset = toCopy.offset;
		this.tieBreak = toCopy.tieBreak;
		this.unmatched = toCopy.unmatched;
		this.modCount = toCopy.modCount;
		this.logLike = toCopy.logLike;
		this.expectMass = toCopy.expectMass;
		this.probability = toCopy.probability;
	}

	/**
	 * Requires peptideIndex.fragmentTable to hold an entry at tableIndex. Each call reads the
	 * peptide afresh and overwrites sequence, the position masses, the terminal mods, massError
	 * and passed.
	 */
	public void load() {
		this.baseScore=this.peptideIndex.fragmentTable.masses[this.tableIndex];
		// massError is the observed mass minus the theoretical mass, where the theoretical mass is
		// the table mass plus both terminal masses from params.
		this.massError=this.mass-(this.baseScore+this.params.nTermMass+this.params.cTermMass);
		this.peptideStart=this.peptideIndex.fragmentTable.peptideOffsets[this.tableIndex];
		this.packedInfo=this.peptideIndex.fragmentTable.peptideLengths[this.tableIndex];
		// packedInfo carries both the peptide length and the variant index, which are decoded
		// through PackUtil; the C-terminal neighbor is the residue just past the peptide's end.
		this.sequence=this.peptideIndex.fragmentTable.sequences.sequence.substring(this.peptideStart, this.peptideStart+PackUtil.length(this.packedInfo));
		this.nTerm=this.peptideIndex.fragmentTable.getPrevResidue(this.peptideStart);
		this.cTerm=this.peptideIndex.fragmentTable.getResidue(this.peptideStart+PackUtil.length(this.packedInfo));

		this.fragmentMasses=this.peptideIndex.fragmentTable.indexBuilder.getModifiedMasses(
			this.peptideStart,
			PackUtil.length(this.packedInfo),
			this.peptideIndex.fragmentTable.peptideBytes,
			PackUtil.variantIndex(this.packedInfo)
		);
		this.fragmentIntensities=this.peptideIndex.fragmentTable.indexBuilder.getModDeltas(
			this.peptideStart,
			PackUtil.length(this.packedInfo),
			this.peptideIndex.fragmentTable.peptideBytes,
			PackUtil.variantIndex(this.packedInfo)
		);
		short[] fragBits = this.peptideIndex.fragmentTable.indexBuilder.getModBitmask(
				this.peptideStart,
				PackUtil.length(this.packedInfo),
				this.peptideIndex.fragmentTable.peptideBytes,
				PackUtil.variantIndex(this.packedInfo)
		);
		// The terminal mods start from the fixed diffs. The protein-terminal diffs are added only
		// when the neighbor residue is '-' (or 'm' on the N side), and the summed mod is then
		// taken off the first or last position mass.
		this.nTermMod=this.params.nTermDiff;
		if (this.nTerm=='-' || this.nTerm=='m') {
			this.nTermMod+=this.params.proteinNTermDiff;
		}
		this.fragmentMasses[0]-=this.nTermMod;
		this.cTermMod=this.params.cTermDiff;
		if (this.cTerm=='-') {
			this.cTermMod+=this.params.proteinCTermDiff;
		}
		this.fragmentMasses[this.fragmentMasses.length-1]-=this.cTermMod;
		// For each variable mod whose bit is set at the first or last position, site flag 4 or 8
		// moves its mass into the terminal mod unconditionally, while flag 1 or 2 does so only at
		// a protein terminus; a mod carrying both flags is moved twice.
		for (int i=0; i < this.params.varModSites.length; i++) {
			float modMass=this.params.varModMasses[i];
			if ((fragBits[0] & (1 << i))>0) {
				if ((this.params.varModSites[i] & 4)>0) {
					this.fragmentMasses[0]-=modMass;
					this.nTermMod+=modMass;
				}
				if ((this.params.varModSites[i] & 1)>0 && (this.nTerm=='-' || this.nTerm=='m')) {
					this.fragmentMasses[0]-=modMass;
					this.nTermMod+=modMass;
				}
			}
			if ((fragBits[fragBits.length-1] & (1 << i))>0) {
				if ((this.params.varModSites[i] & 8)>0) {
					this.fragmentMasses[fragBits.length-1]-=modMass;
					this.cTermMod+=modMass;
				}
				if ((this.params.varModSites[i] & 2)>0 && this.cTerm=='-') {
					this.fragmentMasses[fragBits.length-1]-=modMass;
					this.cTermMod+=modMass;
				}
			}
		}
		// Lowercase 'm' is converted only after the loop above, because that loop still needs it
		// to recognise the protein N-terminus.
		if (this.nTerm=='m') {
			this.nTerm='M';
		}
		// The subtractions leave float residue, so values within 0.0001 of zero are snapped to 0.
		for (int i=0; i < this.fragmentMasses.length; i++) {
			if (Math.abs(this.fragmentMasses[i])<0.0001) {
				this.fragmentMasses[i]=0;
			}
		}

		// Mass error tolerance check
		this.passed=false;
		// Units 0 compares the absolute error; any other value treats the tolerance as ppm, so an
		// error of 0.01 at mass 1000 counts as 10.
		if (this.params.precursorTrueUnits==0) {
			if (Math.abs(this.massError) < this.params.precursorTrueTolerance) {
				this.passed=true;
			}
		} else {
			if (Math.abs(this.massError)*1000000 / this.mass < this.params.precursorTrueTolerance) {
				this.passed=true;
			}
		} 
	}

	/**
	 * The result is the number of bonds times the number of ion types times the usable fragment
	 * charges, where usable charges are charge-1, floored at 1 and capped by maxFragmentCharge;
	 * for example, length 10, 2 ion specs, charge 3 and cap 2 give 9*2*2 = 36.
	 */
	public int countVariants() {
		return (this.sequence.length()-1)*this.params.ionSpecs.size()*Math.min(this.params.maxFragmentCharge, Math.max(1, this.charge-1));
	}
}
