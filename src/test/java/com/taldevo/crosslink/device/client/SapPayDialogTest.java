/*
 * Drives SapPayDialog on screen and checks the map it returns. Pressing confirm with an empty
 * card, and then with an empty password, shows the matching message and leaves the dialog open. A
 * full entry or a cancel ends the read. The dialog is opened through async because open only
 * yields its result once the dialog has closed.
 */
package com.taldevo.crosslink.device.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.ScreenTest;
import host.Workbench;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;

class SapPayDialogTest extends ScreenTest {

    @Test
    void readReturnsTheCardAndPasswordOnceBothAreGiven() throws Exception {
        Workbench workbench = new Workbench();
        CompletableFuture<Object> read = async(() -> workbench.open("SapPayDialog"));
        JPasswordField card = find(JPasswordField.class, 0);
        JPasswordField password = find(JPasswordField.class, 1);

        press("确定");
        assertEquals("卡号不能为空！", message());
        // The spaces around the number are dropped, so the returned CARD_NUM is "8800123".
        edt(() -> card.setText(" 8800123 "));
        press("确定");
        assertEquals("密码不能为空！", message());
        edt(() -> password.setText("654321"));
        press("确定");

        assertEquals(Map.of("STATUS", "T", "CARD_NUM", "8800123", "PASSWORD", "654321"), read.get(10, TimeUnit.SECONDS));
    }

    @Test
    void cancelReturnsStatusFWithItsMessage() throws Exception {
        Workbench workbench = new Workbench();
        CompletableFuture<Object> read = async(() -> workbench.open("SapPayDialog"));
        // The result is discarded; the lookup only makes sure the dialog is up before cancel is
        // pressed.
        find(JPasswordField.class, 0);
        press("取消");

        assertEquals(Map.of("STATUS", "F", "ERR_MSG", "您取消了输入卡号！"), read.get(10, TimeUnit.SECONDS));
    }
}
