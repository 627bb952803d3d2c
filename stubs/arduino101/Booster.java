/*
 * Stand-in for the Arduino 101 solar signal booster, a Bluetooth LE device that is not here.
 * It runs on Robolectric's Bluetooth shadows, for the tests only: it advertises its address to
 * the app's scan, holds the booster's GATT table (service 19B10010-..., characteristics mode,
 * battery, solar and signal, one unsigned byte each), answers the app's reads with the bytes it
 * holds, keeps the bytes the app writes, and notifies the app of a new value once the app has
 * enabled notifications for it. It is not the booster's firmware.
 */
package arduino101;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class Booster {
    public static final String ADDRESS = "98:4F:EE:0F:9C:D9";
    /** Positions of the characteristics in the service, as the app addresses them. */
    public static final int MODE = 0, BATTERY = 1, SOLAR = 2, SIGNAL = 3;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString("19B10010-E8F2-537E-4F6C-D104768A1214"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final int[] held = new int[4];
    private final boolean[] notifying = new boolean[4];
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public Booster(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        for (int i = 1; i <= 4; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString("19B1000" + i + "-E8F2-537E-4F6C-D104768A1214"),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(new byte[1]); // the shadow answers reads only of a characteristic with a value
            service.addCharacteristic(c);
        }
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Reports this device to every scan the scanner is running. */
    public void advertise(BluetoothLeScanner scanner) {
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The app's connection to this device, or null before it connects. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    public int get(int characteristic) {
        return held[characteristic];
    }

    /** Sets a value as the booster's sensors do, and notifies the app if it asked for that. */
    public void set(int characteristic, int value) {
        held[characteristic] = value;
        if (notifying[characteristic]) {
            BluetoothGattCharacteristic c = service.getCharacteristics().get(characteristic);
            byte[] bytes = {(byte) value};
            c.setValue(bytes);
            app.onCharacteristicChanged(gatt, c, bytes);
        }
    }

    // connectGatt has not returned when this runs, so the connection is reported a moment later.
    private void accept(BluetoothGatt connection) {
        gatt = connection;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link());
        shadowOf(gatt).addDiscoverableService(service);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private int indexOf(BluetoothGattCharacteristic c) {
        return service.getCharacteristics().indexOf(c);
    }

    /** Stands between the GATT shadow and the app: does the device's part of each request. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying[indexOf(d.getCharacteristic())] =
                    Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] bytes = {(byte) held[indexOf(c)]};
            c.setValue(bytes); // as Android stores a read value in the characteristic
            app.onCharacteristicRead(g, c, bytes, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            held[indexOf(c)] = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
