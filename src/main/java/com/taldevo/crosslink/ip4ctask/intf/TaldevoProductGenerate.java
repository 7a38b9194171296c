package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 中台接SAP推送商品基础数据
 */
public interface TaldevoProductGenerate
	extends InterfaceExecute {
}
