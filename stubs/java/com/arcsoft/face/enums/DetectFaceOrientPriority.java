/*
 * Stand-in for the face orientation priority of the outside ArcSoft face SDK (com.arcsoft.face).
 */
package com.arcsoft.face.enums;

public enum DetectFaceOrientPriority {
    ASF_OP_0_ONLY
}
