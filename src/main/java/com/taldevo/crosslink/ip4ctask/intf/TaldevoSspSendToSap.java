package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

/**
 * 商店供货审核主动推送到SAP
 */
public interface TaldevoSspSendToSap
	extends InterfaceExecute {
}
