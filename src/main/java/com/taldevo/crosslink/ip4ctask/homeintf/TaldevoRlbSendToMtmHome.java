package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.TaldevoRlbSendToSap;

/**
 * Home view exposing exactly the members of TaldevoRlbSendToSap, nothing more.
 */
public interface TaldevoRlbSendToMtmHome
	extends TaldevoRlbSendToSap {
}
