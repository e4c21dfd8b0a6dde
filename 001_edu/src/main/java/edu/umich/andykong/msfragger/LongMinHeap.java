package edu.umich.andykong.msfragger;

/**
 * This is a binary min-heap over a fixed array. push does not check capacity, so callers must not
 * push more than capacity entries.
 */
public class LongMinHeap {  // min-heap with fixed size
    final int capacity;
    final long[] heap;
    public int size;

    public LongMinHeap(int capacity) {
        this.capacity = capacity;
        this.size = 0;
        heap = new long[capacity];
    }

    // add entry to the heap and sift it up
    void push(long k) {
        int i = size;
        heap[size++] = k;
        while (i > 0 && heap[i] < heap[(i-1)/2]) {
            final long tmp = heap[i];
            heap[i] = heap[(i-1)/2];
            heap[(i-1)/2] = tmp;
            i = (i-1)/2;
        }
    }

    // return min element of the heap, but do not remove
    public long peek() {
        return heap[0];
    }

    // return and remove min element of the heap
    public long pop() {
        final long r = heap[0];
        // The root is replaced by the last entry and sifted down over the now smaller size.
        heap[0] = heap[size - 1];

        // temporarily store the removed entry on heap[size-1]
        heap[size-1] = r;
        size--;

        int i = 0;  // position
        while (true) {
            int smallest = i;
            if (2 * i + 1 < size && heap[2 * i + 1] < heap[smallest]) {
                smallest = 2 * i + 1;
            }
            if (2 * i + 2 < size && heap[2 * i + 2] < heap[smallest]) {
                smallest = 2 * i + 2;
            }
            if (smallest == i) {
                break;
            }
            final long tmp = heap[i];
            heap[i] = heap[smallest];
            heap[smallest] = tmp;
            i = smallest;
        }
        // The removed minimum was parked at the old last slot, which equals the new size. It is
        // returned from there.
        return heap[size];
    }

    public long max() {
        // With an empty heap the result is -1. Callers must treat it as a real maximum only when
        // entries are non-negative.
        long maxVal = -1L;
        for(int i = 0; i< size; i++) {
            if (heap[i] > maxVal) {
                maxVal = heap[i];
            }
        }
        return maxVal;
    }
}
