package cn.com.milania.sdk.types;

/**
 * A rectangle that findDetectTarget fills, in pixels of the image it was given.
 */
public class JRect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
