/*
 * Pushes seven values with one duplicate and checks that peek gives the smallest, max the largest,
 * and pops return them ascending until size is zero.
 */
package edu.umich.andykong.msfragger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LongMinHeapTest {

    @Test
    void popReturnsSmallestFirstPeekShowsSmallestMaxShowsLargest() {
        // Capacity 8 holds all seven pushes.
        LongMinHeap heap = new LongMinHeap(8);
        for (long v : new long[]{42, 7, 19, 3, 88, 7, 61}) {
            heap.push(v);
        }
        assertEquals(3, heap.peek());
        assertEquals(88, heap.max());
        long[] expected = {3, 7, 7, 19, 42, 61, 88};
        for (long e : expected) {
            assertEquals(e, heap.pop());
        }
        assertEquals(0, heap.size);
    }
}
