/*
 * Region shapes, each paired with the integer stored in an ROI record; ROI's parser relies on
 * their declaration order.
 */
package cn.com.milania.thermoscope.types;

public enum RoiType {
    RoiNone         (-1),
    RoiPoint        (0),
    RoiLine         (1),
    RoiRect         (2),
    RoiCircle       (3),
    RoiEllipse      (4);

    private int value;
    private RoiType(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
}
