package com.prisavel.app.car.entity;

/**
 * Read state of a message; the names are written to parcels, so renaming them breaks parcels
 * already written.
 */
public enum MessageInfoState {
	/** 已读 */
	Read,
	/** 未读 */
	UnRead,
	/** 已删除 */
	Deleted,
	/**未知*/
	Unknown
}
