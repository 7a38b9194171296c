/*
 * Extends InterfaceExecute and adds no methods, so it offers only that contract.
 */
package com.taldevo.crosslink.ip4ctask.intf;

import com.crosslink.ip4c.task.intf.InterfaceExecute;

public interface TaldevoSrcGrnGenerate
	extends InterfaceExecute {
}
