// Stand-in for the Baidu location SDK's client options: coordinate type and scan interval are used.
package com.baidu.location;

public class LocationClientOption {
    String coorType = "gcj02";
    int scanSpan;

    /**
     * Ignored here, like the two flags below.
     */
    public void setOpenGps(boolean open) {
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedLocationDescribe(boolean need) {
    }

    public void setIsNeedAddress(boolean need) {
    }
}
