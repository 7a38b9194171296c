package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 调整单到sap
 */
public interface TaldevoAdjsSendToSap
	extends InterfaceExecute {
}
