/*
 * Stand-in for one detected face of the outside ArcSoft face SDK (com.arcsoft.face). The
 * stand-in engine never detects (its licence is always refused), so none is ever filled.
 */
package com.arcsoft.face;

import android.graphics.Rect;

public class FaceInfo {
    private Rect rect;
    private int faceId;

    public Rect getRect() {
        return rect;
    }

    public int getFaceId() {
        return faceId;
    }
}
