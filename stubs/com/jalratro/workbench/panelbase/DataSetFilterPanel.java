// Stand-in for the workbench's filter panel: a condition field per column of a data set, as a server condition tree and a row test.
package com.jalratro.workbench.panelbase;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;

import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A field holds a value, or an operator (=, <>, >=, <=, >, <) and a value: "M1", ">=5". The
 * conditions are joined with AND; the conditions of a configuration key are kept while the program runs.
 */
public class DataSetFilterPanel extends JPanel {
    private static final String[] OPERATORS = {"<>", ">=", "<=", "=", ">", "<"};
    private static final Map<String, Map<String, String>> SAVED = new HashMap<>();

    /** Told when the conditions change (the row is null). */
    public interface FilterListener {
        void filter(ReadRow row);
    }

    private final Map<Column, JTextField> fields = new LinkedHashMap<>();
    private final List<FilterListener> listeners = new ArrayList<>();
    private Map<String, String> conditions = new HashMap<>();

    public DataSetFilterPanel() {
        super(new GridLayout(0, 8, 4, 2));
    }

    /** Told when the panel's preferred size changes. */
    public void addLayoutListener(PropertyChangeListener listener) {
        addPropertyChangeListener("preferredSize", listener);
    }

    public void addFilterListener(FilterListener listener) {
        listeners.add(listener);
    }

    /** One field per column of the set but the ids, filled with the conditions last kept under the key. */
    public void loadConfig(StorageDataSet dataSet, String key) {
        conditions = SAVED.computeIfAbsent(key, k -> new HashMap<>());
        removeAll();
        fields.clear();
        for (Column column : dataSet.getColumns()) {
            if (!column.getColumnName().endsWith("_ID")) {
                JTextField field = new JTextField(conditions.getOrDefault(column.getColumnName(), ""), 6);
                field.setName(column.getColumnName());
                field.addActionListener(e -> changed(column, field));
                field.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusLost(FocusEvent e) {
                        changed(column, field);
                    }
                });
                fields.put(column, field);
                add(new JLabel(column.getCaption()));
                add(field);
            }
        }
        revalidate();
    }

    private void changed(Column column, JTextField field) {
        String text = field.getText().trim();
        if (!text.equals(conditions.getOrDefault(column.getColumnName(), ""))) {
            conditions.put(column.getColumnName(), text);
            for (FilterListener listener : listeners) {
                listener.filter(null);
            }
        }
    }

    /** The filled fields as leaves (number type 1, text 22) under an AND root. */
    public ConditionTree buildFilterTree() {
        ConditionTree tree = new ConditionTree();
        tree.setRoot(new ConditionJointNode("AND"));
        for (Map.Entry<Column, JTextField> entry : fields.entrySet()) {
            String[] condition = condition(entry.getValue().getText());
            if (condition != null) {
                boolean number = entry.getKey().getDataType() == Variant.BIGDECIMAL;
                ConditionLeafNode leaf = new ConditionLeafNode(entry.getKey().getColumnName(), number ? 1 : 22, condition[0]);
                if (number) {
                    leaf.setNumber(new BigDecimal(condition[1]));
                } else {
                    leaf.setString(condition[1]);
                }
                tree.addChildLast(tree.getRoot(), leaf);
            }
        }
        return tree;
    }

    /** Whether the row meets every filled field (numbers by value, texts in order). */
    public boolean match(ReadRow row) {
        for (Map.Entry<Column, JTextField> entry : fields.entrySet()) {
            String[] condition = condition(entry.getValue().getText());
            String name = entry.getKey().getColumnName();
            if (condition != null && row.hasColumn(name) != null) {
                int c;
                if (row.isNull(name)) {
                    return false;
                } else if (entry.getKey().getDataType() == Variant.BIGDECIMAL) {
                    c = row.getBigDecimal(name).compareTo(new BigDecimal(condition[1]));
                } else {
                    c = row.getString(name).compareTo(condition[1]);
                }
                boolean met = condition[0].equals("=") ? c == 0 : condition[0].equals("<>") ? c != 0 : condition[0].equals(">=") ? c >= 0
                        : condition[0].equals("<=") ? c <= 0 : condition[0].equals(">") ? c > 0 : c < 0;
                if (!met) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {operator, value} of a field's text, or null when it is blank. */
    private static String[] condition(String text) {
        String value = text.trim();
        if (value.isEmpty()) {
            return null;
        }
        for (String operator : OPERATORS) {
            if (value.startsWith(operator)) {
                String operand = value.substring(operator.length()).trim();
                return operand.isEmpty() ? null : new String[] {operator, operand};
            }
        }
        return new String[] {"=", value};
    }
}
