package beldetia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A set of integers. An <code>IntRange</code> is a sorted set of singletons
 * and ranges with unique elements. Singletons and range limits are expected
 * to be non-negative integers.
 * An example for the range string: "1,2,3-5,7,9-11". Imagine it as a task
 * selector, which selects among the objects the 1st, 2nd, 3rd, 4th, 5th, 7th,
 * 9th, 10th, and 11th. An <code>IntRange</code> keeps an iterator,
 * by which the tasks can be selected and iterated. In the
 * above example, if the iterator does not iterate over the end of the range,
 * the range seems to be infinite.
 */
public class IntRange implements Cloneable
{
    /**
     * Delimiter among the singletons and ranges listed in a range string.
     */
    public static final String SUBRANGE_SEPARATOR = ",";

    /**
     * Separator between the left and right limits of a subrange.
     */
    public static final String INTERVAL_SEPARATOR = "-";

    /**
     * An array of intervals where the intervals are "distinct-sorted",
     * i.e in an ascending order and separated from each other.
     * Singletons are handled as intervals.
     * There are not two intervals are "neighbour", such as (1,2),(3,4).
     * The (1,2),(3,4) example must be (1,4).
     * The (1,2),(4,5) example can stay int that form because they represent disjunctive
     * intervals.
     * If <code>intervals</code> is <code>null</code>, then there is no element in the set.
     */
    private int[][] intervals = null;

    /**
     * The index of the subrange being currently processed.
     */
    private int intervalIndex = 0;

    /**
     * Last returned integer from <code>next()</code>.
     */
    private int currentValue = -1;

    /**
     * An integer got by an extra <code>advance()</code> in <code>hasNext</code>,
     * but it is not yet returned by <code>next</code>.
     */
    private int peekedValue = -1;

    /**
     * How many elements are consumed from this range in order not to exceed the <code>maxCount</code>.
     */
    private int consumedCount = 0;

    /**
     * Caps both size() and the number of values next() will hand out. consumedCount is measured
     * against it.
     */
    private int maxCount = Integer.MAX_VALUE;

    // Comparator object for sorting the subranges. Stateless and thread-safe.
    private static final Comparator startComparator = new Comparator()
            {
                public int compareStarts(int[] left, int[] right)
                {

                    // Subtraction cannot overflow here because validation keeps every start
                    // non-negative.
                    return left[0] - right[0];
                }

        @Override
        public int compare(Object o1, Object o2) {
            return compareStarts((int[])o1, (int[])o2);
        }
    };

    /*
     * Validates an array created by the user with the requirements described.
     * Accepts ArrayList is input in order to avoid redundant conversions.
     */
    private static void validateIntervals(ArrayList a)
    {
        int[] currentInterval;
        for (Iterator iterator = a.iterator(); iterator.hasNext();)
        {
            currentInterval = (int[]) iterator.next();
            if (currentInterval.length != 2)
            {
                throw new IllegalArgumentException("Not an interval: " +
                        StringUtil.arrayToString(currentInterval, INTERVAL_SEPARATOR));
            }
            // Only the start is tested for sign. The next check forces end >= start, so the end is
            // non-negative too.
            if (currentInterval[0] < 0)
            {
                throw new IllegalArgumentException("Negative value: " + currentInterval[0]
                        + " found in IntRange.");
            }
            if (currentInterval[0] > currentInterval[1]) /* Equality allowed! */
            {
                throw new IllegalArgumentException("Illegal range format (start > end): " +
                        currentInterval[0] + " - " + currentInterval[1]);
            }
        }
    }

    /**
     * Constructor using an {@link java.util.ArrayList} containing arrays (intervals) of length 2.
     * The lower limit of the intervals must not be greater than their upper limit.
     * <code>a</code> will be optimized by uniting overlapping intervals and intervals with consecutive limits.
     * @param a a set of non-negative integer intervals of length two.
     * @throws IllegalArgumentException if any of the limits are negative or the left
     * limit is greater than the right limit.
     */
    public IntRange(ArrayList a)
    {
        validateIntervals(a);
        intervals = mergeIntervals(a);
    }

