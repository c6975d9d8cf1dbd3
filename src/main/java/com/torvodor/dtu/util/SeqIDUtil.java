/*
 * Hands out per-terminal message sequence numbers, held in a shared static map, that count from 0
 * to 65535 and wrap to 0.
 */
package com.torvodor.dtu.util;

import java.util.HashMap;

public class SeqIDUtil {
	// 软终端消息流水号 ,范围0-FFFF，从0开始，到FFFF回零。
	public static HashMap<String, Integer> seqIDMap = new HashMap<String, Integer>();

	/**
	 * Returns the stored value and stores the next one. The first call for a number returns 0 and
	 * stores 1, and after 65535 the stored value goes back to 0. synchronized serializes this
	 * read-and-update.
	 */
	public static synchronized int getSeqID(String dtuNum) {
		int seqID = 0;

		// Numbers shorter than 12 characters go through StringUtil.addZoreBefore with width 12
		// before being used as the map key.
		if (dtuNum.length() < 12) {
			dtuNum = StringUtil.addZoreBefore(dtuNum, 12);
		}

		Integer seqIDObj = seqIDMap.get(dtuNum);
		if (seqIDObj == null) {
			seqIDMap.put(dtuNum, Integer.valueOf(1));
		} else {
			seqID = seqIDObj.intValue();
			if (seqID == 65535) {
				seqIDMap.put(dtuNum, Integer.valueOf(0));
			} else {
				seqIDMap.put(dtuNum, Integer.valueOf(seqID + 1));
			}
		}
		return seqID;
	}
}
