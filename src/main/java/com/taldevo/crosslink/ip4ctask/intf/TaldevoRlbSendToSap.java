package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 中台下推商品基础数据到SAP端商店拓展作业(量贩)
 */
public interface TaldevoRlbSendToSap
	extends InterfaceExecute {
}
