package cn.com.milania.sdk.types;

/**
 * One detected object: its id and its rectangle in pixels.
 */
public class SingleObjectInfo {
    public int id;
    public int left;
    public int top;
    public int right;
    public int bottom;

    public SingleObjectInfo(int id, int left, int top, int right, int bottom) {
        this.id = id;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
