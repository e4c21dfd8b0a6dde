/*
 * Collects the candidate peptides scored against one spectrum and turns scores into expect values.
 * considerPsm scores each candidate and counts every score in a half-unit histogram before any
 * filter. It then rejects candidates by fragment counts, artifact rules and the delta-mass window,
 * and packs the survivors into longs kept in bounded min-heaps, so the weakest is evicted first;
 * detailed records for some candidates live in entryMap under the same long. fitExpectModel turns
 * the histogram into a cumulative count curve and fits a log10 line to its tail, which expectScore
 * uses when scoringMode is 0, and convertHistogram runs that fit for each histogram line of a
 * file.
 */
package edu.umich.andykong.msfragger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

public class ScoreModel {
	/**
	 * For non-negative scores, bin i counts scores in [0.5*i, 0.5*(i+1)), and the last bin also
	 * takes every higher score.
	 */
	int[] histogram=new int[128];
	public int numIons;
	int scanCount;
	String sourceName;
	String sequence;
	public float precursorMass;
	public float massTolerance;
	float mzMin;
	float mzMax;
	public float rtScore;
	public int charge;
	public LongMinHeap mainQueue;
	public LongMinHeap secondaryQueue;
	float intercept;
	float slope;
	public LongObjectHashMap<ScoreModel.PsmRecord> entryMap;

	/**
	 * logFactorials[i] is ln(i!), with entries 0 and 1 left at 0; for example, entry 3 is ln 2 +
	 * ln 3 ≈ 1.79, and counts above 255 fall outside the table.
	 */
	static private final float[] logFactorials=new float[256];
	private final int initialBase;
	private final int multiplier;
	private final SearchParams params;
	private final  double minValue=1E-15;

	static {
		double a=0;
		for (int i=2; i < ScoreModel.logFactorials.length; i++) {
			a+=Math.log(i);
			ScoreModel.logFactorials[i]=(float)a;
		}
	}

	/**
	 * Queue capacity is the larger of a per-mode base and a multiple of outputReportTopN: mode 1
	 * with top 5 gives max(128, 20) = 128, and the default mode with top 10 gives max(16, 20) =
	 * 20. This constructor leaves entryMap null.
	 */
	public ScoreModel(SearchParams params) {
		if (MSFragger.realTimeSearch) {
			this.initialBase=4;
			this.multiplier=1;
		} else if (params.scoringMode==1) {
			this.initialBase=128;
			this.multiplier=4;
		} else if (params.scoringMode==2) {
			this.initialBase=32;
			this.multiplier=4;
		} else if (params.scoringMode==3) {
			this.initialBase=64;
			this.multiplier=4;
		} else {
			this.initialBase=16;
			this.multiplier=2;
		}
		this.mainQueue=new LongMinHeap(Math.max(this.initialBase, this.multiplier*params.outputReportTopN));
		if (params.trackZeroTopN > 0) {
			this.secondaryQueue=new LongMinHeap(this.multiplier * params.trackZeroTopN);
		}
		this.params=params;
	}

	public ScoreModel(PeakSpectrum s, SearchParams params) {
		if (MSFragger.realTimeSearch) {
			this.initialBase=4;
			this.multiplier=1;
		} else if (params.scoringMode==1) {
			this.initialBase=128;
			this.multiplier=4;
		} else if (params.scoringMode==2) {
			this.initialBase=32;
			this.multiplier=4;
		} else if (params.scoringMode==3) {
			this.initialBase=64;
			this.multiplier=4;
		} else {
			this.initialBase=16;
			this.multiplier=2;
		}
		this.mainQueue=new LongMinHeap(Math.max(this.initialBase, this.multiplier*params.outputReportTopN));
		if (params.trackZeroTopN > 0) {
			this.secondaryQueue=new LongMinHeap(this.multiplier * params.trackZeroTopN);
		}
		this.sequence=s.specKey;
		this.precursorMass=s.retentionTime;
		this.massTolerance=(float)s.selectedMz;
		this.mzMin=s.precursorIntensity;
		this.mzMax=s.precursorIm;
		this.rtScore=s.uncalibratedPrecursorMz;

		this.charge=s.compensationVoltage;
		this.numIons=s.scanNum;
		this.scanCount=s.frameId;
		this.sourceName=s.spectrumId;
		this.params=params;
		// entryMap starts with capacity 1 and grows as records are stored.
		this.entryMap=new LongObjectHashMap<>(1);
	}

