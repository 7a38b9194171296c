package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 中台下推会员信息到CRM
 */
public interface TaldevoCustAddSendToCrm
	extends InterfaceExecute {
}
