/*
 * Declares no members beyond those inherited from TaldevoEmployeeGenerate.
 */
package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.TaldevoEmployeeGenerate;

public interface TaldevoEmployeeGenerateHome
	extends TaldevoEmployeeGenerate {
}
