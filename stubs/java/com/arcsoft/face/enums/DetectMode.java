/*
 * Stand-in for the detection mode of the outside ArcSoft face SDK (com.arcsoft.face).
 */
package com.arcsoft.face.enums;

public enum DetectMode {
    ASF_DETECT_MODE_VIDEO
}
