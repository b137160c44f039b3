/*
 * Stand-in for the face engine of the outside ArcSoft face SDK (com.arcsoft.face), which no
 * registry serves and which needs its maker's licence. Here the licence server always refuses:
 * activation fails, so the engine never gets activated, and init and detection report that.
 */
package com.arcsoft.face;

import android.content.Context;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.util.List;

public class FaceEngine {
    public static final int CP_PAF_BGR24 = 1;
    private static final int LICENCE_REFUSED = 100;
    private static final int NOT_ACTIVATED = 101;

    public static int activeOnline(Context context, String activeKey, String appId, String sdkKey) {
        // the licence server refuses every key
        return LICENCE_REFUSED;
    }

    public static int getActiveFileInfo(Context context, ActiveFileInfo activeFileInfo) {
        // no activation was ever stored, so activeFileInfo stays empty
        return NOT_ACTIVATED;
    }

    public int init(Context context, DetectMode detectMode, DetectFaceOrientPriority orientPriority, int maxFaceNum, int combinedMask) {
        return NOT_ACTIVATED;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        // the engine was never initialised, so no faces are added
        return NOT_ACTIVATED;
    }

    public int unInit() {
        // nothing was initialised, so there is nothing to release
        return 0;
    }
}
