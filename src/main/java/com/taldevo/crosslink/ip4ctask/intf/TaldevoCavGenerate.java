package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 中台接SAP推送供应商主档数据
 */
public interface TaldevoCavGenerate
	extends InterfaceExecute {
}
