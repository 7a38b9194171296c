package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 接SAP推送组织架构信息,量贩,/服饰二个模式.
 */
public interface TaldevoEmployeeGenerate
	extends InterfaceExecute {
}
