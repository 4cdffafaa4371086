/*
 * A growable LIFO stack that records each item's push time in a parallel timestamps array at the
 * same index, so the bottom entries are the oldest pushed. A full push doubles both arrays; count
 * marks the top, and slots at or above it are never read. pop and peek return null on empty.
 */
package com.zalrelix.comm.util;

import java.io.Serializable;
import java.util.Arrays;

public class TimedStack implements Serializable {
	private static final long serialVersionUID = 3546919169401434168L;
	private static final int INITIAL_CAPACITY = 4;
	private Object[] items;
	private long[] timestamps;
	private int count = 0;

	public TimedStack() {
		items = new Object[INITIAL_CAPACITY];
		timestamps = new long[INITIAL_CAPACITY];
	}

	public void clear() {
		Arrays.fill(items, null);
		count = 0;
	}

	public Object pop() {
		if (count == 0) {
			return null;
		}
		int topIdx = count - 1;
		Object item = items[topIdx];
		items[topIdx] = null;
		count--;
		return item;
	}

	public void push(Object item) {
		if (count == items.length) {
			int newCapacity = items.length * 2;
			Object[] newItems = new Object[newCapacity];
			System.arraycopy(items, 0, newItems, 0, count);

			long[] newTimestamps = new long[newCapacity];
			System.arraycopy(timestamps, 0, newTimestamps, 0, count);

			items = newItems;
			timestamps = newTimestamps;
		}
		items[count] = item;
		timestamps[count] = System.currentTimeMillis();
		count++;
	}

	/**
	 * Matches by identity, not equals, removes only the topmost match and shifts the entries above
	 * it down together with their timestamps.
	 */
	public void remove(Object itemToRemove) {
		for (int i = count - 1; i >= 0; i--) {
			if (items[i] == itemToRemove) {
				System.arraycopy(items, i + 1, items, i, count - i - 1);
				System.arraycopy(timestamps, i + 1, timestamps, i, count - i - 1);
				items[count - 1] = null;
				count--;
				break;
			}
		}
	}

	/**
	 * Drops the run of bottom entries stamped before threshold and stops at the first that is not.
	 * Example: timestamps [900, 950, 1200] with threshold 1000 leave only the last item.
	 */
	public void removeOlderThan(long threshold) {
		int startIdx = 0;
		while ((startIdx < count) && (timestamps[startIdx] < threshold)) {
			startIdx++;
		}
		if (startIdx > 0) {
			int lenToCopy = count - startIdx;
			System.arraycopy(items, startIdx, items, 0, lenToCopy);
			count -= startIdx;
			System.arraycopy(timestamps, startIdx, timestamps, 0, lenToCopy);
			Arrays.fill(items, count, items.length, null);
		}
	}

	public Object peek() {
		if (count == 0) {
			return null;
		} else {
			return items[count - 1];
		}
	}

	public Object peekBottom() {
		if (count == 0) {
			return null;
		} else {
			return items[0];
		}
	}

	public boolean isEmpty() {
		return (count == 0);
	}

	public int size() {
		return count;
	}
}
