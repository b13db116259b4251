/*
 * An append-only list of objects kept in an array that grows when full. size() counts the added
 * elements, and get() reads only indexes below that count.
 */
package de.zenredor.support;

/**
  *************************************************************
  *
  *   A simple list.
  */
public final class ObjectList {

    private Object[] elements;
    private int count;
    private int capacityIncrement;

    /**
     * An increment of 0 or less makes the array double each time it fills up.
     */
    private ObjectList(int p, int incr) {
        if (p < 0) {
            throw new IllegalArgumentException();
        }
        elements = new Object[p];
        capacityIncrement = incr;
    }

    private ObjectList(int capacity) {
        this(capacity, 0);
    }

    public ObjectList() {
        this(10);
    }

    public final int size() {
        return count;
    }

    public final Object get(int index) {
        // Slots between count and the array length are unused, so this bound check decides what is
        // valid. Negative indexes fail the array access and end in the catch.
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException();
        }
        try {
            return elements[index];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public final void add(Object o) {
        int newcount = count + 1;
        if (newcount > elements.length) {
            int minCapacity = newcount;
            int oldCapacity = elements.length;
            Object[] oldData = elements;

            // With the default settings capacity goes 10, 20, 40. From a capacity of 0, doubling
            // stays 0, and minCapacity raises it to 1.
            int newCapacity = capacityIncrement > 0
                            ? (oldCapacity + capacityIncrement)
                            : (oldCapacity << 1);

            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }

            elements = new Object[newCapacity];
            System.arraycopy(oldData, 0, elements, 0, count);
        }
        elements[count++] = o;
    }
}
