package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;
import com.crosslink.ip4c.task.intf.InterfaceReceive;

/**
 * 条码更新接口 sap->mtm
 */
public interface TaldevoProduct1Generate
	extends InterfaceExecute, InterfaceReceive {
}
