/*
 * Single-letter processing states kept in the database: success, failure, in progress and pending.
 */
package com.taldevo.crosslink.ip4ctask.types;

public interface DbState {
	/** 处理成功 */
	public static final String SUCCESS = "Y";
	/** 处理失败 */
	public static final String FAILED = "N";
	/** 处理中 */
	public static final String PROCESSING = "S";
	/** 未处理 */
	public static final String PENDING = "X";
}
