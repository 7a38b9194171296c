/*
 * Adds nothing to SapStock, so it offers just the EntityListable contract.
 */
package com.taldevo.crosslink.ip4ctask.homeintf;

import com.taldevo.crosslink.ip4ctask.intf.SapStock;

public interface SapStockHome
	extends SapStock {
}