	/**
	 * Each line of a file named *_scores_histogram.tsv is one tab-separated histogram. Its fitted
	 * intercept, slope and floor are written as one line to prefix_expectscore.tsv, which is
	 * resolved against the working directory because only the file name is used. Any other file
	 * name throws.
	 */
	static void convertHistogram(Path path, SearchParams params) {
		String fileName=path.getFileName().toString();
		if (!fileName.endsWith("_scores_histogram.tsv")) {
			throw new RuntimeException();
		}
		String prefix=fileName.substring(0, fileName.length()-"_scores_histogram.tsv".length());
		try (BufferedReader reader=Files.newBufferedReader(path)) {
			try (BufferedWriter writer=Files.newBufferedWriter(Paths.get(prefix+"_expectscore.tsv"))) {
				String line;
				while ((line=reader.readLine()) != null) {
					String[] fields=line.split("\t");
					// A fresh model is built for each line, since fitExpectModel runs only once
					// per instance.
					ScoreModel model=new ScoreModel(params);
					model.histogram=new int[fields.length];
					for (int i=0; i < model.histogram.length; i++) {
						model.histogram[i]=Integer.parseInt(fields[i]);
					}
					model.fitExpectModel();
					writer.write(model.intercept+"\t"+model.slope+"\t"+model.minValue+"\n");
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Sums the logged, scaled intensity totals of both ion series and the log factorials of their
	 * counts, so both more matches and more intensity raise the score.
	 */
	public static float scoreFragments(int nb, int ny, int b, int y) {
		return (float)LogMath.naturalLog(b*0.001)+logFactorials[nb]+(float)LogMath.naturalLog(y*0.001)+logFactorials[ny];
	}

	static float scoreFragmentsShifted(int nb, int ny, int b, int y, int shiftedCount, int shiftedIntensity) {
		// The shifted variant adds the shifted intensity to the intensity sum and the shifted count
		// to the factorial term, on the y side only.
		return (float)LogMath.naturalLog(b*0.001)+logFactorials[nb]+(float)LogMath.naturalLog((y+shiftedIntensity)*0.001)+logFactorials[ny+shiftedCount];
	}

	/**
	 * With scoringMode above 0 the expect value is e^(15 - score); otherwise it is 10^(intercept +
	 * slope*score), so intercept 3.5 and slope -0.25 at score 30 give 10^-4.
	 */
	public float expectScore(double score, boolean exact, boolean approximate) {
		double r;
		if (this.params.scoringMode>0) {
			r = Math.exp(15.0 - score);
		} else {
			r = Math.pow(10, this.intercept+this.slope*score);
		}
		if (Double.isNaN(r)) {
			return 100.0f;
		}
		if (this.params.scoringMode>0) {
			if (approximate) {
				r *= this.params.zeroBinMultExpect;
			}
		} else {
			// For approximate matches in mode 0, values already below zeroBinAcceptExpect are
			// shrunk by 1e20, and all others are multiplied by zeroBinMultExpect.
			if (approximate) {
				if (this.params.zeroBinAcceptExpect > r) {
					r /= 1E20;
				} else {
					r *= this.params.zeroBinMultExpect;
				}
			}
		}
		// Results are floored at 1e-15. For exact matches the added 1e-16 lifts a floored value to
		// about 1.1e-15, while for values far above the floor it is lost to float precision.
		if (exact) {
			return (float)Math.max(minValue, r) + 0.0000000000000001f;
		} else {
			return (float)Math.max(minValue, r);
		}
	}

	private int[] cumulativeCounts;
	private int maxBin;
	private int numBins;
	private boolean initialized;

	private void computeCumulative() {
		int m=0;
		for (int i=0; i < this.histogram.length; i++) {
			if (this.histogram[i] > 0) {
				m=i;
			}
		}
		// m is the highest nonzero half-unit bin. Pairs of bins are merged into whole-unit bins,
		// and the extra bin beyond m/2 stays empty, so the curve always ends at zero.
		this.numBins=m/2 + 2;
		int[] b=new int[this.numBins];
		int[] d=new int[this.numBins];
		for (int i=0; i < this.histogram.length; i++) {
			if (this.histogram[i] > 0) {
				b[i/2]+=this.histogram[i];
				if (b[i/2] != 0) this.maxBin=i/2;
			}
		}
		int[] c=new int[this.numBins];
		int v=0;
		// The first 6 bins are kept as they are. After that, the first empty bin caps the bin
		// before it and later bins above 1 at 1, and a second empty bin zeroes the rest; for
		// example, merged counts 1,0,3,0,2 from bin 6 become 1,0,1,0,0.
		for (int i=0; i < this.numBins; i++) {
			if (i < 6) {
				c[i]=b[i];
			} else {
				if (b[i]==0) {
					v++;
				}
				if (v==1) {
					if (b[i-1] > 1) {
						c[i-1]=1;
					}
				}
				if (v > 0 && v <= 1 && b[i] > 1) {
					c[i]=1;
				} else if (v > 1) {
					c[i]=0;
				} else {
					c[i]=b[i];
				}
			}
		}
		// d[i] is the number of entries in bin i or above, so d[0] is the total; d[maxBin] is then
		// forced to 1.
		int n=0;
		for (int i=0; i < c.length; i++) {
			n+=c[c.length-i-1];
			d[c.length-i-1]=n;
		}
		d[this.maxBin]=1;
		this.cumulativeCounts=d;
	}

	/**
	 * Runs once per instance and needs histogram to be filled. It sets intercept and slope so that
	 * log10 of the number of entries scoring at least x is about intercept + slope*x.
	 */
	public void fitExpectModel() {
		if (this.initialized) {
			return;
		}
		this.initialized=true;
		this.computeCumulative();
		this.intercept=3.5f;
		this.slope=-0.25f;
		float[] x=new float[this.numBins];
		float[] y=new float[this.numBins];
		// Skip bins holding more than 60% of all counts, then collect the tail
		int thresholdValue=(int)(0.5+this.cumulativeCounts[0]*0.6);
		int j=0;
		int k;
		int l=1;
		// For example, with 1000 entries the threshold is 600, so the leading bins whose
		// cumulative count exceeds 600 are skipped.
		for (k=0; k < this.numBins && this.cumulativeCounts[k] > thresholdValue; k++) ;
		// Tail points are collected while the count stays above 1, stopping before the
		// always-empty last bin; maxI is the last collected bin when any were collected.
		for (; k < this.numBins-1 && this.cumulativeCounts[k] > l; k++) {
			x[j]=k;
			y[j]=(float)Math.log10(this.cumulativeCounts[k]);
			j++;
		}
		double sumX;
		double sumX2XY;
		double sumXY;
		double sumY;
		sumX=sumX2XY=sumXY=sumY=0;
		int maxI=k-1;
		// The fallback line has slope -0.25 and reaches 0 at x = maxI + 2.5, so maxI 10 gives beta
		// 3.125.
		double mx=-0.25;
		double beta=-1.0*((maxI+2.5)*mx); // Intercept of the fallback line with fixed slope
		int maxJ=0;
		double maxVal=0;
		// The fit starts at the point with the highest log count among the collected points,
		// excluding the last, and the last point is left out of the sums as well.
		for (int i=0; i < j-1; i++) {
			if (y[i] > maxVal) {
				maxVal=y[i];
				maxJ=i;
			}
		}
		for (int i=maxJ; i < j-1; i++) {
			sumX+=x[i];
			sumX2XY+=x[i]*x[i];
			sumXY+=x[i]*y[i];
			sumY+=y[i];
		}
		
		int n=j-1-maxJ;
		double denominator;
		// Least squares gives slope = (n*sumXY - sumX*sumY) / denominator, with denominator =
		// n*sumX2XY - sumX^2. With n of 1 or less the denominator is 0, and the fallback applies.
		denominator=n*sumX2XY-sumX*sumX;
		this.intercept=(float)((sumX2XY*sumY-sumX*sumXY)/denominator);
		this.slope=(float)((n*sumXY-sumX*sumY)/denominator);
		this.intercept=(float)(-1.0*((maxI+2.5)*this.slope)); // Re-anchor the intercept at the start of the tail
		// v is the fitted log10 count at the last nonempty bin, capped at 0.
		double v=this.intercept+(double)this.slope*this.maxBin;
		if (v > 0) {
			v=0;
		}
		if (v > 2.5+beta+mx*this.maxBin || this.cumulativeCounts[0]<200 || Math.abs(denominator)<0.00000001) {
			// Implausible fitted tail, fewer than 200 entries, or degenerate regression:
			// Use approximated distribution
			this.intercept=(float)beta;
			this.slope=(float)mx;
		}
	}

	/**
	 * The order of steps matters. The histogram is updated before any rejection so the expect
	 * model sees every candidate, the cheap count checks come before the artifact scans, and the
	 * costly collectScore runs only after the heap-minimum test.
	 */
	void considerPsm(int tableIndex, int charge, int numB, int numY, int totalB, int totalY, float mass, float altMass, int[] peptides, int nb, int ny, int sxb, int sxy, long[] table, int start, int[] positions, boolean doL, float expectMass, float massError, boolean[] mods,PeptideIndex peptideIndex, int deltaOffset) {
		int totalMatched=nb+ny;
		float score=scoreFragments(numB, numY, totalB, totalY);
		// For example, score 25.3 lands in bin 50, and every score of 64 or above lands in bin
		// 127.
		this.histogram[Math.min(this.histogram.length-1, (int)(score/0.5))]++;
		if (totalMatched < this.params.minMatchedFragments) {//Peptide thresholds
			return;
		}
		if (totalMatched-deltaOffset < this.params.minFragmentsAfterShift) { // Too few matched fragments once the shifted ones are discounted
			return;
		}
		// The artifact rules drop a candidate in three cases: its delta mass is within massError
		// of a configured artifact mass and the peptide contains one of that artifact's residues;
		// the delta mass is near fixed offsets tied to a leading K or R; or a variable mod or a
		// per-position entry explains the delta mass directly or at one or two isotope spacings.
		if (this.params.filterArtifacts) {
			for (int i=0; i < this.params.artifactResidues.length; i++) {
				if (Math.abs(this.params.artifactMasses[i] - expectMass) < massError) {
					for (int j=peptideIndex.peptideOffsets[tableIndex]; j < peptideIndex.peptideOffsets[tableIndex] + PackUtil.length(peptideIndex.peptideLengths[tableIndex]); j++) {
						for (byte aat : this.params.artifactResidues[i]) {
							if (aat == peptideIndex.sequences.sequence.charAt(j)) {
								return;
							}
						}
					}
				}
			}
			if (peptideIndex.sequences.sequence.charAt(peptideIndex.peptideOffsets[tableIndex]) == 'K') {
				if (expectMass < -10.0f || Math.abs(expectMass - 54.940439) < massError) return;
			} else if (peptideIndex.sequences.sequence.charAt(peptideIndex.peptideOffsets[tableIndex]) == 'R') {
				if (Math.abs(expectMass - 26.934289) < massError) return;
			}

			float[] theoretical=null;
			for (float mod : this.params.varModMasses) {
				if (Math.abs(mod) > 0.00001 && (Math.abs(mod+expectMass) < massError || (Math.abs(mod+expectMass-SearchSetup.ISOTOPE_SPACING) < massError) || Math.abs(mod+expectMass-SearchSetup.ISOTOPE_SPACING-SearchSetup.ISOTOPE_SPACING) < massError || ((Math.abs(expectMass - 37.92439f) < massError || Math.abs(expectMass - 27.010914f) < massError) && Math.abs(mod - 15.9949f) < 0.001f))) {
					// Loaded only when some nonzero variable mod could explain expectMass, and the
					// loop breaks afterwards, so the entries are fetched at most once.
					theoretical=peptideIndex.indexBuilder.getModifiedMasses(
						peptideIndex.peptideOffsets[tableIndex],
						PackUtil.length(peptideIndex.peptideLengths[tableIndex]),
						peptideIndex.peptideBytes,
						PackUtil.variantIndex(peptideIndex.peptideLengths[tableIndex])
					);
					break;
				}
			}
			if (theoretical != null) {
				if (Math.abs(expectMass - 37.92439f) < massError || Math.abs(expectMass - 27.010914f) < massError) {
					for (float peak : theoretical) {
						if (Math.abs(peak - 15.9949f) < 0.001f) {
							return;
						}
					}
				}
				for (float peak : theoretical) {
					if (Math.abs(peak+expectMass) < massError || (Math.abs(peak+expectMass-SearchSetup.ISOTOPE_SPACING) < massError) || Math.abs(peak+expectMass-SearchSetup.ISOTOPE_SPACING-SearchSetup.ISOTOPE_SPACING) < massError) {
						return;
					}
				}
			}
		}
		// A candidate passes when expectMass is at or below -1.5 or at or above 3.5. Without doL
		// it also passes when localizeDeltaMass is on or expectMass matches a configured offset;
		// without doL and with neither flag, 1.0 is dropped and 5.0 is kept.
		boolean matchesOffset=this.params.isWithinMassTolerance(expectMass);
		if (!(!doL && (this.params.localizeDeltaMass || matchesOffset) || expectMass <= -1.5 || expectMass >= 3.5)) { // Inside the small mass difference window and not flagged -> don't consider.
			return;
		}
		PsmFactory.PsmDraft entry=null;
		if (doL && !matchesOffset) {
			if (this.mainQueue.size==this.mainQueue.capacity) { // If needed, compare against min in heap for early exclusion
				// The score from nb, ny, sxb and sxy is compared with the heap minimum, whose
				// score is decoded from bits 45 and up, and the candidate is dropped when it is
				// lower.
				float bestScore=scoreFragments(nb, ny, sxb, sxy);
				float queueScore=(this.mainQueue.peek()>>>45)*0.001f;
				if (bestScore < queueScore) {
					return;
				}
			}
			// collectScore replaces score and totalMatched, and its start and end counts must meet
			// minFragmentsAfterShift on their own.
			entry=PsmFactory.collectScore(tableIndex, table, start, PackUtil.length(peptides[tableIndex]), positions, mods, this.params.localizeDeltaMass);
			score=entry.bestScore;
			totalMatched=entry.bestStart+entry.bestEnd+entry.bestCharge;
			if (entry.bestStart+entry.bestEnd < this.params.minFragmentsAfterShift) {
				return;
			}
		}
		if (totalMatched < this.params.minMatchedFragments) {//Peptide thresholds
			return;
		}
		// Packing: score*1000, capped at 262143, fills bits 45-62; the count, capped at 127, fills
		// bits 38-44; charge up to 63 fills bits 32-37; and tableIndex fills the low 32. The sign
		// bit stays clear, so comparing the longs compares score first; for example, score 25.5,
		// 12 matches, charge 2 and index 7 give 25500<<45 | 12<<38 | 2<<32 | 7.
		long l=(long)(score*1000);
		if (l > 262143) {
			l=262143;
		}
		if (charge > 63) {
			throw new RuntimeException("Charge "+charge+" is larger than the allowed maximum value 63");
		} 
		if (totalMatched > 127) {
			totalMatched=127;
		}
		l=l<<45 | (long)totalMatched<<38 | (long)charge<<32 | tableIndex;
		if (this.mainQueue.size < this.mainQueue.capacity) {
			this.mainQueue.push(l);
			if (doL && !matchesOffset) {
				this.entryMap.put(l, new ScoreModel.PsmRecord(entry.mask, entry.lowLogP, entry.bestLogP, entry.highLogP, entry.upperLogP, expectMass, entry.scores, entry.fallbackLogP, entry.bestCount, entry.highCount, entry.upperCount, entry.fallbackCount, entry.altLogP, entry.altCount, entry.masses, entry.charges));
			}
		} else if (this.mainQueue.peek() < l) {
			long k=this.mainQueue.pop();
			if (this.entryMap != null) {
				this.entryMap.remove(k);
			}
			this.mainQueue.push(l);
			if (doL && !matchesOffset) {
				this.entryMap.put(l, new ScoreModel.PsmRecord(entry.mask, entry.lowLogP, entry.bestLogP, entry.highLogP, entry.upperLogP, expectMass, entry.scores, entry.fallbackLogP, entry.bestCount, entry.highCount, entry.upperCount, entry.fallbackCount, entry.altLogP, entry.altCount, entry.masses, entry.charges));
			}
		}
		// secondaryQueue keeps the same packed values, without records, only for candidates whose
		// mass and altMass differ by less than massError.
		if (this.params.trackZeroTopN > 0) {
			if (Math.abs(mass - altMass) <massError) {
				if (this.secondaryQueue.size < this.secondaryQueue.capacity) {
					this.secondaryQueue.push(l);
				} else if (this.secondaryQueue.peek() < l) {
					this.secondaryQueue.pop();
					this.secondaryQueue.push(l);
				}
			}
		}
	}

	/**
	 * Holds a candidate's detailed match results; every field is final and is set once in a
	 * constructor.
	 */
	public static class PsmRecord {
		final boolean[] flags;
		final float mainScore;
		final float rawScore;
		final float logScore;
		final float expectValue;
		final float deltaScore;
		final float[] fragmentScores;
		final float ionScore;
		final int matchedPeaks;
		final int bIonCount;
		final int yIonCount;
		final int peptideLength;
		final int missedCleavages;
		final int[] positions;
		final float rankScore;
		final float[] fragmentMasses;

		public PsmRecord(boolean[] flags, float mainScore, float rawScore, float logScore, float expectValue, float deltaScore, float[] fragmentScores, float ionScore, int matchedPeaks, int bIonCount, int yIonCount, int peptideLength, float rankScore, int missedCleavages, float[] fragmentMasses, int[] positions) {
			this.flags=flags;
			this.mainScore=mainScore;
			this.rawScore=rawScore;
			this.logScore=logScore;
			this.expectValue=expectValue;
			this.deltaScore=deltaScore;
			this.fragmentScores=fragmentScores;
			this.ionScore=ionScore;
			this.matchedPeaks=matchedPeaks;
			this.bIonCount=bIonCount;
			this.yIonCount=yIonCount;
			this.peptideLength=peptideLength;
			this.rankScore=rankScore;
			this.missedCleavages=missedCleavages;
			this.fragmentMasses=fragmentMasses;
			this.positions=positions;
		}
		
		/**
		 * flags and fragmentScores are copied without null checks, so they must be non-null here,
		 * while fragmentMasses and positions may be null.
		 */
		public PsmRecord(PsmRecord toCopy) {
			this.flags = Arrays.copyOf(toCopy.flags, toCopy.flags.length);
			this.mainScore = toCopy.mainScore;
			this.rawScore = toCopy.rawScore;
			this.logScore = toCopy.logScore;
			this.expectValue = toCopy.expectValue;
			this.deltaScore = toCopy.deltaScore;
			this.fragmentScores = Arrays.copyOf(toCopy.fragmentScores, toCopy.fragmentScores.length);
			this.ionScore = toCopy.ionScore;
			this.matchedPeaks = toCopy.matchedPeaks;
			this.bIonCount = toCopy.bIonCount;
			this.yIonCount = toCopy.yIonCount;
			this.peptideLength = toCopy.peptideLength;
			this.rankScore = toCopy.rankScore;
			this.missedCleavages = toCopy.missedCleavages;
			this.fragmentMasses = toCopy.fragmentMasses == null ? null : Arrays.copyOf(toCopy.fragmentMasses, toCopy.fragmentMasses.length);
			this.positions = toCopy.positions == null ? null : Arrays.copyOf(toCopy.positions, toCopy.positions.length);
		}
	}
}
