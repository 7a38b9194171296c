// Stand-in for the workbench's one-data-set window: privileges, preparation off the event thread, conditions, query and list.
package com.jalratro.workbench.framebase;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SingleDataSetFrame extends FunctionFrame {
    protected StorageDataSet dataSet = new StorageDataSet();
    protected JdbTable listTable = new JdbTable();
    protected TableScrollPane listTablePane = new TableScrollPane();
    protected boolean canView;
    protected boolean canInsert;
    protected boolean canModify;
    protected boolean canDelete;
    /** The remote list interface (EntityListable) the query calls. */
    protected Class<?> entityClass;
    private final VisibleWireWorker worker = new VisibleWireWorker();
    private final JPanel conditionPanel = new JPanel(new GridLayout(0, 4, 4, 2));
    private final Map<Column, JTextField> conditions = new LinkedHashMap<>();
    private final JButton queryButton = new JButton(DataModel.getDefault().getCaption("QUERY"));
    private final JLabel statusLabel = new JLabel(" ");

    public SingleDataSetFrame() {
        listTable.setDataSet(dataSet);
        listTable.setEditable(false);
        listTablePane.setViewportView(listTable);
        queryButton.setName("QUERY");
        queryButton.addActionListener(e -> query());
        JPanel north = new JPanel(new BorderLayout(4, 4));
        north.add(conditionPanel, BorderLayout.CENTER);
        north.add(queryButton, BorderLayout.EAST);
        getContentPane().add(north, BorderLayout.NORTH);
        getContentPane().add(listTablePane, BorderLayout.CENTER);
        getContentPane().add(statusLabel, BorderLayout.SOUTH);
        // One condition field per column, made when the columns are set.
        dataSet.addDataChangeListener(new DataChangeAdapter() {
            @Override
            public void dataChanged(DataChangeEvent event) {
                if (conditions.size() != dataSet.getColumnCount()) {
                    conditions.clear();
                    conditionPanel.removeAll();
                    for (Column column : dataSet.getColumns()) {
                        JTextField field = new JTextField(8);
                        field.setName(column.getColumnName());
                        conditions.put(column, field);
                        conditionPanel.add(new JLabel(column.getCaption()));
                        conditionPanel.add(field);
                    }
                }
            }
        });
        addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameOpened(InternalFrameEvent e) {
                open();
            }
        });
    }

    /** On opening: the privileges, then prepareData off the event thread and prepared with its result. */
    private void open() {
        try {
            checkPrivileges();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, ExceptionFormat.format(e), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
        worker.attachDesktop(getTitle(), 2, null, new Component[] {queryButton});
        worker.setWorker(this::prepareData);
        worker.setHook(this::prepared);
        worker.start();
    }

    protected void checkPrivileges() throws Exception {
    }

    protected Object prepareData() throws Exception {
        return null;
    }

    protected void prepared(Object value) {
        showStatus();
    }

    protected void showStatus() {
        statusLabel.setText(canView ? "共 " + dataSet.getRowCount() + " 行" : "没有浏览权限");
    }

    /** Lists what the entity's list returns for the filled conditions (column = value, joined with AND). */
    private void query() {
        if (!canView) {
            JOptionPane.showMessageDialog(this, "您没有浏览权限！", getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        ConditionTree tree = new ConditionTree();
        ConditionJointNode root = new ConditionJointNode("AND");
        tree.setRoot(root);
        for (Map.Entry<Column, JTextField> condition : conditions.entrySet()) {
            String text = condition.getValue().getText().trim();
            if (!text.isEmpty()) {
                boolean number = condition.getKey().getDataType() == Variant.BIGDECIMAL;
                ConditionLeafNode leaf = new ConditionLeafNode(condition.getKey().getColumnName(), number ? 1 : 22, "=");
                try {
                    if (number) {
                        leaf.setNumber(new BigDecimal(text));
                    } else {
                        leaf.setString(text);
                    }
                } catch (NumberFormatException e) {
                    JOptionPane.showMessageDialog(this, condition.getKey().getCaption() + "不是数字", getTitle(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                tree.addChildLast(root, leaf);
            }
        }
        HashMap<String, Object> filter = new HashMap<>();
        filter.put("filter", tree);
        Class<?> entity = entityClass;
        worker.setWorker(() -> {
            VariantHolder<Object> list = new VariantHolder<>();
            VariantHolder<String> errMsg = new VariantHolder<>();
            EntityListable stub = (EntityListable) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(entity);
            if (!stub.list(filter, list, errMsg)) {
                throw new Exception(errMsg.value);
            }
            return list.value;
        });
        worker.setHook(value -> {
            dataSet.empty();
            DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) value);
            showStatus();
        });
        worker.start();
    }
}
