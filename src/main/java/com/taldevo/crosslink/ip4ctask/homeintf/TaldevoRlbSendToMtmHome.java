package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.TaldevoRlbSendToMtm;

/**
 * Home view adding no members to the interface it extends.
 */
public interface TaldevoRlbSendToMtmHome
	extends TaldevoRlbSendToMtm {
}
