package com.zalrelix.comm.util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * A circular, array-based implementation of the {@link Queue} and {@link List} interfaces. It
 * <ul>
 * <li>does not accept {@code null} elements
 * <li>shrinks as elements are removed (down to the initial capacity)
 * <li>exposes index-based {@link List} methods in addition to the {@link Queue} methods
 * </ul>
 * This queue is not synchronized.
 * */
public class CircularQueue<E> extends AbstractList<E> implements List<E>, Queue<E>, Serializable {
	private static final long serialVersionUID = 3993421269224511264L;

	private static final int DEFAULT_CAPACITY = 4;

	private final int minCapacity;

	private volatile Object[] elements;

	/**
	 * capacity - 1; capacity is always a power of two, so "& mask" wraps an index.
	 */
	private int mask;

	/** The index of the next element to take from the queue */
	private int head = 0;

	/** The index of the next free slot */
	private int tail = 0;

	/** We use this flag to disambiguate between a queue that is completely full and one that is empty */
	private boolean full;

	/**
	 * Size at or below which a removal shrinks storage. It stays 0 until a grow takes capacity
	 * past eight times minCapacity.
	 */
	private int shrinkThreshold;

	/**
	 * Constructs a new, empty queue with an initial capacity of {@value #DEFAULT_CAPACITY}.
	 */
	public CircularQueue() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Constructs a new, empty queue with an initial capacity which is always rounded to a power of two.
	 */
	public CircularQueue(int initialCapacity) {
		// Example: 5 gives 8; zero or a negative value gives 1.
		int powerOfTwo = nextPowerOfTwo(initialCapacity);
		elements = new Object[powerOfTwo];
		mask = powerOfTwo - 1;
		minCapacity = powerOfTwo;
		shrinkThreshold = 0;
	}

