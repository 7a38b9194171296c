/*
 * Action codes for creating and updating a record.
 */
package com.taldevo.crosslink.ip4ctask.types;

public interface ActType {

	/** 创建 */
	public static final String ADD = "ADD";

	/** 修改 */
	public static final String UPDATE = "UPDATE";
}
