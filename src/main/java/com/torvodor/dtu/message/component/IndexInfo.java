/*
 * Groups a long media id, three short codes and a PositionBasicInfo into one value object whose
 * getters and setters store and return values unchanged.
 */
package com.torvodor.dtu.message.component;

public class IndexInfo {
    private long mediaID;
    /**
     * mediaType, channelID and eventCode default to 0 when never set, which cannot be told apart
     * from an explicit 0.
     */
    private short mediaType;
    private short channelID;
    private short eventCode;
    /**
     * Stored by reference and null until set, so callers reading its fields must check for null
     * first.
     */
    private PositionBasicInfo basicInfo;

    public long getMediaID() {
        return mediaID;
    }

    public void setMediaID(long mediaID) {
        this.mediaID = mediaID;
    }

    public short getMediaType() {
        return mediaType;
    }

    public void setMediaType(short mediaType) {
        this.mediaType = mediaType;
    }

    public short getChannelID() {
        return channelID;
    }

    public void setChannelID(short channelID) {
        this.channelID = channelID;
    }

    public short getEventCode() {
        return eventCode;
    }

    public void setEventCode(short eventCode) {
        this.eventCode = eventCode;
    }

    public PositionBasicInfo getBasicInfo() {
        return basicInfo;
    }

    public void setBasicInfo(PositionBasicInfo basicInfo) {
        this.basicInfo = basicInfo;
    }
}
