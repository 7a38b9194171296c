package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;
import com.crosslink.ip4c.task.intf.InterfaceReceive;

/**
 * 中台接SAP推送会员主档数据
 */
public interface TaldevoCustGenerate
	extends InterfaceReceive, InterfaceExecute {
}
