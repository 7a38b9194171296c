/*
 * Adds nothing to SapCardRead, so it carries only the card balance lookup.
 */
package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.SapCardRead;

public interface SapCardReadHome
	extends SapCardRead {
}
