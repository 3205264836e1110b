// Stand-in for the maker's query framework: an arithmetic expression over a column (e.g. SITE_TYPE - 64000).
package com.adventnet.ds.query;

public class Operation extends Column {
    public enum operationType { ADD, SUBTRACT, MULTIPLY, DIVIDE }

    private final operationType operation;
    private final Object lhs;
    private final Object rhs;

    public Operation(operationType operation, Object lhs, Object rhs) {
        this.operation = operation;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    @Override protected String expression() {
        String op = operation == operationType.ADD ? "+" : operation == operationType.SUBTRACT ? "-"
                : operation == operationType.MULTIPLY ? "*" : "/";
        return "(" + side(lhs) + " " + op + " " + side(rhs) + ")";
    }

    private static String side(Object o) { return o instanceof Column ? ((Column) o).toSql() : Criteria.literal(o); }
}
