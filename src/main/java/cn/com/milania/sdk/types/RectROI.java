package cn.com.milania.sdk.types;

/**
 * A rectangle the camera measures on every frame, corners in FPA columns and rows.
 */
public class RectROI {
    public int x0;
    public int y0;
    public int x1;
    public int y1;
}
