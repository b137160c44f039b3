package cn.com.milania.sdk.types;

/**
 * The camera's name and network address, as getRemoteInfo reads and setRemoteInfo writes them.
 */
public class RemoteInfo {
    public String name;
    public String ipAddr;
}
