/*
 * Contract for transferring a service ticket. It lists seat types, provinces and the cities of a
 * given province code, submits the transfer, queries tickets by user and status filters, and adds
 * or removes group chats for a service id.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.IMSessuinGroup;
import com.prisavel.app.car.entity.ServiceCrm;

import java.util.List;

public interface ChangeService {

    /* 查询座席列表 */
    List<String> querySeatType();

    /* 查询省份列表 */
    List<String> queryProvinceList();

    /* 查询城市列表 */
    List<String> queryCityList(String provinceCode);

    /* 提交转接信息 */
    void changeService(String return_ID,String CServiceId,String CPreRecipient,String CRemark,String CProName);

    /* 查询业务单列表 */
    List<ServiceCrm> queryChangeService(String UserId,String ServiceStatus,String IsMessage,String ServiceId);

    /* 添加群聊 */
    List<IMSessuinGroup> addChatService(String ServiceId, String ServiceName );

    /* 删除 */
    List<IMSessuinGroup> deleteChatGroupService(String ServiceId,String userId);



}
