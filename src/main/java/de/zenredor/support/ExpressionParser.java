/*
 * Evaluates arithmetic text to a Double. evaluate() builds an ExprNode tree from the stored
 * expression, and while parsing the nodes call back into parseValue() and getOperators(). So the
 * shared operator table and this parser's variables must be in place before evaluate() runs.
 * evaluateNode() then walks the tree from the leaves up, applies each node's operator through
 * applyOperator() and stores the result in the node. A parse exception is printed and gives a null
 * result.
 */
package de.zenredor.support;

import java.util.Hashtable;

public final class ExpressionParser {

    /**
     * Static and filled by the first parser constructed. ExprNode scans it in array order and
     * takes the first symbol that the text starts with, so entry order matters.
     */
    private static Operator[] operators = null;

    private ExprNode root = null;
    private String expression = null;
    /**
     * Names map to Double values and are looked up by parseValue() while the tree is being built,
     * so setVariable() must be called before evaluate().
     */
    private Hashtable variables = new Hashtable();

    /**
     * With no expression set, evaluate() on this parser returns null.
     */
    public ExpressionParser() {
        initOperators();
    }

    public ExpressionParser(String expression) {
        initOperators();
        this.expression = expression;
    }

    private void initOperators() {
        int i = 0;
        if (operators == null) {
            // The array has exactly 25 slots, one for each entry below, so adding an operator also
            // means raising this size.
            operators = new Operator[25];
            // The third argument is precedence: 0 for the additive, logical and min/max group, 10
            // for the multiplicative group and 20 for one-operand functions. ExprNode splits at
            // the last operator of lowest precedence outside brackets.
            operators[i++] = new Operator("+", 2, 0);
            operators[i++] = new Operator("-", 2, 0);
            operators[i++] = new Operator("*", 2, 10);
            operators[i++] = new Operator("/", 2, 10);
            operators[i++] = new Operator("^", 2, 10);
            operators[i++] = new Operator("%", 2, 10);
            operators[i++] = new Operator("&", 2, 0);
            operators[i++] = new Operator("|", 2, 0);

            // A name must come before any shorter name it starts with
            // (sqrt before sqr) for the operator scanning function
            operators[i++] = new Operator("cos", 1, 20);
            operators[i++] = new Operator("sin", 1, 20);
            operators[i++] = new Operator("tan", 1, 20);
            operators[i++] = new Operator("acos", 1, 20);
            operators[i++] = new Operator("asin", 1, 20);
            operators[i++] = new Operator("atan", 1, 20);
            operators[i++] = new Operator("sqrt", 1, 20);
            operators[i++] = new Operator("sqr", 1, 20);
            operators[i++] = new Operator("log", 1, 20);
            operators[i++] = new Operator("min", 2, 0);
            operators[i++] = new Operator("max", 2, 0);

            operators[i++] = new Operator("exp", 1, 20);
            operators[i++] = new Operator("floor", 1, 20);
            operators[i++] = new Operator("ceil", 1, 20);
            operators[i++] = new Operator("abs", 1, 20);
            operators[i++] = new Operator("neg", 1, 20);
            operators[i++] = new Operator("rnd", 1, 20);
        }
    }

    /**
     * Setting the same name again replaces its value. A null val makes Hashtable.put throw
     * NullPointerException.
     */
    public final void setVariable(String name, Double val) {
        variables.put(name, val);
    }

    /**
     * The tree is rebuilt on every call, so variable values changed since the last call are picked
     * up.
     */
    public final Double evaluate() {
        if (this.expression == null) {
            return null;
        }

        try {
            // The ExprNode constructor parses recursively and throws on unbalanced brackets. That
            // exception is caught below, so callers see only null.
            this.root = new ExprNode(this, expression);
            return evaluateNode(this.root);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Leaves return the value parseValue() gave them while parsing. For "2*3" the root holds '*'
     * with leaves 2.0 and 3.0, so the root's value becomes 6.0.
     */
    private static Double evaluateNode(ExprNode node) {
        // An operator node with neither child keeps its parse-time value, which may be null.
        if ((node.operator != null) && ((node.left != null) || (node.right != null))) {
            if (node.operator.getArity() == 1) {
                // Unary operator
                node.value = applyOperator(node.operator, evaluateNode(node.left), null);
            }
            else if (node.operator.getArity() == 2) {
                // Binary infix operator
                node.value = applyOperator(node.operator, evaluateNode(node.left), evaluateNode(node.right));
            }
        }
        return node.value;
    }

    /**
     * Picks the branch by comparing symbol strings. One-operand functions read only p1.
     */
    private static Double applyOperator(Operator op, Double p1, Double p2) {
        Double result = null;
        String opText = op.getSymbol();
        if ("+".equals(opText)) {
            result = new Double(p1.doubleValue() + p2.doubleValue());
        }
        else if ("-".equals(opText)) {
            result = new Double(p1.doubleValue() - p2.doubleValue());
        }
        else if ("*".equals(opText)) {
            result = new Double(p1.doubleValue() * p2.doubleValue());
        }
        else if ("/".equals(opText)) {
            // Double arithmetic does not throw on zero: 1/0 gives Infinity and 0/0 gives NaN.
            result = new Double(p1.doubleValue() / p2.doubleValue());
        }
        else if ("%".equals(opText)) {
            result = new Double(p1.doubleValue() % p2.doubleValue());
        }
        else if ("&".equals(opText)) {
            // Any nonzero value counts as true and the result is 1.0 or 0.0, so 2&0 gives 0.0 and
            // 2|0 gives 1.0.
            result = new Double((p1.doubleValue() != 0) && (p2.doubleValue() != 0) ? 1 : 0);
        }
        else if ("|".equals(opText)) {
            result = new Double((p1.doubleValue() != 0) || (p2.doubleValue() != 0) ? 1 : 0);
        }

        else if ("cos".equals(opText)) {
            result = new Double(Math.cos(p1.doubleValue()));
        }
        else if ("sin".equals(opText)) {
            result = new Double(Math.sin(p1.doubleValue()));
        }
        else if ("tan".equals(opText)) {
            result = new Double(Math.tan(p1.doubleValue()));
        }
        else if ("sqr".equals(opText)) {
            result = new Double(p1.doubleValue() * p1.doubleValue());
        }
        else if ("sqrt".equals(opText)) {
            result = new Double(Math.sqrt(p1.doubleValue()));
        }
        else if ("min".equals(opText)) {
            result = new Double(Math.min(p1.doubleValue(), p2.doubleValue()));
        }
        else if ("max".equals(opText)) {
            result = new Double(Math.max(p1.doubleValue(), p2.doubleValue()));
        }
        else if ("floor".equals(opText)) {
            result = new Double(Math.floor(p1.doubleValue()));
        }
        else if ("ceil".equals(opText)) {
            result = new Double(Math.ceil(p1.doubleValue()));
        }
        else if ("abs".equals(opText)) {
            result = new Double(Math.abs(p1.doubleValue()));
        }
        else if ("neg".equals(opText)) {
            result = new Double(-p1.doubleValue());
        }
        return result;
    }

    /**
     * Every node calls this, including nodes holding whole subexpressions such as "2*3". For
     * those, parseDouble fails and the lookup returns null, and evaluateNode() fills the value in
     * later.
     */
    Double parseValue(String text) {
        if(text==null) {
            return null;
        }
        Double val = null;
        try {
            val = new Double(Double.parseDouble(text));
        }
        catch (Exception e) {
            // An unknown name gives null.
            val = (Double)variables.get(text);
        }
        return val;
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    protected static Operator[] getOperators() {
        return operators;
    }
}
