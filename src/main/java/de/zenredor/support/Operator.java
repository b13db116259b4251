package de.zenredor.support;

/**
 * An operator of the expression parser: its symbol, the number of operands and its precedence
 * (higher binds tighter).
 */
public final class Operator {

    private final String symbol;
    private final int arity;
    private final int precedence;

    /**
     * Values are stored as given. An operator with precedence 3 binds tighter than one with
     * precedence 2.
     */
    public Operator(String symbol, int arity, int precedence) {
        this.symbol = symbol;
        this.arity = arity;
        this.precedence = precedence;
    }

    public final String getSymbol() {
        return symbol;
    }

    public final int getArity() {
        return arity;
    }

    public final int getPrecedence() {
        return precedence;
    }
}
