package cn.com.milania.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * USB link to one camera through Android's UsbManager: finds the device, asks for permission,
 * opens it, and reports the permission answer and a detach through IUSBCallback.
 */
public class MagUsb {
    /**
     * Private to this app: the permission PendingIntent is addressed to the app's own package.
     */
    static final String ACTION_USB_PERMISSION = "cn.com.milania.sdk.USB_PERMISSION";

    private Context mContext;
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private IUSBCallback mCallback;
    private MagDevice.IUsbConnCallback mConnCallback;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the device this link asked for counts.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (!mDevice.equals(device)) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                mCallback.usbResult(context, -4, -1, mConnCallback);
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                int fd = open();
                mCallback.usbResult(context, fd == -2 ? -2 : -1, fd, mConnCallback);
            } else {
                mCallback.usbResult(context, -2, -1, mConnCallback);
            }
        }
    };

    public void init(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Android 14 wants the export flag on every runtime receiver; the flag exists from 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
    }

    /**
     * id is the UsbDevice's getDeviceId(). Returns the opened device's file descriptor when
     * permission is already held, -3 when permission has been asked (the answer reaches
     * callback.usbResult), -2 when there is no such device or it can't be opened.
     */
    public int requestPermission(Context context, int id, IUSBCallback callback, MagDevice.IUsbConnCallback connCallback) {
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getDeviceId() == id) {
                mDevice = device;
            }
        }
        if (mDevice == null) {
            return -2;
        }
        mCallback = callback;
        mConnCallback = connCallback;
        if (mUsbManager.hasPermission(mDevice)) {
            return open();
        }
        // Mutable, so UsbManager can add the device and the answer to the intent.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        mUsbManager.requestPermission(mDevice, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        return -3;
    }

    private int open() {
        mConnection = mUsbManager.openDevice(mDevice);
        return mConnection == null ? -2 : mConnection.getFileDescriptor();
    }

    public void exit(Context context) {
        // MagDevice may hand over null (faceExit clears its context) or another context (faceInit
        // replaces it), so the receiver is unregistered from the context init registered it on.
        mContext.unregisterReceiver(mReceiver);
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    public interface IUSBCallback {
        void usbResult(Context ctx, int status, int fd, MagDevice.IUsbConnCallback cb);
    }
}
