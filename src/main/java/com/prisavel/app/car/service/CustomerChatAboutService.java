package com.prisavel.app.car.service;

import com.prisavel.app.car.download.DownloadListener;
import com.prisavel.app.car.entity.AdminListMessage;
import com.prisavel.app.car.entity.ServiceChatMessage;

import java.util.List;

public interface CustomerChatAboutService {

	/**
	 * 管理员工作列表
	 *
	 * @param userId    当前用户时id
	 */
	List<AdminListMessage> queryAdminList(String userId, int pageIndex);

	/**
	 * 释放业务单
	 */
	void releaseService(String userId);

	/**
	 * 查询历史消息
	 *
	 * @param userId    当前用户时id
	 * @param begTime   查询开始时间(yyyy-MM-dd HH:mm)
	 * @param endTime   查询结束时间(yyyy-MM-dd HH:mm)
	 */
	List<ServiceChatMessage> queryHistoryMessage(String messageId, String userId,
												 String begTime, String endTime);

	/**
	 * 修改历史消息已读未读
	 *
	 * @param userId      当前用户时id
	 * @param messageFlag 标记已读
	 */
	void changeMessageStatus(String userId, String messageId, String messageFlag);

	/**
	 * 下载在线消息文件
	 */
	void downMessageFile(DownloadListener downloadlistener,ServiceChatMessage... attaObj);


	void downMessageFile(List<ServiceChatMessage> attaObj,DownloadListener listener);

}
