/*
 * Stores discussion room members in a content provider table. Every stored column is encrypted
 * with AESUtil, and the owner column scopes rows to the logged-in user. Queries and bulk inserts
 * run on worker threads and report through a Handler, with code 34 for queries and 35 for saves.
 * Deletes run synchronously on the caller's thread. Before the callback, queried members are
 * enriched with names and avatars from VCardMemoryCache. One instance lives in a static field
 * until release.
 */
package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;

import java.util.ArrayList;
import java.util.List;

public class SEIMDiscussionMembersManager {

	/**
	 * Created on the first getInstance call; later calls return it whatever service they pass.
	 */
	private static SEIMDiscussionMembersManager imDiscussionMembersManager;

    private final ContentResolver mContentResolver;

	private SEIMService seIMService;
    private SEIMSdk.SEIMOperationCallback queryDiscussionMembersByRoomIdCallback;
    /**
     * Read by the handler when message 35 arrives, so a later bulkInsert replaces the callback
     * that an earlier pending save reports to.
     */
    private SEIMSdk.SEIMOperationCallback saveDiscussionMembersCallback;
	/** 提交数据库使用的handler */
    private Handler discussionMembersManagerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case 34:
                if (queryDiscussionMembersByRoomIdCallback != null) {
                    queryDiscussionMembersByRoomIdCallback.response(34,msg.obj);
				}
                break;
            case 35:
                if (saveDiscussionMembersCallback != null) {
                    saveDiscussionMembersCallback.response(35,msg.obj);
                }
                break;
			}
		};
	};

    private SEIMDiscussionMembersManager(SEIMService seIMService) {

        this.seIMService = seIMService;
        mContentResolver = seIMService.getContentResolver();
    }

	public static SEIMDiscussionMembersManager getInstance(SEIMService service) {
		if (imDiscussionMembersManager == null) {
			imDiscussionMembersManager = new SEIMDiscussionMembersManager(service);
        }
		return imDiscussionMembersManager;
	}

	public static synchronized void release() {
		imDiscussionMembersManager = null;
	}

    /**
     * Reads the room's rows on a new thread, then delivers the list, possibly empty, to callBack
     * with code 34.
     */
    public void queryDiscussionMembersByRoomId(final String roomId,final SEIMSdk.SEIMOperationCallback callBack) {
        queryDiscussionMembersByRoomIdCallback = callBack;
        Thread queryDiscussionMembersThread = new Thread(new Runnable() {
			@Override
			public void run() {
                final List<SEIMDiscussionMemberInfo> memberInfos = queryDiscussionMembersByRoomId(roomId);
                // Cached vCard data overrides values only in the returned objects; nothing is
                // written back to the table.
                for (SEIMDiscussionMemberInfo member : memberInfos) {
                    if (VCardMemoryCache.getInstance().containsKey(member.userJid)) {
                        SEIMVCard vCard = VCardMemoryCache.getInstance().get(member.userJid);
                        // The avatar is copied even when the vCard's is empty, replacing the
                        // stored one.
                        member.userAvatarUrl = vCard.avatarUrl;
                        // Name priority is nickname, then first name; an empty nickname with a
                        // non-empty first name yields the first name, and with both empty the
                        // stored userName stays.
                        if (!TextUtils.isEmpty(vCard.nickName)) {
                            member.userName = vCard.nickName;
                            continue;
                        }
                        if (!TextUtils.isEmpty(vCard.firstName)) {
                            member.userName = vCard.firstName;
                        }
                    }
                }
                // Posting a Runnable calls the callBack argument directly on the Handler's thread,
                // not through the stored callback field.
                discussionMembersManagerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.response(34, memberInfos);
                        }
                    }
                });
			}
		});
        queryDiscussionMembersThread.start();
	}

    /**
     * Compares encrypted room and user values against the stored ciphertext; returns true only
     * when at least one row was removed.
     */
    public boolean deleteDiscussionMember(String roomId,String userJid) {
        String selection     = "owner='"+ loginUserName()+"' AND roomId='"+encry(roomId)+"' AND userJid='"+encry(userJid)+"'";
        String[] selectionArgs = null;
        int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI,selection, selectionArgs);
        return result > 0;
    }

    /**
     * Deletes all of the current user's rows for the room; returns false when there were none.
     */
    public boolean clearDiscussionMembers(String roomId) {
        String selection     = "owner='"+ loginUserName()+"' AND roomId='"+encry(roomId)+"'";
        String[] selectionArgs = null;
        int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI,selection, selectionArgs);
        return result > 0;
    }

    /**
     * Selects the user's rows for the room and parses them; a null or empty cursor gives an empty
     * list.
     */
    private List<SEIMDiscussionMemberInfo> queryDiscussionMembersByRoomId(String roomId) {
        String selection="owner = '"+ loginUserName()+"'"+" AND roomId = '"+encry(roomId)+"' ";
        String[] selectionArgs = null;
        Cursor cursor= mContentResolver.query(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, null, selection, selectionArgs, null);
        List<SEIMDiscussionMemberInfo> memberInfos = parseCursor(cursor);
        return memberInfos;
    }

    /**
     * A null or empty list starts no thread and never calls back, but it still replaces
     * saveDiscussionMembersCallback.
     */
    public synchronized void bulkInsert(final List<SEIMDiscussionMemberInfo> memberInfos,final SEIMSdk.SEIMOperationCallback callBack) {
        saveDiscussionMembersCallback = callBack;
        if (memberInfos!=null && memberInfos.size()>0) {
            Thread bulkInsertThread = new Thread(new Runnable() {
                @Override
                public void run () {
                    Message msg = discussionMembersManagerHandler.obtainMessage();
                    msg.what = 35;
                    try {
                        int result = doBulkInsert (memberInfos) ;
                        // A count of 0 counts as failure: only the first member's room is cleared,
                        // then the insert is tried once more.
                        if (result == 0) {
                            Log4j.debug ("~~~~~~~ bulkInsert fail ") ;
                            clearDiscussionMembers (memberInfos.get (0).roomId) ; //出现错误时，将此聊天室的数据全部删除
                            result = doBulkInsert(memberInfos);
                        }
                        // The message carries the Integer count from the last attempt, or -1 when
                        // an exception was thrown.
                        msg.obj = result ;
                        Log4j.debug ("~~~~~~~ "+result+" members was Inserted ");
                    }catch (Exception e) {
                        Log4j.printStackTrace(e);
                        Log4j.debug ("~~~~~~~ discussionMembersInfo bulkInsert error.info="+e.getLocalizedMessage()) ;
                        msg.obj = -1 ;
                    }
                    discussionMembersManagerHandler.sendMessage(msg) ;
                }
            });
            bulkInsertThread.start();
        }
    }

    /**
     * Builds one ContentValues per member, with every field encrypted and owner set to the
     * encrypted login name, then inserts them all in one bulkInsert and returns the provider's
     * count.
     */
    private int doBulkInsert (List<SEIMDiscussionMemberInfo> memberInfos) {
        ContentValues[] values = new ContentValues[memberInfos.size()];
        Log4j.debug ("~~~~~~~ bulkInsert has "+memberInfos.size()+" number member well be insert");
        for (int i = 0; i < values.length ; i++) {
            SEIMDiscussionMemberInfo memberInfo = memberInfos.get(i);
            ContentValues cvs = new ContentValues();
            cvs.put("roomId",AESUtil.encryptPassword(memberInfo.roomId));
            cvs.put("owner",loginUserName());
            cvs.put("userJid",AESUtil.encryptPassword(memberInfo.userJid));
            cvs.put("userName",AESUtil.encryptPassword(memberInfo.userName));
            cvs.put("userAvatarUrl",AESUtil.encryptPassword(memberInfo.userAvatarUrl));
            cvs.put("affiliation",AESUtil.encryptPassword(memberInfo.affiliation));
            values[i] = cvs;
        }
        int result = mContentResolver.bulkInsert(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, values);
        return result ;
    }

    /**
     * Decrypts each column of every row into a member object and copies rowid only when it is
     * non-null; closes the cursor afterwards.
     */
    public static List<SEIMDiscussionMemberInfo> parseCursor(Cursor cursor) {
        List<SEIMDiscussionMemberInfo> infos = new ArrayList<SEIMDiscussionMemberInfo>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SEIMDiscussionMemberInfo info = new SEIMDiscussionMemberInfo();
                if (!cursor.isNull(cursor.getColumnIndex("rowid"))) {
                    info.id = cursor.getString(cursor.getColumnIndex("rowid"));
                }
                info.roomId = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("roomId")));
                info.owner = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("owner")));
                info.userJid = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("userJid")));
                info.userName = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("userName")));
                info.userAvatarUrl = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("userAvatarUrl")));
                info.affiliation = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("affiliation")));
                infos.add(info);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return infos;
    }

    /**
     * loginUserName（当前登录用户）
     */
    private String loginUserName() {
        // Encrypts the SDK's login name property the same way owner is written, so selections
        // match stored rows.
        String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
        return AESUtil.encryptPassword(loginUserName);
    }

    private String encry(String roomId) {
        return AESUtil.encryptPassword(roomId);
    }

	@Override
	protected void finalize() throws Throwable {
		Log4j.debug("--- " + SEIMDiscussionMembersManager.class.getSimpleName() + " has been collected by GC");
		super.finalize();
	}

}
