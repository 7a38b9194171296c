// Stand-in for the econnect framework's query composer: a select with its where, the filter's conditions as parameters, order and row limit.
package com.jalratro.econnect.db;

import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProvideHelper {
    private static final Set<String> OPERATORS = Set.of("=", "<>", ">", ">=", "<", "<=", "LIKE");

    /**
     * Prepares select WHERE where AND the filter's conditions GROUP BY groupBy HAVING having ORDER BY
     * orderBy, limited to the filter's maxRows. filter is a map with "filter" (a ConditionTree) and
     * "maxRows" (an Integer), both optional. A condition's field is written as fieldMap gives it (one
     * mapped to null is left out, one the map lacks is an error); its value is bound as a
     * parameter, a number for type 1 and text otherwise. The caller binds its own parameters after.
     */
    public static void composeSql(NamedStatement st, String select, String where, String groupBy, String having,
            String orderBy, Object filter, Map<String, String> fieldMap) throws SQLException {
        Map<?, ?> options = filter instanceof Map ? (Map<?, ?>) filter : Map.of();
        List<ConditionLeafNode> leaves = new ArrayList<>();
        String conditions = "";
        if (options.get("filter") instanceof ConditionTree && ((ConditionTree) options.get("filter")).getRoot() != null) {
            conditions = condition(((ConditionTree) options.get("filter")).getRoot(), fieldMap, leaves);
        }
        StringBuilder sql = new StringBuilder(select);
        String all = join(where, conditions);
        if (!all.isEmpty()) {
            sql.append(" WHERE ").append(all);
        }
        if (groupBy != null && !groupBy.isEmpty()) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (having != null && !having.isEmpty()) {
            sql.append(" HAVING ").append(having);
        }
        if (orderBy != null && !orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (options.get("maxRows") instanceof Integer && (Integer) options.get("maxRows") > 0) {
            sql.append(" LIMIT ").append((int) (Integer) options.get("maxRows"));
        }
        st.prepare(sql.toString());
        for (int i = 0; i < leaves.size(); i++) {
            ConditionLeafNode leaf = leaves.get(i);
            if (leaf.type == 1) {
                st.setBigDecimal("FILTER_" + i, leaf.getNumber());
            } else {
                st.setString("FILTER_" + i, leaf.getString());
            }
        }
    }

    private static String join(String a, String b) {
        return a == null || a.isEmpty() ? b : b.isEmpty() ? a : "(" + a + ") AND " + b;
    }

    private static String condition(ConditionJointNode joint, Map<String, String> fieldMap, List<ConditionLeafNode> leaves) {
        List<String> terms = new ArrayList<>();
        for (ConditionNode node : joint.getChildren()) {
            String term = "";
            if (node instanceof ConditionJointNode) {
                term = condition((ConditionJointNode) node, fieldMap, leaves);
            } else if (node instanceof ConditionLeafNode) {
                ConditionLeafNode leaf = (ConditionLeafNode) node;
                String operator = leaf.operator.trim().toUpperCase();
                if (!OPERATORS.contains(operator)) {
                    throw new IllegalArgumentException("条件运算符[" + leaf.operator + "]不支持");
                }
                if (!fieldMap.containsKey(leaf.name)) {
                    throw new IllegalArgumentException("条件字段[" + leaf.name + "]不能用于查询");
                }
                String field = fieldMap.get(leaf.name);
                if (field != null) {
                    term = field + " " + operator + " :FILTER_" + leaves.size();
                    leaves.add(leaf);
                }
            }
            if (!term.isEmpty()) {
                terms.add(term);
            }
        }
        String op = "OR".equalsIgnoreCase(joint.operator) ? " OR " : " AND ";
        return terms.isEmpty() ? "" : "(" + String.join(op, terms) + ")";
    }
}
