/*
 * Modal Swing dialog that asks for a card number and a password and hands them back to the caller
 * as a map. The static read method picks the nearest Dialog or Frame as owner, sizes and shows the
 * dialog, blocks until it is disposed, then returns the dialog's result map. The confirm action
 * checks both fields and fills STATUS "T", CARD_NUM and PASSWORD, while the cancel action fills
 * STATUS "F" and ERR_MSG. When the window opens, a VisibleWireWorker is started whose work step
 * calls prepareData and whose hook passes that value to prepared. Pressing Enter moves focus from
 * the card field to the password field and then to the confirm button.
 */
package com.taldevo.crosslink.device.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.swing.JOptionPane;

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

public class SapPayDialog extends JDialog {

  private JPanel                          inputPanel;
  private JLabel                          cardNumLabel;
  private JLabel                          passwordLabel;
  private JPasswordField                  cardNumField;
  private JPasswordField                  passwordField;

  private JPanel                          inputPaddingPanel;
  
  private JButton                         cancelButton;
  private JButton                         confirmButton;

  private JPanel                          bottomPanel;
  private JPanel                          bottomRightPanel;
  private JPanel                          bottomLeftPanel;
  private JPanel                          bottomRightCenterPanel;

  /**
   * Configured and started in WindowListener.windowOpened, with prepareData as its work step and
   * prepared as its hook.
   */
  private VisibleWireWorker               worker        = new VisibleWireWorker();

  /**
   * Filled only by ConfirmAction or CancelAction and returned by read. It stays empty if the
   * dialog is disposed in any other way.
   */
  private HashMap<String, Object>         result        = new HashMap<String, Object>();

  /**
   * Shared by every constructor. confirmAction and cancelAction are field initializers, which run
   * after super() and before this method, so they are already set when initialize and the key
   * bindings below use them.
   */
  private void createDialog() {
    initialize();
    pack();

    // Binds Enter on each focused button to that button's own action. PasswordKeyAdapter relies on
    // this: after it moves focus to confirm, the next Enter fires ConfirmAction.
    confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

    HelpManager.getDefault().registerHelpKey(getRootPane(), this.getClass().getName());
    // The window's close button does nothing, because WindowListener does not override
    // windowClosing. Only the confirm or cancel button can end the dialog and fill result.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowListener());
  }

  public SapPayDialog() {
    super();
    createDialog();
  }

  public SapPayDialog(Dialog owner) {
    super(owner);
    createDialog();
  }

  public SapPayDialog(Frame owner) {
    super(owner);
    createDialog();
  }

  /**
   * Builds the BorderLayout content pane: the input panel goes NORTH, an empty padding panel goes
   * CENTER to take any extra height, and the button row goes SOUTH.
   */
  private void initialize() {
    // Being modal makes setVisible(true) in read block until dispose is called, which is what lets
    // read return a filled result.
    setModal(true);
    {
      inputPanel = new JPanel();
      inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      GridBagLayout inputPanelLayout = new GridBagLayout();
      // These arrays set minimum sizes per row and column index. Columns 0 and 3 give 5-pixel side
      // margins, labels sit in column 1, and fields sit in column 2 with weightx 1 so they take
      // the spare width.
      inputPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5 };
      inputPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
      inputPanel.setLayout(inputPanelLayout);
      getContentPane().add(inputPanel, BorderLayout.NORTH);
      {
        cardNumLabel = new JLabel();
        cardNumLabel.setText("卡号:");
        inputPanel.add(cardNumLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      }
      {
        cardNumField = new JPasswordField();
        cardNumField.addKeyListener(new CardNumKeyAdapter());
        inputPanel.add(cardNumField, new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      }
      {
        passwordLabel = new JLabel();
        passwordLabel.setText("密码:");
        inputPanel.add(passwordLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      }
      {
        passwordField = new JPasswordField();
        passwordField.addKeyListener(new PasswordKeyAdapter());
        inputPanel.add(passwordField, new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      }
    }
    {
      inputPaddingPanel = new JPanel();
      getContentPane().add(inputPaddingPanel, BorderLayout.CENTER);
    }
    {
      bottomPanel = new JPanel();
      BorderLayout bottomLayout = new BorderLayout();
      bottomPanel.setLayout(bottomLayout);
      getContentPane().add(bottomPanel, BorderLayout.SOUTH);
      {
        bottomRightPanel = new JPanel();
        FlowLayout bottomRightLayout = new FlowLayout();
        bottomRightPanel.setLayout(bottomRightLayout);
        bottomPanel.add(bottomRightPanel, BorderLayout.EAST);
        {
          confirmButton = new JButton();
          confirmButton.setAction(confirmAction);
          bottomRightPanel.add(confirmButton);
        }
        {
          cancelButton = new JButton();
          cancelButton.setAction(cancelAction);
          bottomRightPanel.add(cancelButton);
        }
      }
    }
  }

  private class WindowListener extends WindowAdapter {
    /**
     * Runs when the dialog is first shown. It wires the worker so that prepareData's return value
     * reaches prepared, then starts it.
     */
    @Override
    public void windowOpened(WindowEvent e) {
      worker.attachDesktop(getTitle(), 2, bottomLeftPanel, new Component[] { inputPanel, bottomRightCenterPanel });
      worker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          return prepareData();
        }
      });
      worker.setHook(new WireWorker.Hook() {
        @Override
        public void hook(Object data) {
          prepared(data);
        }
      });
      worker.start();
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }
  }

