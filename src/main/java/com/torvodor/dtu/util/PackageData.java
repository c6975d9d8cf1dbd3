/*
 * Collects the numbered parts of a split message and rebuilds the message once every part has
 * arrived. addPackageData stores each part's data by package ID, and part 1 supplies the header
 * that gives the expected count. isCompleted compares that count with the stored parts,
 * getMissPackageIDs lists the gaps, and combineData joins the bodies in ID order under that
 * header. combineData and getMissPackageIDs read firstHeader, so part 1 must have been added
 * before either is called.
 */
package com.torvodor.dtu.util;

import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuMessageHeader;
import com.torvodor.dtu.message.DtuSubpackagePart;
import com.torvodor.dtu.param.MessageIDParam;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class PackageData {
	// 第一条消息包头
	private DtuMessageHeader firstHeader;
	// 多媒体ID
	private long mediaID = 0;
	// 封装的消息包
	private HashMap<Integer, byte[]> packageMap;
	// 消息请求次数
	private int requestCount;
	// 最后收到消息时间
	private Date lastReceivedTime;

	public PackageData() {
		// 初始化封装的消息包
		packageMap = new HashMap<Integer, byte[]>();
		lastReceivedTime = new Date();
	}

	public DtuMessage combineData() {
		DtuMessage message = MessageIDParam.newMessageInstance( firstHeader.getMessageID() );
		ByteBuffer bodyBuffer = new ByteBuffer();
		
		byte[] bytes;
		// Bodies are appended in ID order 1..packageNum, whatever their arrival order; call this
		// only after isCompleted() returns true so every ID has an entry.
		for (int i = 1; i <= firstHeader.getPackageNum(); i++) {
			bytes = packageMap.get(i);
			bodyBuffer.appendBytes(bytes);
		}
		// Clearing the subpackage field and content length before getHeaderContent makes the
		// serialized header describe one joined message. This changes firstHeader itself.
		firstHeader.setSubpackage((byte) 0);
		firstHeader.setContentLength( (short) 0 );
		ByteBuffer headerBuffer = firstHeader.getHeaderContent();
		
		ByteBuffer buffer = new ByteBuffer( headerBuffer.getBuffer() );
		buffer.appendBuffer(bodyBuffer);
		message.setMessage(buffer,headerBuffer.length() );
		
		return message;
	}

	// 获取缺少的包序号
	public int[] getMissPackageIDs() {
		// Uses two passes: the first counts the gaps to size the array and the second fills it, so
		// packageNum 4 with parts 1 and 3 stored gives [2, 4].
		int missing = 0;
		for (int i = 1; i <= firstHeader.getPackageNum(); i++) {
			if (!packageMap.containsKey(i)) {
				missing++;
			}
		}
		int[] ids = new int[missing];
		int j = 0;
		for (int i = 1; i <= firstHeader.getPackageNum(); i++) {
			if (!packageMap.containsKey(i)) {
				ids[j] = i;
				j++;
			}
		}
		return ids;
	}

	// 验证消息是否接收完
	public boolean isCompleted() {
		// Compares counts rather than IDs, which is enough because addPackageData keeps only
		// in-range IDs once the header is known and a duplicate ID overwrites its entry.
		if (firstHeader != null && firstHeader.getPackageNum() == packageMap.size()) {
			return true;
		} else {
			return false;
		}
	}

	public void addPackageData(DtuSubpackagePart message) {
		int packageID = message.getHeader().getPackageID();
		// Part 1 sets the reference header; parts stored earlier with IDs outside 1..packageNum
		// are then removed.
		if (packageID == 1) {
			firstHeader = message.getHeader();
			Iterator<Integer> it = packageMap.keySet().iterator();
			while (it.hasNext()) {
				int id = it.next();
				if (id < 1 || id > firstHeader.getPackageNum()) {
					it.remove();
				}
			}
		}
		
		// Parts are kept provisionally until the first header is known, then only if their ID is in range;
		// duplicates overwrite.
		if (firstHeader == null || (packageID >= 1 && packageID <= firstHeader.getPackageNum())) {
			// The receive time is updated only when a part is actually stored.
			lastReceivedTime = new Date();
			packageMap.put(packageID, message.getData());
		}
	}

	public DtuMessageHeader getFirstHeader() {
		return firstHeader;
	}

	public int getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}

	public long getMediaID() {
		return mediaID;
	}

	public Date getLastReceivedTime() {
		return lastReceivedTime;
	}
}
