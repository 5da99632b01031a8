/*
 * Fixed-size character ring whose length is a power of two, so indices wrap with a bit mask. Chars
 * can be pushed at either end, and once the ring is full a push overwrites the element at the
 * opposite end instead of growing. endsWith checks the last chars against a pattern, and toString
 * unrolls the ring in order.
 */
package com.ixlerel.dev500880.app1287455;

import java.util.NoSuchElementException;

// (ring) buffer
public final class CharRingBuffer {

    //----------------------   Data -----------------------

    private final char[] buffer;

    int size;

    private int head;

    private int mask;

    //----------------------   Life cycle -----------------------

    public CharRingBuffer(int minCapacity) {
        // Requests below 4 become 4; other requests round up, e.g. 5 gives n=4, the shifts smear
        // its bits to 7, and the result is 8, while a request of 8 stays 8.
        if (minCapacity >= 4) {
            // round up to the next power of two
            int n = minCapacity - 1;
            n |= n >>> 1;
            n |= n >>> 2;
            n |= n >>> 4;
            n |= n >>> 8;
            n |= n >>> 16;
            minCapacity = n + 1;
        } else {
            minCapacity = 4;
        }
        buffer = new char[minCapacity];
        mask = buffer.length - 1;
    }

    //----------------------   Public -----------------------

    public int remaining() {
        return buffer.length - size;
    }

    public void pushFront(char e) {
        // At head 0 this gives -1 & mask = mask, the last slot. When the ring is full it lands on
        // the last element, which is overwritten.
        head = (head - 1) & mask;
        buffer[head] = e;
        if (size != buffer.length) {
            size++;
        }
    }

    public boolean endsWith(CharSequence seq) {
        if (size >= seq.length()) {
            int n = seq.length();
            // i indexes the first of the last n chars. Example: head 6, size 5, length 8 and n 2
            // give i 9, so slots 1 and 2 are checked.
            int i = head + (size - seq.length());
            int j = 0;

            while (j < n) {
                if (buffer[(i + j) & mask] != seq.charAt(j)) {
                    return false;
                }
                j++;
            }
            return true;
        }
        return false;
    }

    public boolean endsWith(char[] seq) {
        if (size >= seq.length) {
            int n = seq.length;
            int i = head + (size - seq.length);
            int j = 0;

            while (j < n) {
                if (buffer[(i + j) & mask] != seq[j]) {
                    return false;
                }
                j++;
            }
            return true;
        }
        return false;
    }

    public char removeFirst() {
        if (size == 0) {
            throw new NoSuchElementException();
        }
        char result = buffer[head];
        head = (head + 1) & mask;
        size--;
        return result;
    }

    public boolean addLast(char e) {
        buffer[(head + size) & mask] = e;
        // When full, the write above replaced the oldest char, so head moves forward and size
        // stays the same.
        if (size == buffer.length) {
            head = (head + 1) & mask;
        } else {
            size++;
        }
        return true;
    }

    public char peekFirst() {
        // An empty buffer yields char 0, which cannot be told apart from a stored 0.
        return (size == 0) ? 0 : buffer[head];
    }

    public char peekLast() {
        return (size == 0) ? 0 : buffer[((head + size) - 1) & mask];
    }

    @Override
    public String toString() {
        char[] result = new char[size];
        if (size > 0) {
            int tail = (head + size) & mask;
            if (head < tail) {
                System.arraycopy(buffer, head, result, 0, size);
            } else if (head == 0) {
                System.arraycopy(buffer, 0, result, 0, size);
            } else if (head >= tail) {
                int firstLen = buffer.length - head;
                System.arraycopy(buffer, head, result, 0, firstLen);
                System.arraycopy(buffer, 0, result, firstLen, tail);
            }
        }
        return new String(result);
    }
}
