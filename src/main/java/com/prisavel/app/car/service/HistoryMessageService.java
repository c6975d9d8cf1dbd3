package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.HistoryMsg;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.QueryLatestThreadsEntity;
import com.prisavel.app.car.entity.ServiceName;

import java.util.List;

public interface HistoryMessageService {
    /**
     * 查询历史消息
     *
     * @param userId      当前登录的用户id
     * @param pageIndex   页数
     * @param pageSize    页大小
     * @param startTime   查询开始时间(yyyy-MM-dd HH:mm)
     * @param endTime     查询结束时间(yyyy-MM-dd HH:mm)
     * @return 分页信息及数据集合
     */
    public PagedResults<HistoryMsg> getHistoryMessage(int pageIndex, int pageSize, String userId, String startTime, String endTime);

    /**
     * 根据用户ID 查询所有商户最新消息
     */
    public PagedResults<QueryLatestThreadsEntity> getAllHistoryMsg(int currentPageIndex, int pageSize, String userId, boolean messageFlag);

    public void downloadFile(HistoryMsg history);
    /** 获取最后一条消息来源**/
    public String getLastSenderSource(String serviceId, String userId, boolean isUser);

    List<ServiceName> getServiceName(List<QueryLatestThreadsEntity> serviceNameEntities);
}
