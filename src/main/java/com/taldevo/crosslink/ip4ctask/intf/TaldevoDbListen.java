/*
 * Adds a state update to the execute contract. The update takes a type code and separate key and
 * value arrays, returns a boolean, and passes back result text through a holder.
 */
package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

public interface TaldevoDbListen
	extends InterfaceExecute {

	/**
	 * 更新状态
	 * @param result
	 *            执行结果
	 */
	@TxMode(2)
	public boolean updateState(String typeCode, String[] keys, String[] values, VariantHolder<String> result);
}
