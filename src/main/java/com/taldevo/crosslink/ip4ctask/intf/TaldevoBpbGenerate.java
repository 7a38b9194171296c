package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;
import com.crosslink.ip4c.task.intf.InterfaceReceive;

/**
 * 中台接sap推送的传票入KEYPART,数据或单据状态
 */
public interface TaldevoBpbGenerate
	extends InterfaceReceive, InterfaceExecute {
}
