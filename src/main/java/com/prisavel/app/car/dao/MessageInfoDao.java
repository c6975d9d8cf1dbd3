package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.MessageInfo;
import com.prisavel.app.car.entity.MessageInfoState;
import com.prisavel.app.car.entity.MessageInfoType;

import java.util.List;

/**
 * DAO for user messages, filtered by type, owner and device.
 */
public interface MessageInfoDao extends BaseDao<MessageInfo>
{
    /**
     * 根据信息的ID来更新该信息的状态
     * @param db    数据库句柄
     * @param infoID    信息ID
     * @param state     需要更新的信息状态
     * @return  修改的数目
     */
    int updateState(SQLiteDatabase db, long infoID, MessageInfoState state);

    /**
     * 根据信息的类型来更新该信息类型的消息状态
     * @param db    数据库句柄
     * @param type      信息 类型
     * @param state     需要更新的信息状态
     * @return  修改的数目
     */
    int updateStateByType(SQLiteDatabase db, MessageInfoType type, MessageInfoState state);

    /**
     * 根据信息的类型来查找信息的数目
     * @param db    数据库句柄
     * @param account   用户名
     * @param type      信息类型
     * @return  信息的数目
     */
    long getUnReadCountByType(SQLiteDatabase db, String account, MessageInfoType[] type);

    /**
     * 获取某个设备的故障信息ID
     * @param db    数据库句柄
     * @param type  信息类型
     * @param devCde    唯一的设备代码
     * @return 最后一条故障信息的ID
     */
    String getLastInfoMessageId(SQLiteDatabase db, MessageInfoType[] type, String devCde);

    /**
     * 获取某个设备的故障信息的信息内容
     * @param db    数据库句柄
     * @param type  信息类型
     * @param owner 用户名
     * @param devCde    唯一的设备代码
     * @return 最后一条故障信息的内容
     */
    String getLastMsgContent(SQLiteDatabase db, MessageInfoType[] type, String owner, String devCde);

    /**
     * 获取某个设备的故障信息时间
     * @param db    数据库句柄
     * @param type  信息类型
     * @param owner 用户名
     * @param devCde    唯一的设备代码
     * @return 最后一条故障信息的更新时间
     */
    String getLastMsgTime(SQLiteDatabase db, MessageInfoType[] type, String owner, String devCde);

    /**
     * 根据用户和设备代码获取未读的消息数目
     * @param db    数据库句柄
     * @param account   用户名
     * @param devCode   设备代码
     * @param types     信息类型
     * @return  信息数目
     */
    long getUnReadCountByTypeAndDevId(SQLiteDatabase db, String account, String devCode,
                                      MessageInfoType[] types);

    /**
     * 获得用户信息的集合
     * @param db    数据库句柄
     * @param types     信息类型
     * @param account   用户名
     * @return  信息的集合
     */
    List<MessageInfo> queryAllByType(SQLiteDatabase db, MessageInfoType[] types, String account);

}
