// Stand-in host helper: the ERP's selection dialogs: a modal list of records to choose one or several from.
package host;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public final class SelectDialog {
    private SelectDialog() {
    }

    /**
     * Shows the records (the named fields, with their captions) in a modal list named "select" and
     * returns the chosen ones (one unless multi), or null when the user cancels or chooses none.
     */
    public static RecordSet select(Component owner, String title, RecordSet records, String[] fields, boolean multi) {
        Window window = owner == null ? null : owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        JDialog dialog = new JDialog(window, DataModel.getDefault().getCaption(title), JDialog.DEFAULT_MODALITY_TYPE);
        Object[][] rows = new Object[records.recordCount()][fields.length];
        for (int r = 0; r < rows.length; r++) {
            for (int f = 0; f < fields.length; f++) {
                rows[r][f] = records.getRecord(r).getField(fields[f]).getValue();
            }
        }
        String[] captions = Arrays.stream(fields).map(f -> DataModel.getDefault().getCaption(f)).toArray(String[]::new);
        JTable table = new JTable(new DefaultTableModel(rows, captions) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        table.setName("select");
        table.setSelectionMode(multi ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        int[][] chosen = {null};
        JButton confirm = new JButton(DataModel.getDefault().getCaption("CONFIRM"));
        confirm.addActionListener(e -> {
            chosen[0] = table.getSelectedRows();
            dialog.dispose();
        });
        JButton cancel = new JButton(DataModel.getDefault().getCaption("CANCEL"));
        cancel.addActionListener(e -> dialog.dispose());
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    confirm.doClick();
                }
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(confirm);
        buttons.add(cancel);
        dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setSize(480, 320);
        dialog.setLocationRelativeTo(window);
        dialog.setVisible(true);
        if (chosen[0] == null || chosen[0].length == 0) {
            return null;
        }
        RecordSet selected = (RecordSet) records.clone();
        for (int r = records.recordCount() - 1; r >= 0; r--) {
            if (Arrays.binarySearch(chosen[0], r) < 0) {
                selected.delete(r);
            }
        }
        return selected;
    }
}
