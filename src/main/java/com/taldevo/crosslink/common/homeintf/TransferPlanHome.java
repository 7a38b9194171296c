package com.taldevo.crosslink.common.homeintf;

import com.taldevo.crosslink.common.intf.TransferPlan;

/**
 * <P> Title: TransferPlanHome </P>
 * <P>
 * Description: TransferPlanHome
 * </P>
 */
public interface TransferPlanHome extends TransferPlan {
}
