/*
 * Adds nothing to TaldevoProduct1Generate, keeping both its execute and receive contracts.
 */
package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.TaldevoProduct1Generate;

public interface TaldevoProduct1GenerateHome
	extends TaldevoProduct1Generate {
}
