/*
 * Adds an integer rank to a way so that ways can be ordered through the Ordered interface.
 */
package de.zenredor.cachetrack.map;

import de.zenredor.support.Ordered;

/**
 * A way for rendering that is ordered.
 */
public final class RankedWay extends Way implements Ordered {

    /**
     * The rank for ordering ways.
     */
    private int rank = 0;

    public final int getRank() {
        return this.rank;
    }

    public final void setRank(final int rank) {
        this.rank = rank;
    }

    /**
     * The argument is cast to RankedWay, so comparing with another Ordered type throws. Equal
     * ranks give false from both lessThan and greaterThan.
     */
    public final boolean lessThan(final Ordered t) {
        if (rank < ((RankedWay) t).rank) {
            return true;
        }
        return false;
    }

    public final boolean greaterThan(final Ordered t) {
        if (rank > ((RankedWay) t).rank) {
            return true;
        }
        return false;
    }

}
