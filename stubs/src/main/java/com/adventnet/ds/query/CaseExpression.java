// Stand-in for the maker's query framework: CASE WHEN criteria THEN value ... END as a column.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {
    private final List<Object[]> whens = new ArrayList<Object[]>();

    public CaseExpression(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public void addWhen(Criteria criteria, Object value) { whens.add(new Object[] {criteria, value}); }

    @Override protected String expression() {
        StringBuilder sb = new StringBuilder("CASE");
        for (Object[] w : whens) {
            sb.append(" WHEN ").append(((Criteria) w[0]).toString()).append(" THEN ")
              .append(w[1] instanceof Column ? ((Column) w[1]).toSql() : Criteria.literal(w[1]));
        }
        return sb.append(" END").toString();
    }
}