    /**
     * Constructor using a simple bidimensional array.
     * The behaviour of the constructor is the same as the ArrayList version.
     * @see IntRange#IntRange(ArrayList)
     * @param a a set of non-negative integer intervals of length two.
     * @throws IllegalArgumentException if any of the limits are negative or the left
     * limit is greater than the right limit.
     */
    public IntRange(int[][] a)
    {
        // The rows are copied because mergeIntervals widens interval ends in place. Without the
        // copy, the caller's array would be changed.
        int[][] b = copyIntervals(a);
        ArrayList tempList = new ArrayList(a.length);
        tempList.addAll(Arrays.asList(b));
        validateIntervals(tempList);
        intervals = mergeIntervals(tempList);
    }

    /**
     * Constructor creating a range with one subrange, that range is from start to end.
     *
     * @param start the first (lowest) element of the range.
     * @param end the last (largest) element of the range.
     * @throws IllegalArgumentException if start is negative or greater than end.
     */
    public IntRange(int start, int end)
    {
        this(new int[][]{{start, end}}); // Normalization and validation at one place.
    }

    /**
     * Creates a range from the specified <code>String</code> according to the
     * range representation defined above. The range elements are decoded with
     * <code>Integer.decode</code>.
     *
     * @param rangeString string representing the range (see the format above).
     * @throws IllegalArgumentException if the <code>String</code> is invalid.
     */
    public IntRange(String rangeString) throws IllegalArgumentException
    {
        // A string with no tokens, such as "" or ",", gives null from parseRanges and becomes an
        // empty range. Its min() and max() are then -1.
        intervals = parseRanges(rangeString, true);
        if (intervals == null)
        {
            intervals = new int[0][2];
        }
    }

    /**
     * @param r a naive range string candidate.
     * @return whether the range string is evaluateable.
     */
    public static boolean isValidRangeString(String r)
    {
        try
        {
            // Tokenless strings count as invalid here, although the String constructor accepts
            // them as empty. No merging is done, only validation.
            return parseRanges(r, false) != null;

        } catch (IllegalArgumentException e)
        {
        }
        return false;
    }

    /**
     * Remembers the maximum amount of results which can be consumed
     * with it for not to exceed the previous limit on results.
     * @see IntRange#consumedCount
     * @param maxResultCount the amount of results to be sent from this, at most.
     */
    public void setMaxCount(int maxResultCount)
    {
        maxCount = maxResultCount;
    }

    /**
     * Resets parameters describing actual traversal settings according
     * to the first element.
     */
    public void reset()
    {
        intervalIndex = 0;
        currentValue = -1;
        peekedValue = -1;
        consumedCount = 0;
    }

    /*
     * Splits each subrange in the string into two parts and creates an array with their left and
     * right limits, or with their values for a singleton.
     * Overlapping intervals are merged in <code>IntRange.mergeIntervals()</code> if requested.
     */
    private static int[][] parseRanges(String s, boolean normalize) throws IllegalArgumentException
    {
        ArrayList intervalList = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(s, SUBRANGE_SEPARATOR);
        int borderLength;
        String leftBorder;
        String rightBorder;
        int splitIndex = -1;
        while (tokenizer.hasMoreTokens())
        {
            String single = tokenizer.nextToken().trim();
            int leftNumber = -1;
            int rightNumber = -1;
            // The first '-' splits the token, so "-5" means 1..5, "3-" means 3..Integer.MAX_VALUE,
            // and "-" means 1..Integer.MAX_VALUE. A negative number cannot be written.
            splitIndex = single.indexOf(INTERVAL_SEPARATOR);
            try
            {
                if (splitIndex == -1)
                {
                    // Integer.decode also accepts hex and octal forms, so "0x10" is 16 and "010"
                    // is 8.
                    leftNumber = rightNumber = Integer.decode(single).intValue();
                } else
                { // splitIndex > -1; 'splitIndex == 0' is allowed ("-x") with 1 as its lower limit
                    leftBorder = single.substring(0, splitIndex).trim();
                    borderLength = leftBorder.length();
                    leftNumber =
                            (borderLength == 0)
                            ? 1 // lower limit is allowed to be missing in which case it is 1
                            : Integer.decode(leftBorder).intValue();
                    rightBorder = single.substring(splitIndex + 1).trim();
                    borderLength = rightBorder.length();
                    rightNumber =
                            (borderLength == 0)
                            ? Integer.MAX_VALUE // infinite range has no upper limit.
                            : Integer.decode(rightBorder).intValue();
                }
            } catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("Illegal range format (number format error): " +
                        s, e);
            }
            intervalList.add(new int[]{leftNumber, rightNumber});
        }

