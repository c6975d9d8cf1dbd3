/*
 * Declares the operations for chatting with service staff. They cover looking up a service's info,
 * uploading a file, and sending text, image, audio or other-file messages. They also cover
 * downloading message attachments and reading roster history, the latest messages, paged history
 * and common words. Only the two download methods take a callback, a DownloadListener; every other
 * method returns its data directly or returns void.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.download.DownloadListener;
import com.prisavel.app.car.entity.CommonWord;
import com.prisavel.app.car.entity.HistoryMessage;
import com.prisavel.app.car.entity.PagedResults;
import com.prisavel.app.car.entity.ServiceChatMessage;
import com.prisavel.app.car.entity.ServiceCrm;
import com.prisavel.app.car.entity.ServiceInfoCrm;

import java.util.List;

public interface ServiceChatAboutService {
    public ServiceInfoCrm getServiceInfo(String serviceId, String cityId);

    /**
     * Returns several strings at once as an array. The interface fixes neither its length nor the
     * meaning of each slot, so both must come from the implementation before indexing into it.
     */
    public String[] uploadFile(String path, String type);

    public void sendTextMessage(String fromId, String toId,
                                String fromServiceId,
                                String fromUserName, String fromRealName,
                                String message);

    public void sendImgMessage(String fromId, String toId,
                               String fromServiceId,
                               String fromUserName, String fromRealName,
                               String imgUrl, String widthAndHight,
                               String imgUrl2);

    public void sendAudioMessage(String fromId, String toId,
                                 String fromServiceId,
                                 String fromUserName, String fromRealName,
                                 String audioUrl, String widthAndHight,
                                 String time,
                                 String userType);

    public void sendOtherFileMessage(String fromId, String toId,
                                     String fromServiceId,
                                     String fromUserName, String fromRealName,
                                     String filename, String path,
                                     String type);

    /**
     * There are two overloads with the arguments in opposite order. This one takes the listener
     * first and the messages as varargs. The one below takes a List first and the listener last.
     */
    public void downMessageFile(DownloadListener listener,
                                ServiceChatMessage... messages);

    public List<HistoryMessage> getHistoryRosterAndMessage(String userName,
                                                           final String type);

    public List<ServiceChatMessage> getLatestMessage(String fromId,
                                                     String toId,
                                                     String remoteId,
                                                     boolean isSingle,
                                                     String session,
                                                     String type);

    public void downMessageFile(List<ServiceChatMessage> messages, DownloadListener listener);

    /**
     * Paging here is driven by a timestamp passed as a String plus pageSize, not by a page index.
     * By contrast, queryCommonWordForService takes an int index and an isRefresh flag and wraps
     * its page in PagedResults.
     */
    public List<ServiceChatMessage> queryHistoryMessageListByUserId(String earliestOnLoadTimeStamp, String userId, String serviceId,
                                                                     String groupId, int pageSize);

    public List<ServiceCrm> queryAllServiceInfoInGroup(int i);

    public void changeAudioMessageStatus(String fromId, String toId,
                                         String fromServiceId,
                                         boolean isSingle);

    public PagedResults<CommonWord> queryCommonWordForService(int i, int pageSize, boolean isRefresh);
}
