// Stand-in for dbswing: the scroll pane of a JdbTable.
package com.borland.dbswing;

import javax.swing.JScrollPane;

public class TableScrollPane extends JScrollPane {
}
