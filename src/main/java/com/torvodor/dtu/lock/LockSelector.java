package com.torvodor.dtu.lock;

/**
 * 这是一个用于同步锁选择的接口
 */
public interface LockSelector {

    /**
     * 比较的数据
     * @param lock   作为锁传入的对象
     * @return  作为锁传入的对象是否满足条件
     */
    boolean select(SyncLock lock);
}
