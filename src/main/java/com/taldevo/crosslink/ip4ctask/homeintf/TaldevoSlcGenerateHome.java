/*
 * Adds nothing to TaldevoSlcGenerate, so it exposes only that contract.
 */
package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.TaldevoSlcGenerate;

public interface TaldevoSlcGenerateHome
	extends TaldevoSlcGenerate {
}
