/*
 * Makes a stock type EntityListable while declaring no methods of its own.
 */
package com.taldevo.crosslink.ip4ctask.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface SapStock
	extends EntityListable {
}
