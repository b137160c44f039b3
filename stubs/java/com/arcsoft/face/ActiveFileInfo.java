/*
 * Stand-in for the activation record of the outside ArcSoft face SDK (com.arcsoft.face). Its
 * licence server always refuses, so no activation exists and the record stays empty.
 */
package com.arcsoft.face;

public class ActiveFileInfo {
    private String activeKey;
    private String endTime;

    public String getActiveKey() {
        return activeKey;
    }

    public String getEndTime() {
        return endTime;
    }
}
