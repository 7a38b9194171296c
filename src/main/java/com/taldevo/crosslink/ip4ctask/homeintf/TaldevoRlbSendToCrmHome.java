/*
 * Declares no members beyond those inherited from TaldevoRlbSendToCrm.
 */
package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.TaldevoRlbSendToCrm;

public interface TaldevoRlbSendToCrmHome
	extends TaldevoRlbSendToCrm {
}
