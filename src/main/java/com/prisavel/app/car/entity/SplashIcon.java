/*
 * Holds one splash picture as the server lists it, with its name, picture id and image URL. The id
 * and URL are the fields that can be read back.
 */
package com.prisavel.app.car.entity;

/**
 * Splash picture (pictureBizAction.getStartPicture: CCnm, CPictureId, CImgUrl).
 */
public class SplashIcon {

    private String name;

    private String pictureId;

    private String url;

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureId() {
        return pictureId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
