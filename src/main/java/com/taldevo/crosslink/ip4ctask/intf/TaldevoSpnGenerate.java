package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 预供货关系接口 sap->mtm
 */
public interface TaldevoSpnGenerate
	extends InterfaceExecute {
}
