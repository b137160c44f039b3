package cn.com.milania.sdk.types;

/**
 * What getCameraInfo reports about the linked camera.
 */
public class CameraInfo {
    public String cameraName;
    public String cameraType;
    public int serialNumber;
    public int fpaWidth;
    public int fpaHeight;
    public int version;
}
