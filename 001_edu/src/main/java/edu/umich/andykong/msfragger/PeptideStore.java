/*
 * Hands out sequential peptide indices and stores the fields of each index in parallel chunked
 * arrays of 2^20 entries, so storage grows one chunk at a time. allocate() adds a chunk to every
 * list whenever count reaches capacity. Each getter and setter splits an index into a chunk (index
 * / 2^20) and an offset (index % 2^20). After release() drops all chunks, every accessor throws.
 */
package edu.umich.andykong.msfragger;

import java.util.ArrayList;

public class PeptideStore {
	int count;
	// This class allocates chunks of moderate size to get indexes
	private int capacity=0;
	/**
	 * Each entry uses two ints, hence 2^21 ints per chunk: the even slot holds the start, and the
	 * odd slot holds the packed value that also carries the length.
	 */
	private ArrayList<int[]> intChunks;
	private ArrayList<float[]> floatChunks;
	private ArrayList<boolean[]> boolChunks;
	private ArrayList<boolean[][]> boolArrayChunks;

	public PeptideStore() {
		this.count=0;
		this.intChunks=new ArrayList<int[]>();
		this.floatChunks=new ArrayList<float[]>();
		this.boolChunks=new ArrayList<boolean[]>();
		this.boolArrayChunks=new ArrayList<boolean[][]>();
	}

	/**
	 * Returns 0, 1, 2 and so on in order; indices are never reused.
	 */
	public int allocate() {
		if (this.count==this.capacity) {
			this.intChunks.add(new int[1 << 21]);
			this.floatChunks.add(new float[1 << 20]);
			this.boolChunks.add(new boolean[1 << 20]);
			this.boolArrayChunks.add(new boolean[1 << 20][]);
			this.capacity+=(1 << 20);
		}
		// capacity grows by 2^20 per chunk, so the 2048th chunk pushes it to 2^31, which wraps to
		// a negative int; the process then exits.
		if (this.capacity<0) {
			System.err.print("Too many peptides were generated! Could not continue. "+
		                "The limit is approximately 2 billion peptides. \n"+
					        "If running using FragPipe: in MSFragger tab, use “Split database” option (requires python; see Configuration page of FragPipe). "+
					        "Set “Split database” parameter to 2. If the program continues to crash, gradually increase the “Split database”"+
					        " value (e.g. to 4, then to 8, etc.) until the program runs successfully.\n"+
					        "Alternatively, or in combination with the “Split database” option, consider the following options: reduce the number of variable "+
					        "modifications specified; reduce the range of allowed peptide length (from 7-50 to e.g. 7-35).\n"
		                        );
		  System.exit(1);
			return -1;
		}
		return this.count++;
	}

	public void release() {
		for (int i=0; i < this.intChunks.size(); i++) {
			this.intChunks.set(i, null);
		}
		for (int i=0; i < this.floatChunks.size(); i++) {
			this.floatChunks.set(i, null);
		}
		for (int i=0; i < this.boolArrayChunks.size(); i++) {
			this.boolArrayChunks.set(i, null);
		}
		for (int i=0; i < this.boolChunks.size(); i++) {
			this.boolChunks.set(i, null);
		}
		this.intChunks=null;
		this.floatChunks=null;
		this.boolChunks=null;
		this.boolArrayChunks=null;
	}

	public int getStart(int index) {
		// For example, index 1,048,577 is chunk 1, offset 1, so its start is at int slot 2 and its
		// packed value at slot 3.
		return this.intChunks.get(index / (1 << 20))[2*(index % (1 << 20))];
	}

	public float getScore(int index) {
		return this.floatChunks.get(index / (1 << 20))[(index % (1 << 20))];
	}

	public void setScore(int index, float value) {
		this.floatChunks.get(index / (1 << 20))[(index % (1 << 20))]=value;
	}

	public void setFlag(int index, boolean value) {
		this.boolChunks.get(index / (1 << 20))[(index % (1 << 20))]=value;
	}

	public boolean getFlag(int index) {
		return this.boolChunks.get(index / (1 << 20))[(index % (1 << 20))];
	}

	public void setBits(int index, boolean[] value) {
		this.boolArrayChunks.get(index / (1 << 20))[(index % (1 << 20))]=value;
	}

	public boolean[] getBits(int index) {
		return this.boolArrayChunks.get(index / (1 << 20))[(index % (1 << 20))];
	}

	public void setStart(int index, int value) {
		this.intChunks.get(index / (1 << 20))[2*(index % (1 << 20))]=value;
	}

	public int getPacked(int index) {
		return this.intChunks.get(index / (1 << 20))[2*(index % (1 << 20))+1];
	}

	public int getLength(int index) {
		return PackUtil.length(this.intChunks.get(index / (1 << 20))[2*(index % (1 << 20))+1]);
	}

	public void setLength(int index, int value) {
		// A read-modify-write of the odd slot: PackUtil.withLength combines the new length with
		// the current packed value, and setPacked below merges into the same slot.
		this.intChunks.get(index / (1 << 20))[2*(index % (1 << 20))+1]=PackUtil.withLength((byte)value, this.intChunks.get(index / (1 << 20))[2*(index % (1 << 20))+1]);
	}

	public void setPacked(int index, int value) {
		this.intChunks.get(index / (1 << 20))[2*(index % (1 << 20))+1]=PackUtil.merge(value, this.intChunks.get(index / (1 << 20))[2*(index % (1 << 20))+1]);
	}
}
