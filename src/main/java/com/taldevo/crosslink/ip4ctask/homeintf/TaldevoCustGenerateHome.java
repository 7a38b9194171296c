/*
 * Adds nothing to TaldevoCustGenerate, keeping both its receive and execute contracts.
 */
package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.TaldevoCustGenerate;

public interface TaldevoCustGenerateHome
	extends TaldevoCustGenerate {
}
