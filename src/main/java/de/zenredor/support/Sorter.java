/*
 * Sorts an array of Ordered elements in place with a recursive quicksort that uses only lessThan
 * and greaterThan. The last element of each range serves as the pivot.
 */
package de.zenredor.support;

/**
  *************************************************************
  *
  * Simple sort algorithm. Expects an array with Ordered elements
  * and sorts it.
  */
public final class Sorter
{
    public static void sort(Ordered[] a)
    {
        quickSort(a, 0, a.length-1);
    }

    /**
     * aLow and aHigh are inclusive bounds, and a range of one element or none returns at once.
     */
    private static void quickSort(Ordered[] a, int aLow, int aHigh) {
        int i, j;
        Ordered tmp;
        Ordered c;
        int p;
        int endResult;

        if (aHigh - aLow <= 0) {
            return;
        }

        /* Determine intial pivot */
        j = aHigh;
        i = aLow - 1;
        c = a[j];

        while(true) {
            do {
                i++;
            } while(a[i].lessThan(c));
            // The j > 0 guard keeps the right-to-left scan from going below the start of the
            // array.
            while (j > 0) {
                --j;
                if (!a[j].greaterThan(c)) {
                    break;
                }
            }
            if (i < j) {
                // swap ai and aj
                tmp = a[i];
                a[i] = a[j];
                a[j] = tmp;
            }
            else {
                break;
            }
        }
        endResult = i;
        // swap
        tmp = a[i];
        // Swaps the pivot from aHigh into position i, its final place. The ranges on either side
        // of i are then sorted on their own.
        a[i] = a[aHigh];
        a[aHigh] = tmp;
        p = endResult;

        if (p-1 > aLow) {
            quickSort(a, aLow, p-1);
        }
        if ((p+1) < aHigh) {
            quickSort(a, p+1, aHigh);
        }
    }

}