        // Validation at one place.
        validateIntervals(intervalList);

        // A single interval needs no merging. With normalize false, overlapping or touching
        // intervals are left as written.
        if (normalize && (intervalList.size() >= 2))
        {
            return mergeIntervals(intervalList);
        }
        // intervalList.size() is 0 iff s == ""
        return (intervalList.size() > 0) ? (int[][]) intervalList.toArray(new int[intervalList.size()][2]) : null;
    }

    /*
     * For a given
     * <code>List</code> gets the union of intervals from several starting ones.
     * If two or more intervals overlap or are "touching each other", they are united
     * into one.
     *
     * @param a a <code>List</code> of (left, right) interval limit pairs. It is cleared and refilled.
     * @return the merged intervals.
     */
    private static int[][] mergeIntervals(List a)
    {
        // Ascending sort on interval start.
        Collections.sort(a, startComparator);
        // The list is emptied and refilled with only the first interval of each merged run. b
        // keeps every row.
        int[][] b = new int[a.size()][2];
        a.toArray(b);
        a.clear();
        for (int i = 0; i < b.length; i++)
        {
            int start = i;
            a.add(b[start]);
            // A following interval joins the run when its start is at most the run's end + 1. For
            // example, (1,2),(3,4),(6,8) become (1,4),(6,8). The MAX_VALUE guard keeps end + 1
            // from overflowing for open ranges.
            for (i = start + 1; i < b.length && ((b[i][0]) <= ((b[start][1]) != Integer.MAX_VALUE
                    ? b[start][1] + 1
                    : Integer.MAX_VALUE)); i++)
            {
                // b[i] overlaps or touches b[start]: extend b[start]
                b[start][1] = Math.max(b[start][1], b[i][1]);
            }
            // Steps back so the outer i++ lands on the first interval that did not merge.
            i--; // the outer loop continues with the first non-merged interval
        }

        // Upper limit shrinking.
        if (a.size() < b.length)
        {
            // Trims b to the merged rows, which are the rows now held in a.
            b = new int[a.size()][2];
            a.toArray(b);
        }

        // Sanity check.
        for (int i = 0; i < b.length; i++)
        {
            for (int j = 0; j < b[i].length; j++)
            {
                if (b[i][j] < 0)
                {
                    throw new UnsupportedOperationException(
                            "[BUG] unionOfIntervalList resulted in negative integer");
                }
            }
        }


        return b;
    }

    /**
     * Determines the size of a set modelled by <code>IntRange</code>.
     *
     * @return the size of the IntRange, which is the number of its elements.
     */
    public int size()
    {
        int s = 0;
        for (int i = 0; i < intervals.length; i++)
        {
            // Each interval adds end - start + 1. For example, "1,3-5" gives 1 + 3 = 4.
            s = add(s, add(intervals[i][1] - intervals[i][0], 1));
        }
        return Math.min(s, maxCount);
    }

    /**
     * Generates an array of all numbers in the range in ascendent order.
     * Infinite ranges 'z-' stand for a range from z up to <code>Integer.MAX_VALUE</code>.
     *
     * @return a new <code>int</code> array containing the elements of the IntRange
     * now allocated.
     */
    public int[] toArray()
    {
        // Restarts iteration first, so any traversal in progress is lost. The array length matches
        // what next() yields, because both honour maxCount.
        reset();
        int ret[] = new int[size()];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = next();
        }
        return ret;
    }

    /**
     * @return <code>true</code> if the <code>next</code> of this <code>IntRange</code> would return another
     * element again, thus does not throw a <code>NoSuchElementException</code>
     */
    public boolean hasNext()
    {
        // -1 can serve as "none" because every element is non-negative. The value advanced to is
        // kept, so repeated hasNext() calls do not skip elements.
        if (peekedValue != -1)
        {
            return true;
        }
        advance();
        peekedValue = currentValue;
        return peekedValue != -1;
    }

    /**
     * Next number in the range in ascendent order.
     *
     * @throws NoSuchElementException if there is no element after the last one to be returned.
     * @return the next element of the range.
     */
    public int next() throws NoSuchElementException
    {
        // A value already peeked by hasNext() is returned without advancing again. Only values
        // actually returned count toward maxCount.
        if (peekedValue == -1)
        {
            advance();
        }
        peekedValue = -1;
        if (currentValue == -1)
        {
            throw new NoSuchElementException();
        }
        consumedCount++;
        return currentValue;
    }

    /*
     * Reads the next consecutive integer from the subranges till
     * there are any left, i.e. till the end of the current subrange
     * is reached. The current subrange index is <code>intervalIndex</code>.
     * <code>-1</code> stands for "no next", i.e. the end of the range is
     * reached.
     */
    private void advance()
    {
        int[] interval;
        // Ends the traversal either after the last interval or once maxCount values have been
        // returned.
        if ((intervalIndex >= intervals.length) || (consumedCount >= maxCount))
        {
            currentValue = -1;
        } else
        {
            interval = intervals[intervalIndex];
            // currentValue of -1 means no element of this interval has been produced yet, so the
            // interval's start comes next.
            if (currentValue == -1)
            {
                currentValue = interval[0];
            } else
            {
                currentValue++;
                if (currentValue > interval[1])
                { // Switch to new subrange.
                    intervalIndex++;
                    currentValue = -1;
                    // After moving to the next interval, the recursive call yields its start, or
                    // -1 if no interval is left. It recurses at most one level.
                    advance();
                }
            }
        }
    }

    /**
     * Returns whether <code>v</code> is in the range or not.
     *
     * @param v the value to look for.
     * @return <code>true</code> if <code>v</code> is in a subrange,
     * <code>false</code> otherwise.
     */
    public boolean contains(int v)
    {
        for (int i = 0; i < intervals.length; i++)
        {
            if ((intervals[i][0] <= v) && (intervals[i][1] >= v))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the range represented by this <code>IntRange</code>.
     *
     * @return a two-dimensional <code>array</code> of integers, containing the subranges
     * in the rows. Each row contains two integers i.e. the limits of the subrange.
     * Singletons are handled as of having equal limits. The ranges in the rows are
     * not overlapping.
     */
    public int[][] getIntervals()
    {
        // Returns the internal array itself, so changes made by the caller change this range.
        return intervals;
    }

    /**
     * Expands this range with all those elements which are
     * in <code>ar</code>.
     *
     * @param ar another <code>IntRange</code>.
     */
    public void unionWith(IntRange ar)
    {
        ArrayList intervalList = new ArrayList();
        for (int i = 0; i < intervals.length; i++)
        {
            intervalList.add(intervals[i]);
        }
        int[][] ints = ar.intervals;
        for (int i = 0; i < ints.length; i++)
        {
            // Rows of ar are cloned because merging widens ends in place, and ar must stay
            // unchanged. This range's own rows are replaced by the result anyway.
            intervalList.add(ints[i].clone());
        }
        intervals = mergeIntervals(intervalList);
    }

    /*
     * Computes the sum of two positive values.
     * Max value is returned in case of at least one MAX_VALUE operand.
     */
    public static int add(int i, int j)
    {
        // Integer.MAX_VALUE acts as "unbounded" and absorbs any sum. Other operands are added as
        // plain ints.
        return (i != Integer.MAX_VALUE) && (j != Integer.MAX_VALUE) ? (i + j) : Integer.MAX_VALUE;
    }

    /**
     * Replaces this range with the set of all sums <code>x + y</code>, where
     * <code>x</code> is an element of this range and <code>y</code> is an element of <code>ar</code>.
     *
     * @param ar an <code>IntRange</code> to be summed with this range.
     */
    public void sumWith(IntRange ar)
    {
        // In our case, this is a cross join:
        // (0, 2), (0, 3), (0, 4), (1, 2), (1, 3), (1, 4), etc.

        int[][] a = intervals; // this intervals
        int[][] b = ar.intervals; // param ar's intervals
        ArrayList tempArray = new ArrayList();

        int c, d;
        for (int j = 0; j < b.length; j++)
        {
            for (int i = 0; i < a.length; i++)
            {
                // [a0,a1] + [b0,b1] covers exactly [a0+b0, a1+b1]. For example, {1-2} summed with
                // {10,20} gives (11,12),(21,22). If either range is empty, the result is empty.
                c = add(a[i][0], b[j][0]);
                d = add(a[i][1], b[j][1]);
                tempArray.add(new int[]{c, d});
            } // for i
        } // for j
        intervals = mergeIntervals(tempArray);
    }

    /**
     * Transforms this <code>IntRange</code> to a single subrange which includes
     * all of its elements. Actually, all holes are filled.
     */
    public void simplifyThisToASingleRange()
    {
        // An empty range stays empty rather than becoming (-1,-1) from min() and max().
        if (intervals.length == 0)
        {
            return;
        }
        intervals = new int[][]{{min(), max()}};
    }

    /**
     * @return A <code>String</code> form of the range. It is decodable by the constructor
     * by which it was created originally.
     */
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < intervals.length; ++i)
        {
            buffer.append(intervals[i][0]);
            if (intervals[i][0] != intervals[i][1])
            {
                buffer.append(INTERVAL_SEPARATOR);
                // An upper limit of Integer.MAX_VALUE is written as an open "z-", which the String
                // constructor reads back as the same range.
                if (intervals[i][1] != Integer.MAX_VALUE)
                {
                    buffer.append(intervals[i][1]);
                }
            }
            if (i < (intervals.length - 1))
            {
                buffer.append(SUBRANGE_SEPARATOR);
            }
        }
        return buffer.toString();
    }

    /**
     * Keeps only those elements of this range which are also in <code>other</code>
     * and removes all other elements.
     *
     * @param other an <code>IntRange</code>.
     */
    public void intersectionWith(IntRange other)
    {
        // Walks both sorted, disjoint interval lists at once. For example, {1-5,8-10} with {4-9}
        // gives {4-5,8-9}. The result is already sorted and disjoint, so no merge is needed. An
        // empty side gives an empty result.
        int[] current = new int[]{0, 0};
        ArrayList intersections = new ArrayList();
        // At ending because one must be ended.
        while ((current[0] < intervals.length) && (current[1] < other.intervals.length))
        {
            intersectStep(other, current, intersections);
        } // while
        intervals = (int[][]) intersections.toArray(new int[intersections.size()][2]);
    }

    /*
     * Subroutine of the intersect method, implementing one step of it.
     */
    private void intersectStep(IntRange other, int[] current, List intersections)
    {
        int[] a, b;
        a = intervals[current[0]];
        b = other.intervals[current[1]];
        // Switch to the next interval if the current ranges do not overlap.
        if (a[0] > b[1])
        {
            current[1]++;
            return;
        } else if (b[0] > a[1])
        {
            current[0]++;
            return;
        } else
        {
            int[] c = new int[2];
            // There is an intersection between a and b
            c[0] = Math.max(a[0], b[0]);
            c[1] = Math.min(a[1], b[1]);
            intersections.add(c);
            // Only the interval that ends first is dropped. The other may still overlap the next
            // interval on the opposite side.
            if (a[1] < b[1])
            {
                current[0]++;
            } else if (b[1] < a[1])
            {
                current[1]++;
            } else
            { // a[1] == b[1]
                current[0]++;
                current[1]++;
            } // else
        } // else
    }

    /*
     * A fast memory clone, a deep copy of <code>orig</code>.
     */
    private static int[][] copyIntervals(int[][] orig)
    {
        int[][] copy = new int[orig.length][];
        for (int i = 0; i < orig.length; i++)
        {
            if (orig[i] == null)
            {
                continue;
            }
            copy[i] = new int[orig[i].length];
            System.arraycopy(orig[i], 0, copy[i], 0, orig[i].length);
        }
        return copy;
    }

    /**
     * Returns a deep copy of the intervals contained by this <code>IntRange</code>.
     * Deep copy means that new ranges in this representation are created, distinct from the originals.
     */
    @Override
    public IntRange clone()
    {
        // The new range has fresh iteration state and the default maxCount. Neither is copied from
        // this range.
        return new IntRange(copyIntervals(intervals));
    }

    public int max()
    {
        // For an empty range, both max() and min() return -1.
        return intervals.length == 0 ? -1 : intervals[intervals.length - 1][1];
    }

    public int min()
    {
        return intervals.length == 0 ? -1 : intervals[0][0];
    }
}
