/*
 * Declares one card balance query, keyed by card number and password.
 */
package com.taldevo.crosslink.ip4ctask.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface SapCardRead {

	/**
	 * The boolean is the outcome; balance and message come back through the holders.
	 */
	@TxMode(0)
	public boolean getBalance(String cardNo, String password, VariantHolder<BigDecimal> balAmt, VariantHolder<String> msg);
}
