/*
 * Checks small helpers on their own. BoundedItemArray drops indexes outside its capacity and
 * compares by content. Its pool empties an array when it is released. CharRingBuffer keeps only
 * its newest chars. RepeatingTask runs on the main looper until it is stopped, and FlagUtils tests
 * a single bit.
 */
package com.ixlerel.dev500880.app1287455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperPartsTest {

    @Test
    public void boundedItemArrayStoresSlotsWithinCapacity() {
        Slot slot = new Slot();
        ItemStore store = new BoundedItemArray(3);
        BoundedItemArray same = new BoundedItemArray(3);
        store.setItem(1, slot);
        // Index 3 equals the capacity of 3, so nothing is stored and nothing is thrown; only index
        // 1 holds slot afterwards.
        store.setItem(3, slot);
        same.setItem(1, slot);
        assertNull(store.getItem(0));
        assertSame(slot, store.getItem(1));
        assertNull(store.getItem(2));
        // Equality and hashCode follow content: both arrays hold slot at index 1 only.
        assertEquals(same, store);
        assertEquals(same.hashCode(), store.hashCode());
        // toString lists indexes up to the last one set, so 0:null and 1:slot appear, and index 2
        // does not.
        assertTrue(store.toString().endsWith("{0:null, 1:" + slot + "}"));
        same.setItem(0, new Slot());
        assertNotEquals(same, store);
    }

    @Test
    public void boundedItemArrayPoolHandsBackEmptiedArrays() {
        BoundedItemArrayPool pool = new BoundedItemArrayPool();
        BoundedItemArray used = new BoundedItemArray(4);
        used.setItem(2, new Slot());
        pool.release(used);
        assertSame(used, pool.acquire());
        // Release emptied the array, so the pooled instance comes back with both getItem and the
        // raw items field null at 2.
        assertNull(used.getItem(2));
        assertNull(used.items[2]);
        // The pool is empty now, so acquire returns a fresh store that accepts indexes 0 and 1.
        ItemStore made = (ItemStore) pool.acquire();
        Slot slot = new Slot();
        made.setItem(0, slot);
        made.setItem(1, slot);
        assertSame(slot, made.getItem(1));
    }

    @Test
    public void charRingBufferKeepsTheLatestChars() {
        CharRingBuffer buffer = new CharRingBuffer(3);
        // A capacity argument of 3 gives 4 free places, so "abcdef" keeps its last four chars,
        // cdef.
        assertEquals(4, buffer.remaining());
        for (char c : "abcdef".toCharArray()) {
            buffer.addLast(c);
        }
        assertEquals("cdef", buffer.toString());
        assertTrue(buffer.endsWith("ef"));
        assertTrue(buffer.endsWith(new char[] {'d', 'e', 'f'}));
        assertFalse(buffer.endsWith("abcdef"));
        // On a full buffer pushFront drops the newest char: x goes in front, f is lost, and the
        // buffer reads xcde.
        buffer.pushFront('x');
        assertEquals("xcde", buffer.toString());
        assertEquals('x', buffer.removeFirst());
        assertEquals('c', buffer.peekFirst());
        assertEquals('e', buffer.peekLast());
        // After removeFirst the buffer holds cde, so one of the four places is free.
        assertEquals(1, buffer.remaining());
    }

    @Test
    public void repeatingTaskRunsEveryIntervalUntilStopped() {
        final int[] runs = {0};
        RepeatingTask task = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        task.start();
        // A second start while running adds no schedule: 1500 ms still gives exactly 3 runs.
        task.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, runs[0]);
        task.stop();
        // After stop, another 1500 ms adds no run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, runs[0]);
    }

    @Test
    public void flagUtilsTestsBitThree() {
        // 12 is binary 1100, with the 8 bit set; 7 is 0111, without it.
        assertTrue(FlagUtils.hasFlag8(12));
        assertFalse(FlagUtils.hasFlag8(7));
    }
}
