/*
 * Adds nothing to TaldevoDbListen, so callers get its execute contract plus updateState.
 */
package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.TaldevoDbListen;

public interface TaldevoDbListenHome
	extends TaldevoDbListen {
}
