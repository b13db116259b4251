package de.zenredor.support;

/**
  *************************************************************
  *
  *  Node in the expression tree.
  *  The parser expects an expression on the form
  *    operator expression | expression operator expression
  *    | value | variable
  *  and parses each expression into a pair of subexpressions
  *  with an operator. This method is called recursively by
  *  the constructor until the subexpressions are a single
  *  value or a single operator (which can't be resolved,
  *  i.e. a mathematical expression with a missing parameter
  *  or a function with a missing operand).
  *
  *  To evaluate the tree, each leaf node is evaluated to
  *  a single value, which is then propagated upwards towards
  *  the root. When a node is reached, the right (and possibly
  *  left) leaf nodes are already processed, and can be
  *  reduced to a single value - the value of the operator
  *  with two operands. At the end, the root calculates its
  *  value and stores it in itself, and also returns it as result.
  */
public final class ExprNode {

    private String text = null;
    public Operator operator = null;
    public ExprNode left = null;
    public ExprNode right = null;
    private int depth = 0;
    public Double value = null;
    private final ExpressionParser parser;

    public ExprNode(ExpressionParser parser, String text) throws Exception {
        this.parser = parser;
        parse(null, text, 0);
    }

    private ExprNode(ExpressionParser parser, ExprNode parent, String text, int depth) throws Exception {
        this.parser = parser;
        parse(parent, text, depth);
    }


    private void parse(ExprNode parent, String text, int depth) throws Exception {
        // Every space is removed first, so "2 * x" and "2*x" parse the same way and operator
        // positions can be taken in the stripped text.
        char[] delims = {' '};
        int pos;
        String s = text;
        for (int i = 0; i < delims.length; i++) {
            pos = s.lastIndexOf(delims[i], s.length());
            while (pos != -1) {
                String s1 = s;
                s = s.substring(0, pos);
                s += s1.substring(pos + 1);
                pos = s.lastIndexOf(delims[i], text.length());
            }
        }
        // Remove external brackets
        s = stripOuterBrackets(s);
        // A leading sign gets a zero as left operand
        s = prependZero(s);
        if (bracketBalance(s) != 0) {
            throw new Exception("Wrong number of brackets in [" + s + "]");
        }
        this.text = s;
        // NOTE: This is needed in case of variables in expressions
        value = parser.parseValue(s);
        this.depth = depth;
        // Scan
        pos = 0;
        int parenthesisCount = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '(') {
                parenthesisCount++;
            }
            else if (s.charAt(i) == ')') {
                parenthesisCount--;
            }
            else if (parenthesisCount == 0) {
                Operator op = findOperator(this.text, i);
                // The ">=" keeps the last operator of equal or lower precedence outside brackets,
                // so "8-2-1" splits at the second "-" into (8-2) and 1. A sign right after another
                // operator belongs to its operand, so "2*-3" splits at the "*".
                if ((op != null) && !((i > 0) && (findOperator(this.text, i - 1) != null))
                        && ((operator == null) || (operator.getPrecedence() >= op.getPrecedence()))) {
                    operator = op;
                    pos = i;
                }
            }
        }
        if (operator != null) {
            // A unary function is only used when it is the first token; a function name found
            // later in the text is not taken as the split point.
            if ((pos == 0) && (operator.getArity() == 1)) { // Unary operator
                if (bracketBalance(s.substring(operator.getSymbol().length())) != 0) {
                    throw new Exception("Error during parsing... missing brackets in [" + s + "]");
                }
                // A unary operand is kept in left, and right stays null, because evaluateNode
                // reads a unary operand from left only.
                left = new ExprNode(parser, this, s.substring(operator.getSymbol().length()), this.depth + 1);
                right = null;
                return;
            }
            // An arity 2 operator at position 0 makes no split, so the node keeps its operator and
            // no children and evaluates to its own parsed value.
            if ((pos > 0) && (operator.getArity() == 2)) { // Binary operator
                left = new ExprNode(parser, this, s.substring(0, pos), this.depth + 1);
                right = new ExprNode(parser, this, s.substring(pos + operator.getSymbol().length()), this.depth + 1);
                return;
            }
        }
    }

    /**
     * Takes the token at offset, cut at the first character after it that is not a lowercase
     * letter or digit, and returns the first operator whose symbol starts it. The operators array
     * order decides which one matches.
     */
    private Operator findOperator(String s, int offset) {
        Operator[] operators = ExpressionParser.getOperators();

        String s1 = s.substring(offset);
        int length = s1.length();
        // The loop starts at 1 so that a symbol character such as "+" at position 0 is kept as the
        // first character of the token.
        for (int i = 1; i < length; i++) {
            char ch = s1.charAt(i);
            if (((ch <= 'z') && (ch >= 'a')) || ((ch <= '9') && (ch >= '0'))) {
                continue;
            }
            s1 = s1.substring(0, i);
            break;
        }
        for (int i = 0; i < operators.length; i++) {
            if (s1.startsWith(operators[i].getSymbol())) {
                return operators[i];
            }
        }
        return null;
    }

    /**
     * Returns the number of '(' minus the number of ')'. A result of 0 does not prove correct
     * nesting.
     */
    private static int bracketBalance(String s) {
        int length = s.length();
        int i = 0;
        int count = 0;
        while (i < length) {
            if((s.charAt(i) == '(')
            // This is to esnure that ")2(" is taken as an error
               && (count >= 0)) {
                count++;
            }
            else if(s.charAt(i) == ')') {
                count--;
            }
            i++;
        }
        return count;
    }

    /**
     * "-3*x" becomes "0-3*x", so the leading sign is parsed as a binary operator with a zero left
     * operand.
     */
    private String prependZero(String s) {
        if(s.startsWith("+") || s.startsWith("-")) {
            for(int i=0, length=s.length(); i<length; i++) {
                if(findOperator(s, i) != null) {
                    return "0" + s;
                }
            }
        }
        return s;
    }
    
    private String stripOuterBrackets(String s) {
        String s1 = s;
        // "(1)+(2)" also starts and ends with brackets, but its inner part "1)+(2" does not
        // balance to 0, so it is kept as it is.
        if ((s.length() > 2) && (s1.startsWith("(")) && (s1.endsWith(")"))) {
            if (bracketBalance(s.substring(1, s.length() - 1)) == 0) {
                s1 = s1.substring(1, s1.length() - 1);
            }
        }
        // Recursion, in case ((3)) like these were left
        if (s1 != s) {
            s1 = stripOuterBrackets(s1);
        }
        return s1;
    }

}
