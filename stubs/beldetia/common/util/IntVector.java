// Stand-in for the maker's toolkit class beldetia.common.util.IntVector: a growable list of ints.
package beldetia.common.util;

import java.util.Arrays;

public class IntVector implements Cloneable {

    private int[] data;
    private int size;

    public IntVector() {
        data = new int[8];
    }

    public IntVector(int[] values) {
        data = Arrays.copyOf(values, Math.max(values.length, 8));
        size = values.length;
    }

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public void addAll(IntVector v) {
        for (int i = 0; i < v.size; i++) {
            add(v.data[i]);
        }
    }

    public void clear() {
        size = 0;
    }

    public boolean contains(int value) {
        return indexOf(value) != -1;
    }

    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(index + " >= " + size);
        }
        return data[index];
    }

    public void set(int index, int value) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(index + " >= " + size);
        }
        data[index] = value;
    }

    /** Removes the element at the given index. */
    public void remove(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(index + " >= " + size);
        }
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
    }

    public int removeLast() {
        int last = get(size - 1);
        size--;
        return last;
    }

    public int size() {
        return size;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public IntVector clone() {
        return new IntVector(toArray());
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
