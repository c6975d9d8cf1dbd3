/*
 * Holds the latest app release as the server reports it: the version code, a remark and the
 * download link. All three are strings and are stored exactly as received.
 */
package com.prisavel.app.car.entity;

import java.io.Serializable;

/**
 * Latest app version (appVersionBizAction.getLastVersion: CVersion, CRmk, CDownloadUrl).
 */
public class VersionInfo implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Text as sent. No comparison with AppInfoUtils.getAppVersionName is done here.
     */
    private String versionCode;

    private String versionDesc;

    private String downUrl;

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionDesc() {
        return versionDesc;
    }

    public void setVersionDesc(String versionDesc) {
        this.versionDesc = versionDesc;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }
}
