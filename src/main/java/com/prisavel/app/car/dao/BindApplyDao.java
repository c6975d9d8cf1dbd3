package com.prisavel.app.car.dao;

import android.database.sqlite.SQLiteDatabase;

import com.prisavel.app.car.entity.ApplyState;
import com.prisavel.app.car.entity.BindApply;

import java.util.List;

/**
 * DAO for bind applications. Each row is keyed by applier, device and owner, and carries a state.
 */
public interface BindApplyDao extends BaseDao<BindApply>
{
    /**
     * 根据绑定申请的ID来更新状态
     * @param db        数据库句柄
     * @param applyId   绑定申请的ID
     * @param state     绑定申请的状态
     * @return  修改的数目
     */
    int updateState(SQLiteDatabase db, long applyId, ApplyState state);

    /**
     * 获取绑定申请
     * @param db        数据库句柄
     * @param applier   绑定者
     * @param devCode   车载设备的唯一代码
     * @param owner     被绑用户
     * @return  绑定申请
     * @see com.prisavel.app.car.entity.BindApply
     * com.prisavel.app.car.entity.ApplyState
     */
    BindApply getBindApply(SQLiteDatabase db, String applier, String devCode, String owner);

    /**
     * 获取未读的申请数目
     * @param db        数据库句柄
     * @param account   用户名
     * @return  未读信息数目
     */
    long getUnReadApplyCount(SQLiteDatabase db, String account);

    /**
     * 获取用户的绑定申请的列表
     * @param db        数据库句柄
     * @param account   用户名
     * @return  绑定申请列表，无数据时返回空集合
     */
    List<BindApply> getAccountBindApply(SQLiteDatabase db, String account);
}
