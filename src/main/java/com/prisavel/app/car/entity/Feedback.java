/*
 * Mutable holder for one reply: id, title, content, image reference, time and comment count. All
 * of them are strings, and none is parsed or checked.
 */
package com.prisavel.app.car.entity;

/**
 * A reply to the user's message (replyBizAction.getUserReplyList).
 */
public class Feedback {

    private String id;

    private String title;

    private String content;

    private String img;

    /**
     * The time is raw text, and no format is enforced here.
     */
    private String time;

    /**
     * The count is kept as a string, so it must be parsed before any arithmetic, and it is null
     * until set.
     */
    private String commentCCnt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCommentCCnt() {
        return commentCCnt;
    }

    public void setCommentCCnt(String commentCCnt) {
        this.commentCCnt = commentCCnt;
    }
}
