package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 品牌商经理(采购经理)可能对供应商转移调整进来,同步产生供应商转移调整进来单据
 */
public interface TaldevoSloGenerate
	extends InterfaceExecute {
}
