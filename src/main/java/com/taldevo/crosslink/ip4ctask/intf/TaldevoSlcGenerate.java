package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 中台推送品牌商经理改变供货关系,SAP自动生成新供货关系中台 虚拟表
 */
public interface TaldevoSlcGenerate
	extends InterfaceExecute {
}
