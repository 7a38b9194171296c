/*
 * Opens SapCardReadDialog for card 8800123. A correct card and password show the card's available
 * balance in a label, while a wrong password shows the refusal text and no balance. Setup opens
 * the dialog asynchronously and reaches its two password fields by position, card first.
 */
package com.taldevo.crosslink.ip4ctask.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.ScreenTest;
import host.Workbench;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

class SapCardReadDialogTest extends ScreenTest {
    private JPasswordField card;
    private JPasswordField password;
    private CompletableFuture<Object> read;

    @BeforeEach
    void open() throws Exception {
        sql("INSERT INTO SAP_CARD (CARD_NO, PASSWORD, BALANCE, FROZEN) VALUES ('8800123', '654321', 120.5, 32.5)");
        Workbench workbench = new Workbench();
        read = async(() -> workbench.open("SapCardReadDialog"));
        card = find(JPasswordField.class, 0);
        password = find(JPasswordField.class, 1);
    }

    /**
     * Returns the text of the first label starting with 余额, or an empty string while no such label
     * exists, so waitFor can poll it.
     */
    private static String balance() {
        return all(JLabel.class).stream().map(JLabel::getText).filter(t -> t.startsWith("余额")).findFirst().orElse("");
    }

    @Test
    void showsTheBalanceOfTheCard() throws Exception {
        press("确定");
        assertEquals("卡号不能为空！", message());
        edt(() -> card.setText("8800123"));
        press("确定");
        assertEquals("密码不能为空！", message());
        edt(() -> password.setText("654321"));
        press("确定");

        waitFor(() -> !balance().isEmpty());
        // A balance of 120.5 minus 32.5 frozen gives 88, shown with two decimals.
        assertEquals("余额:88.00", balance());
        press("取消");
        // Cancel closes the dialog, which completes the future started in setup.
        read.get(10, TimeUnit.SECONDS);
    }

    @Test
    void aWrongPasswordShowsSapsRefusal() throws Exception {
        edt(() -> {
            card.setText("8800123");
            password.setText("111111");
        });
        press("确定");

        // The refusal text is shown exactly as returned, with its E: prefix.
        assertEquals("E:储值卡密码错误", message());
        assertEquals("", balance());
    }
}
