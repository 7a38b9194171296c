package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.TaldevoSlcGenerate;

/**
 * Home view exposing exactly the members of TaldevoSlcGenerate, nothing more.
 */
public interface TaldevoSloGenerateHome
	extends TaldevoSlcGenerate {
}