	/**
	 * Returns the next power of two greater than or equal to {@code n}.
	 * */
	private static int nextPowerOfTwo(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
			// The shift overflowed to a negative value; cap at the largest int power of two.
			if (p < 0) {
				p = 1 << 30; // absurd result, replace with max int power of two
				break;
			}
		}
		return p;
	}

	public int capacity() {
		return elements.length;
	}

	@Override
	public void clear() {
		if (!isEmpty()) {
			Arrays.fill(elements, null);
			head = tail = 0;
			full = false;
			shrinkIfNeeded();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public E poll() {
		if (isEmpty()) {
			return null;
		}
		E item = (E) elements[head];
		elements[head] = null;
		advanceHead();
		// Reset an empty queue to index 0 so later elements start contiguous.
		if (head == tail) {
			head = tail = 0;
		}
		shrinkIfNeeded();
		return item;
	}

	public boolean offer(E e) {
		if (e == null) {
			throw new NullPointerException("item");
		}
		// When full, tail points at the occupied head slot, so space must be made before writing.
		grow();
		elements[tail] = e;
		advanceTail();
		return true;
	}

	@Override
	public E peek() {
		if (isEmpty()) {
			return null;
		}
		return elementData(head);
	}

	@Override
	public E get(int index) {
		checkIndex(index);
		return elementData(physicalIndex(index));
	}

	@SuppressWarnings("unchecked")
	private E elementData(int physicalIndex) {
		return (E) elements[physicalIndex];
	}

	@Override
	public boolean isEmpty() {
		return head == tail && !full;
	}

	@Override
	public int size() {
		// head == tail both when empty and when full; the flag tells the two apart.
		if (full) {
			return capacity();
		} else if (tail >= head) { // normal case
			return tail - head;
		} else { // tail has wrapped around
			return (tail - head) + capacity();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("first=").append(head).append(", last=").append(tail).append(", size=").append(size()).append(
				", mask = ").append(mask);
		return sb.toString();
	}

	private void checkIndex(int index) {
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException(String.valueOf(index));
		}
	}

	/**
	 * Returns the physical index of the element using the specified logical index (which must be within range [0-capacity]).
	 */
	private int physicalIndex(int index) {
		// Example: head 6, index 3, capacity 8 gives (6 + 3) & 7 = 1.
		return (head + index) & mask;
	}

	private void advanceTail() {
		tail = (tail + 1) & mask;
		full = (head == tail);
	}

	private void advanceHead() {
		head = (head + 1) & mask;
		full = false;
	}

	/**
	 * Only acts when full, so head == tail and the else branch copies both wrapped halves into a
	 * new array starting at 0. full stays true here, so every caller must follow with
	 * advanceTail(), which clears it.
	 */
	private void grow() {
		if (full) {
			int oldCapacity = elements.length;
			int newCapacity = oldCapacity << 1;
			Object[] newElements = new Object[newCapacity];

			if (head < tail) {
				System.arraycopy(elements, head, newElements, 0, tail - head);
			} else {
				System.arraycopy(elements, head, newElements, 0, oldCapacity - head);
				System.arraycopy(elements, 0, newElements, oldCapacity - head, tail);
			}
			head = 0;
			tail = oldCapacity;
			elements = newElements;
			mask = elements.length - 1;

			// Example: growing to 64 with minCapacity 4 sets the threshold to 8.
			if ((newCapacity >>> 3) > minCapacity) {
				shrinkThreshold = newCapacity >>> 3;
			}
		}
	}

	private void shrinkIfNeeded() {
		int size = size();
		if (size <= shrinkThreshold) {
			int capacity = elements.length;
			int newCapacity = nextPowerOfTwo(size);
			// A size that is already a power of two gets double the room, so the queue is not full
			// right after shrinking. Example: size 8 gives 16, size 5 gives 8.
			if (size == newCapacity) {
				newCapacity <<= 1;
			}
			if (newCapacity >= capacity) {
				return;
			}
			// Never shrinks below minCapacity.
			if (newCapacity < minCapacity) {
				if (capacity == minCapacity) {
					return;
				}
				newCapacity = minCapacity;
			}
			Object[] newElements = new Object[newCapacity];
			if (size > 0) {
				if (head < tail) {
					System.arraycopy(elements, head, newElements, 0, tail - head);
				} else {
					System.arraycopy(elements, head, newElements, 0, capacity - head);
					System.arraycopy(elements, 0, newElements, capacity - head, tail);
				}
			}
			head = 0;
			tail = size;
			elements = newElements;
			mask = elements.length - 1;
			// No further shrinking until a later grow sets the threshold again.
			shrinkThreshold = 0;
		}
	}

	// -----------------------------------------------------------------------------
	// List implementation
	// -----------------------------------------------------------------------------

	@Override
	public boolean add(E e) {
		return offer(e);
	}

	@SuppressWarnings("unchecked")
	@Override
	public E set(int index, E e) {
		if (e == null) {
			throw new NullPointerException("item");
		}
		checkIndex(index);
		int dI = physicalIndex(index);
		Object oldValue = elements[dI];
		elements[dI] = e;
		return (E) oldValue;
	}

	@Override
	public void add(int index, E e) {
		// index == size appends, which checkIndex alone would reject.
		if (index == size()) { // fast path
			offer(e);
			return;
		}
		if (e == null) {
			throw new NullPointerException("item");
		}
		checkIndex(index);
		grow();
		int dI = physicalIndex(index);
		// grow() has left a free slot at tail. Elements from dI up to tail move right by one; when
		// the range wraps, the last array slot moves to slot 0 first.
		if (head < tail) {
			System.arraycopy(elements, dI, elements, dI + 1, tail - dI);
		} else if (dI >= head) { // tail has wrapped around
			System.arraycopy(elements, 0, elements, 1, tail);
			elements[0] = elements[elements.length - 1];
			System.arraycopy(elements, dI, elements, dI + 1, elements.length - dI - 1);
		} else {
			System.arraycopy(elements, dI, elements, dI + 1, tail - dI);
		}
		elements[dI] = e;
		advanceTail();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E remove(int index) {
		// index 0 is taken through poll, which also resets indices when the queue empties.
		checkIndex(index);
		if (index == 0) { // fast path
			return poll();
		}
		int dI = physicalIndex(index);
		Object value = elements[dI];
		// Elements from head up to dI move right by one over the removed slot, and then the head
		// slot is freed.
		if (head < tail) {
			System.arraycopy(elements, head, elements, head + 1, dI - head);
		} else if (dI >= head) {
			System.arraycopy(elements, head, elements, head + 1, dI - head);
		} else { // tail has wrapped around
			System.arraycopy(elements, 0, elements, 1, dI);
			elements[0] = elements[elements.length - 1];
			System.arraycopy(elements, head, elements, head + 1, elements.length - head - 1);
		}
		elements[head] = null;
		advanceHead();
		shrinkIfNeeded();
		return (E) value;
	}

	// -----------------------------------------------------------------------------
	// These are the Queue methods which are different from the standard AbstractQueue methods
	// -----------------------------------------------------------------------------

	public E remove() {
		// Throws NoSuchElementException where poll() would return null.
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		return poll();
	}

	public E element() {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		return peek();
	}
}
