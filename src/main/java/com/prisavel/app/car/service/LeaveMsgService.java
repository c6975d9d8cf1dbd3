/*
 * Contract for submitting a comment with contact and image fields, paging a user's replies by
 * index and size, and listing type options as value-text pairs.
 */
package com.prisavel.app.car.service;

import com.prisavel.app.car.entity.Feedback;
import com.prisavel.app.car.entity.ValueText;

import java.util.List;

public interface LeaveMsgService {

    void addComment(String owner, String inputEmail, String inputName,
                    String remark, String userEmail, String imgUrl, String inputPhone, String usercode);

    List<Feedback> getUserReply(Integer pageIndex, Integer pageSize, String userId);

    List<ValueText> getType();
}
