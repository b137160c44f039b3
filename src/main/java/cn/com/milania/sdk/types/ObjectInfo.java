/*
 * Holds the result of one detection: the image width and height, a count, and the array of objects
 * found. The count is set separately from the array, so the two can differ. clearSingleObjectInfo
 * empties only the array and leaves count as it was.
 */
package cn.com.milania.sdk.types;

/**
 * The objects found in one image of width by height pixels.
 */
public class ObjectInfo {
    private int width;
    private int height;
    private int count;
    /**
     * Starts as an empty array rather than null, and clearSingleObjectInfo puts it back to that
     * state.
     */
    private SingleObjectInfo[] objects = new SingleObjectInfo[0];

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setObjects(SingleObjectInfo[] objects) {
        this.objects = objects;
    }

    public void clearSingleObjectInfo() {
        objects = new SingleObjectInfo[0];
    }
}