  /**
   * Work step for the worker. It returns null, so prepared always receives null.
   */
  private Object prepareData() throws Exception {
    // 无异步处理

    return null;
  }

  /**
   * @param data
   *          结果
   */
  private void prepared(Object data) {

  }

  /**
   * Both fields are trimmed, and an empty one shows an error and refocuses that field while the
   * dialog stays open. For example, a card value of "  " trims to "", so the error appears and
   * result is left untouched.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // getPassword returns a char array. The trimmed values are the ones stored, so surrounding
      // spaces never reach the caller.
      String cardNum = new String(cardNumField.getPassword()).trim();
      if (cardNum.length() == 0) {
        JOptionPane.showMessageDialog(SapPayDialog.this, "卡号不能为空！", getTitle(), JOptionPane.ERROR_MESSAGE);
        cardNumField.requestFocusInWindow();
        return;
      }
      String password = new String(passwordField.getPassword()).trim();
      if (password.length() == 0) {
        JOptionPane.showMessageDialog(SapPayDialog.this, "密码不能为空！", getTitle(), JOptionPane.ERROR_MESSAGE);
        passwordField.requestFocusInWindow();
        return;
      }

      // These are the same key names, CARD_NUM and PASSWORD, that SapPayWaiter.pay reads from
      // misInfo.
      result.put("STATUS", "T");
      result.put("CARD_NUM", cardNum);
      result.put("PASSWORD", password);
      // dispose ends the modal wait, so read's setVisible call returns.
      dispose();
    }

  }

  private ConfirmAction confirmAction = new ConfirmAction();

  /**
   * Always fills STATUS "F" and ERR_MSG and disposes, without looking at either field.
   */
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      result.put("STATUS", "F");
      result.put("ERR_MSG", "您取消了输入卡号！");

      dispose();
    }
  }

  private CancelAction cancelAction = new CancelAction();

  /**
   * The owner is the parent itself if it is a Dialog or Frame, otherwise the nearest such
   * ancestor, otherwise none. For example, a button inside a JFrame walks up through its panels to
   * the JFrame. A null parent throws NullPointerException at getParent.
   */
  public static HashMap<String, Object> read(Component parent) {
    SapPayDialog dialog;

    if (parent instanceof Dialog) {
      dialog = new SapPayDialog((Dialog) parent);
    } else if (parent instanceof Frame) {
      dialog = new SapPayDialog((Frame) parent);
    } else {
      Container window = parent.getParent();
      while (window != null && !(window instanceof Dialog) && !(window instanceof Frame)) {
        window = window.getParent();
      }
      if (window != null) {
        if (window instanceof Dialog) {
          dialog = new SapPayDialog((Dialog) window);
        } else {
          dialog = new SapPayDialog((Frame) window);
        }
      } else {
        dialog = new SapPayDialog();
      }
    }

    dialog.setLocationRelativeTo(parent);
    dialog.setTitle("支付处理窗口");
    // Replaces the packed size with 400 by 150. The setVisible call that follows blocks because
    // the dialog is modal.
    dialog.setSize(400, 150);
    dialog.setVisible(true);

    // The keys present depend on which action ran, and the map is empty if neither ran.
    return dialog.result;
  }

  /**
   * keyTyped reports Enter as '\n', so Enter in the card field moves on to the password field
   * instead of confirming.
   */
  private class CardNumKeyAdapter extends KeyAdapter {
    @Override
    public void keyTyped(KeyEvent e) {
      if (e.getKeyChar() == '\n') {
        passwordField.requestFocus();
      }
    }
  }

  /**
   * Enter in the password field moves focus to the confirm button, and the next Enter fires
   * ConfirmAction through the binding set in createDialog.
   */
  private class PasswordKeyAdapter extends KeyAdapter {
    @Override
    public void keyTyped(KeyEvent e) {
      if (e.getKeyChar() == '\n') {
        confirmButton.requestFocus();
      }
    }
  }
}
