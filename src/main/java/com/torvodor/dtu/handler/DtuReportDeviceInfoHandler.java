/*
 * Handles a device's info report. It records the device info, optionally acknowledges it, then
 * registers the session and device with the DtuServer singleton and optionally tells the device to
 * start reporting ECU data. Two static flags, shared by all sessions, decide whether the
 * acknowledgement and the start command are sent. setAutoReport and clearAutoReport switch both
 * flags together.
 */
package com.torvodor.dtu.handler;

import com.prisavel.app.car.obd.ObdServiceDataRemind;
import com.prisavel.app.car.obd.SavaOilDriveRemind;
import com.torvodor.dtu.DtuServer;
import com.torvodor.dtu.message.DtuMessage;
import com.torvodor.dtu.message.DtuReportDeviceInfo;
import com.torvodor.dtu.message.DtuReportDeviceInfoResp;
import com.torvodor.dtu.message.DtuStartReporting;
import com.torvodor.dtu.util.SeqIDUtil;

import org.apache.mina.core.session.IoSession;

/**
 * 上报设备信息数据处理
 */
public class DtuReportDeviceInfoHandler implements DtuMessageHandler {

	private static String versionString;
	/**
	 * Both flags start true, so the first report is acknowledged and also triggers ECU reporting.
	 */
	private static boolean autoReportECUInfo = true;
	private static boolean autoReportDeviceInfo = true;//为true时回复设备信息上报应答；为false时不回复

	@Override
	public void handle(IoSession session, DtuMessage message) {
		DtuReportDeviceInfo m = (DtuReportDeviceInfo) message;
		// The device number is copied from the header before the info is handed to
		// ObdServiceDataRemind.
		m.setDeviceNumber(m.getHeader().getDtuNum());
		ObdServiceDataRemind.getInstance().setDeviceInfo(m);
		
		//每次连接服务端都不用升级安装ecu软件包
		boolean needUpdate = false;
		if(autoReportDeviceInfo) {
			startReportDeviceInfo(session, m, needUpdate);
		}
		//无需更新时保存设备信息并启动上报数据流，否则提示需要更新
		if (!needUpdate) {
			// m is typed DtuReportDeviceInfo, so this calls the overload below, not this method
			// again.
			this.handle(session, m);
		}else {
			SavaOilDriveRemind.getInstance().needUpdate(needUpdate);
		}
	}


	/**
	 * 设备信息上报处理
	 * 
	 * @param session
	 * @param message
	 */
	public void handle(IoSession session, DtuReportDeviceInfo message) {
		DtuServer.getInstance().setSession(session);
		DtuServer.getInstance().setDeviceInfo(message);
		if (autoReportECUInfo) {
			startReportingECUInfo(session, message);
		}
	}

	/**
	 * 车机设备信息上报接口回复
	 * 
	 * @param session
	 * @param m
	 */
	private void startReportDeviceInfo(IoSession session,
			DtuReportDeviceInfo m, boolean needUpdate) {
		DtuReportDeviceInfoResp resp = new DtuReportDeviceInfoResp();
		resp.getHeader().setDtuNum(m.getHeader().getDtuNum());
		resp.getHeader().setSeqID(
				SeqIDUtil.getSeqID(m.getHeader().getDtuNum()));
		// 1 asks the device to update and 0 does not. As called from handle, the flag is false.
		resp.setNeedUpdate(needUpdate ? (byte) 1: (byte)0);
		session.write(resp);
	}

	/**
	 * 开始上报ECU数据位置消息
	 * 
	 * @param session
	 * @param message
	 */
	private void startReportingECUInfo(IoSession session, DtuReportDeviceInfo message) {
		DtuStartReporting reporting = new DtuStartReporting();
		reporting.getHeader().setDtuNum(message.getHeader().getDtuNum());
		// This header sequence ID comes from DtuServer rather than from SeqIDUtil.
		int seqId = DtuServer.getInstance().getSeqId();
		reporting.getHeader().setSeqID(seqId);
		session.write(reporting);
	}

	/**
	 * 设置自动上报状态-当车机连上服务器后，自动上报ECU信息
	 */
	public static void setAutoReport() {
		autoReportDeviceInfo = true;
		autoReportECUInfo = true;
	}

	public static void clearAutoReport() {
		autoReportECUInfo = false;
		autoReportDeviceInfo = false;
	}
	
	public static String getVersionString() {
		return versionString;
	}


	public static void setVersionString(String versionString) {
		DtuReportDeviceInfoHandler.versionString = versionString;
	}
	
}
