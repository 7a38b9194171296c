package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 更新CRM默认供应商ID
 */
public interface TaldevoRlbSendToCrm
	extends InterfaceExecute {
}
