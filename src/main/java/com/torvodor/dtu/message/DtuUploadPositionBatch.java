/*
 * Carries a batch of position records (0x704). Each record has 28 fixed bytes plus optional extra
 * items. The body is a record count, a type byte and then, for each record, a length short and a
 * block of that length. setBodyContent parses each block on its own. getBodyContent recomputes
 * every block length from the extras before writing. toString dumps one line per record, plus a
 * line of extras when any exist.
 */
package com.torvodor.dtu.message;

import com.torvodor.dtu.message.component.PositionBasicInfo;
import com.torvodor.dtu.message.component.PositionExtraInfo;
import com.torvodor.dtu.util.ByteBuffer;
import com.torvodor.dtu.util.ByteData;

import java.util.ArrayList;

public class DtuUploadPositionBatch extends DtuMessageRoot {
	private short type;
	private PositionBasicInfo[] basicInfos;

	public DtuUploadPositionBatch() {
		getHeader().setMessageID(0x704);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("#消息头#：").append(this.getHeader()).append("\n");
		builder.append("#消息体#：");
		builder.append("位置数据类型：").append(type).append("，");
		// Walks basicInfos, which setBodyContent leaves unassigned when the count is zero.
		for (PositionBasicInfo basicInfo : basicInfos) {
			builder.append("报警标志：").append(basicInfo.getAlarmFlag())
					.append("，");
			builder.append("状态：").append(basicInfo.getStatus()).append("，");
			builder.append("纬度：").append(basicInfo.getLat()).append("，");
			builder.append("经度：").append(basicInfo.getLng()).append("，");
			builder.append("高程：").append(basicInfo.getAltitude()).append("，");
			builder.append("速度：").append(basicInfo.getVelocity()).append("，");
			builder.append("方向：").append(basicInfo.getDirection()).append("，");
			builder.append("时间：").append(basicInfo.getTime()).append("\n");
			if (basicInfo.getExtraInfos() == null
					|| basicInfo.getExtraInfos().length == 0) {
				continue;
			}
			for (PositionExtraInfo info : basicInfo.getExtraInfos()) {
				builder.append("附加消息ID：").append(info.getId()).append("，");
				builder.append("附加信息：").append(ByteData.toHexString(info.getValue()));
			}
			builder.append("\n");
		}
		return builder.toString();
	}

	@Override
	protected void setBodyContent(ByteBuffer buffer) {
		int itemLen = ByteData.decodeUnsigned(buffer.removeShort());
		type = ByteData.decodeUnsigned(buffer.removeByte());
		// A zero count returns before basicInfos is assigned, so it stays null or keeps an earlier
		// value.
		if (itemLen <= 0) {
			return;
		}
		basicInfos = new PositionBasicInfo[itemLen];
		for (int i = 0; i < itemLen; i++) {
			int posLen = ByteData.decodeUnsigned(buffer.removeShort());
			// Slicing the record off by its own length keeps the extra-item loop from running into
			// the next record.
			ByteBuffer newBuffer = buffer.removeBuffer(posLen);
			PositionBasicInfo basicInfo = new PositionBasicInfo();
			basicInfo.setAlarmFlag(newBuffer.removeInt());
			basicInfo.setStatus(newBuffer.removeInt());
			basicInfo.setLat(ByteData.decodeUnsigned(newBuffer.removeInt()));
			basicInfo.setLng(ByteData.decodeUnsigned(newBuffer.removeInt()));
			basicInfo.setAltitude(ByteData.decodeUnsigned(newBuffer
					.removeShort()));
			basicInfo.setVelocity(ByteData.decodeUnsigned(newBuffer
					.removeShort()));
			basicInfo.setDirection(ByteData.decodeUnsigned(newBuffer
					.removeShort()));
			basicInfo.setTime(ByteData.decodeBCD(newBuffer.removeBytes(6)));
			basicInfos[i] = basicInfo;
			// A block of exactly 28 bytes has no extras, and extraInfos is left unset.
			if (newBuffer.length() <= 0) {
				continue;
			}
			ArrayList<PositionExtraInfo> list = new ArrayList<PositionExtraInfo>();
			// Each extra is an id byte, a length byte and that many value bytes; a 34-byte block
			// leaves 6, read as id, 4 and four value bytes.
			while (newBuffer.length() > 0) {
				PositionExtraInfo info = new PositionExtraInfo();
				info.setId(ByteData.decodeUnsigned(newBuffer.removeByte()));
				short len = ByteData.decodeUnsigned(newBuffer.removeByte());
				info.setValue(newBuffer.removeBytes(len));
				list.add(info);
			}
			// Copies the list into the array form that PositionBasicInfo stores.
			PositionExtraInfo[] extraInfos = new PositionExtraInfo[list.size()];
			for (int j = 0; j < extraInfos.length; j++) {
				extraInfos[j] = list.get(j);
			}
			basicInfo.setExtraInfos(extraInfos);
		}
	}

	@Override
	protected ByteBuffer getBodyContent() {
		ByteBuffer bodyBuffer = new ByteBuffer();
		// basicInfos must be non-null here; its length becomes the count short.
		bodyBuffer.appendShort((short) basicInfos.length);
		bodyBuffer.appendByte(ByteData.encodeUnsigned(type));
		for (PositionBasicInfo basicInfo : basicInfos) {
			// 28 = four ints (16), three shorts (6) and a 6-byte BCD time. Each extra adds 2
			// header bytes plus its value, so extras of 4 and 1 bytes give 28+6+3 = 37.
			int len = 28;
			if (basicInfo.getExtraInfos() != null
					&& basicInfo.getExtraInfos().length != 0) {
				for (PositionExtraInfo info : basicInfo.getExtraInfos()) {
					len += info.getValue().length + 2;
				}
			}
			bodyBuffer.appendShort((short) len);
			bodyBuffer.appendInt(basicInfo.getAlarmFlag());
			bodyBuffer.appendInt(basicInfo.getStatus());
			bodyBuffer.appendInt(ByteData.encodeUnsigned(basicInfo.getLat()));
			bodyBuffer.appendInt(ByteData.encodeUnsigned(basicInfo.getLng()));
			bodyBuffer.appendShort(ByteData.encodeUnsigned(basicInfo
					.getAltitude()));
			bodyBuffer.appendShort(ByteData.encodeUnsigned(basicInfo
					.getVelocity()));
			bodyBuffer.appendShort(ByteData.encodeUnsigned(basicInfo
					.getDirection()));
			bodyBuffer.appendBytes(ByteData.encodeBCD(basicInfo.getTime()));
			if (basicInfo.getExtraInfos() == null
					|| basicInfo.getExtraInfos().length == 0) {
				continue;
			}
			for (PositionExtraInfo info : basicInfo.getExtraInfos()) {
				bodyBuffer.appendByte(ByteData.encodeUnsigned(info.getId()));
				bodyBuffer.appendByte((byte) info.getValue().length);
				bodyBuffer.appendBytes(info.getValue());
			}
		}
		return bodyBuffer;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public PositionBasicInfo[] getBasicInfos() {
		return basicInfos;
	}

	public void setBasicInfos(PositionBasicInfo[] basicInfos) {
		this.basicInfos = basicInfos;
	}
}
