package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 补货单主动推送SAP端新增行作业(量贩)
 */
public interface TaldevoStbSendToSap
	extends InterfaceExecute {
}
