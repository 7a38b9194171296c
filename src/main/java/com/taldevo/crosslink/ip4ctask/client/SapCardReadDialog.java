/*
 * A modal dialog that takes a stored-value card number and password, asks a remote service for the
 * card's balance and shows the balance rounded to two decimals. read picks an owner window from
 * the caller's component, builds the dialog and blocks on setVisible until Cancel disposes it,
 * then returns the result map. One shared VisibleWireWorker carries every remote step: opening the
 * window runs the prepareData/prepared pair, and each Confirm press swaps in a new task, hook and
 * interrupter before starting it. Pressing Enter moves focus from the card field to the password
 * field and then to the Confirm button, whose own Enter binding runs the query.
 */
package com.taldevo.crosslink.ip4ctask.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.swing.JOptionPane;
import com.taldevo.crosslink.ip4ctask.intf.SapCardRead;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class SapCardReadDialog extends JDialog {

	/* 物件变量 */

	private JPanel inputPanel;
	private JLabel cardNumLabel;
	private JLabel passwordLabel;
	private JPasswordField cardNumField;
	private JPasswordField passwordField;
	private JLabel balanceLabel;
	private JPanel inputPaddingPanel;
	private JButton cancelButton;
	private JButton confirmButton;
	private JPanel bottomPanel;
	private JPanel bottomRightPanel;
	private JPanel bottomLeftPanel;
	private JPanel bottomRightCenterPanel;
	/**
	 * Shared by the window-open load and every Confirm press; each use sets its own task and hook
	 * before start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Returned by read once the modal dialog has been disposed.
	 */
	private HashMap<String, Object> result = new HashMap<String, Object>();

	/* 建構函數 */

	private void createDialog() {		
		// Must come first: the key bindings below dereference the buttons that initialize creates.
		this.initialize();
		this.pack();
		// Binding Enter while the button has focus lets the keyboard flow from the password field
		// end in the query.
		this.confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		this.cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

		HelpManager.getDefault().registerHelpKey(getRootPane(), this.getClass().getName());

		this.addWindowListener(new WindowListener());
		// The fixed size replaces the packed one; read later resizes to 400x150 and re-centers on
		// the parent.
		this.setBounds(0, 0, 200, 180);	
	}

	/**
	 * Ownerless form, used by read when no enclosing Dialog or Frame is found.
	 */
	public SapCardReadDialog() {
		this.createDialog();
	}

	public SapCardReadDialog(Dialog owner) {
		super(owner);

		this.createDialog();
	}

	public SapCardReadDialog(Frame owner) {
		super(owner);

		this.createDialog();
	}

	private void initialize() {
		// Modal, so the setVisible(true) call in read does not return until the dialog is
		// disposed.
		this.setModal(true);

		this.inputPanel = new JPanel();
		this.inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Entries are minimum sizes: unused rows 0 and 6 and columns 0, 3 and 5 keep 5 pixels as
		// margins, while rows 3 and 5 collapse to nothing.
		gridBagLayout.rowHeights = new int[] {5,0,5,0,5,0,5};
		gridBagLayout.columnWidths = new int[] {5,0,0,5,0,5};
		this.inputPanel.setLayout(gridBagLayout);
		this.getContentPane().add(this.inputPanel, BorderLayout.NORTH);

		this.cardNumLabel = new JLabel();
		this.cardNumLabel.setText("卡号:");
		this.inputPanel.add(this.cardNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		// A password field, so the card number is masked like the password.
		this.cardNumField = new JPasswordField();
		this.cardNumField.addKeyListener(new CardNumKeyAdapter());
		this.inputPanel.add(this.cardNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.passwordLabel = new JLabel();
		this.passwordLabel.setText("密码:");
		this.inputPanel.add(this.passwordLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.passwordField = new JPasswordField();
		this.passwordField.addKeyListener(new PasswordKeyAdapter());
		this.inputPanel.add(this.passwordField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.balanceLabel = new JLabel();
		// A single space rather than empty text keeps the label's line height reserved, so the
		// layout does not jump when the balance appears.
		this.balanceLabel.setText(" ");
		this.inputPanel.add(this.balanceLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.inputPaddingPanel = new JPanel();
		// Takes the leftover height in the middle, so the input panel keeps its preferred size at
		// the top.
		this.getContentPane().add(this.inputPaddingPanel, BorderLayout.CENTER);

		this.bottomPanel = new JPanel();
		this.bottomPanel.setLayout(new BorderLayout());
		this.getContentPane().add(this.bottomPanel, BorderLayout.SOUTH);

		this.bottomRightPanel = new JPanel();
		this.bottomRightPanel.setLayout(new FlowLayout());
		this.bottomPanel.add(this.bottomRightPanel, BorderLayout.EAST);

		this.confirmButton = new JButton();
		// setAction also gives the button its caption from the action's name.
		this.confirmButton.setAction(this.confirmAction);
		this.bottomRightPanel.add(this.confirmButton);

		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.bottomRightPanel.add(this.cancelButton);
	}

	private class WindowListener extends WindowAdapter {

		@Override
		public void windowClosed(WindowEvent e) {
		}

		@Override
		public void windowOpened(WindowEvent e) {
			// Opening the window starts the initial load: prepareData's return value is passed to
			// prepared through the hook, so start must follow both setters.
			worker.attachDesktop(getTitle(), 2, bottomLeftPanel, new Component[] {inputPanel, bottomRightCenterPanel});
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return prepareData();
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object value) {
					prepared(value);
				}
			});
			worker.start();
		}

	}

	private Object prepareData() throws Exception {
		return null;
	}

	private void prepared(Object value) {
	}

	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {	
			// Trimming first makes whitespace-only input count as empty, e.g. "  " becomes "" with
			// length 0.
			final String cardNum = new String(cardNumField.getPassword()).trim();
			if (cardNum.length() == 0) {
				JOptionPane.showMessageDialog(SapCardReadDialog.this, "卡号不能为空！", getTitle(), JOptionPane.ERROR_MESSAGE);
				cardNumField.requestFocusInWindow();
				return;
			}
			final String password = new String(passwordField.getPassword()).trim();
			if (password.length() == 0) {
				JOptionPane.showMessageDialog(SapCardReadDialog.this, "密码不能为空！", getTitle(), JOptionPane.ERROR_MESSAGE);
				passwordField.requestFocusInWindow();
				return;				
			}

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Builds a remote stub on the default consumer's session; getBalance reports
					// success as a boolean and fills the two holders.
					SapCardRead sapCardRead = (SapCardRead)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SapCardRead.class);
					VariantHolder<String> errMsg = new VariantHolder<String>();
					VariantHolder<BigDecimal> balance = new VariantHolder<BigDecimal>();
					if (sapCardRead.getBalance(cardNum, password, balance, errMsg)) {
						return balance.value;
					} else {
						// A false result becomes an exception carrying the server's message, so
						// the hook only ever receives a balance.
						throw new Exception(errMsg.value);
					}
				}
			});
			
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object value) {
					// Clears the corrector and this hook once a balance arrives, so they do not
					// carry over into a later start.
					worker.setCorrector(null);
					worker.setHook(null);
					BigDecimal balance = (BigDecimal)value;
					// Rounds half up to two places, e.g. 123.455 shows as 123.46 and 5 as 5.00.
					balanceLabel.setText(String.format("余额:%s", balance.setScale(2, BigDecimal.ROUND_HALF_UP).toString()));
				}
			});

			// When the run is interrupted, the hook is dropped and the balance label is emptied.
			worker.setInterrupter(new WireWorker.Interrupter() {
				public void interrupt() {
					worker.setHook(null);

					balanceLabel.setText("");
				}
			});

			worker.start();							
		}

	}

	/**
	 * Instance initializers run before the constructor body, so this action exists when
	 * createDialog passes it to the button and the key binding.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Disposing the modal dialog lets the setVisible call in read return.
			SapCardReadDialog.this.dispose();
		}

	}

	private CancelAction cancelAction = new CancelAction();

	/* 公用函數 */

	public static HashMap<String, Object> read(Component parent) {

		SapCardReadDialog dialog = null;	

		if (parent instanceof Dialog) {
			dialog = new SapCardReadDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			dialog = new SapCardReadDialog((Frame) parent);
		} else {
			// Use the nearest enclosing dialog or frame as owner
			Container window = parent.getParent();
			// Walks up the containment chain, e.g. a button inside a panel inside a frame's
			// content pane stops at the frame.
			while ((window != null) && (!(window instanceof Dialog)) && (!(window instanceof Frame))) {
				window = window.getParent();
			}
			if (window != null) {
				if (window instanceof Dialog) {
					dialog = new SapCardReadDialog((Dialog) window);
				} else {
					dialog = new SapCardReadDialog((Frame) window);
				}
			} else {
				dialog = new SapCardReadDialog();
			}
		}

		dialog.setLocationRelativeTo(parent);
		dialog.setTitle("储值卡查询窗口");
		dialog.setSize(400, 150);
		// Blocks here until Cancel disposes the dialog.
		dialog.setVisible(true);

		return dialog.result;
	}

	private class CardNumKeyAdapter extends KeyAdapter {

		@Override
		public void keyTyped(KeyEvent e) {
			// In keyTyped, Enter arrives as the character '\n', whose value 10 equals VK_ENTER.
			if (e.getKeyChar() == KeyEvent.VK_ENTER) {
				passwordField.requestFocus();
			}
		}
		
	}

	private class PasswordKeyAdapter extends KeyAdapter {

		@Override
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == KeyEvent.VK_ENTER) {
				// Moves focus to Confirm, whose WHEN_FOCUSED binding runs the query on the next
				// Enter.
				confirmButton.requestFocus();
			}
		}
		
	}

}
