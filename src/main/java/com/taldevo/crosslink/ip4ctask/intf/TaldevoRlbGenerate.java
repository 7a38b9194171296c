/*
 * Joins the receive and execute contracts into one type and declares nothing further.
 */
package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;
import com.crosslink.ip4c.task.intf.InterfaceReceive;

public interface TaldevoRlbGenerate
	extends InterfaceReceive, InterfaceExecute {
}
