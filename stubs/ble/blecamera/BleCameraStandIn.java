// Stand-in for the camera's Bluetooth LE side, on Robolectric's Bluetooth shadows (see the class comment).
package blecamera;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the camera's Bluetooth LE side (the peripheral the app scans for and talks to over
 * GATT), on Robolectric's Bluetooth shadows. Nothing is canned; it answers from its own state:
 * <ul>
 *   <li>advertises the camera's service UUID with its name (a scan result for the phone's scanner);
 *   <li>accepts a GATT connection (connects a moment after connectGatt) and offers the service with
 *       its write characteristic and its notify characteristic (with the 0x2902 descriptor);
 *       it notifies only after the app has enabled notifications there;
 *   <li>open-Wi-Fi handshake: to 11 bytes starting with its own MAC it notifies those 11 bytes plus
 *       5 bytes of its own; when the app writes that reply back it notifies the reply without its
 *       first 6 bytes and turns its Wi-Fi on. With {@link #answerWrongly} the last answer is spoiled
 *       (and the Wi-Fi stays off);
 *   <li>rename: keeps the name of the last {@code 55 03 LL <name> AA} written.
 * </ul>
 * Use inside a Robolectric test: {@code new BleCameraStandIn("AA:BB:CC:DD:EE:01", "Sulong-01").start()}.
 */
public class BleCameraStandIn {
    public static final UUID SERVICE = UUID.fromString("f43ad98d-3c98-455a-99ab-6e6e958e3529");
    public static final UUID WRITE = UUID.fromString("f43ad982-3c98-455a-99ab-6e6e958e3529");
    public static final UUID NOTIFY = UUID.fromString("f43ad981-3c98-455a-99ab-6e6e958e3529");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final String advertisedName;
    private final byte[] mac;
    private final Random random = new Random();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean answerWrongly;
    private String name;
    private byte[] lastReply;
    private boolean wifiOn;
    private int connections;

    public BleCameraStandIn(String address, String advertisedName) {
        this.address = address;
        this.advertisedName = advertisedName;
        this.name = advertisedName;
        mac = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    /** Spoils the last answer of the open-Wi-Fi handshake. */
    public BleCameraStandIn answerWrongly(boolean wrong) {
        answerWrongly = wrong;
        return this;
    }

    /** Starts advertising: the phone's scanner finds it from now on. */
    public BleCameraStandIn start() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(advertisedName);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    public String address() {
        return address;
    }

    /** The name last written by a rename (the advertised name until then). */
    public String name() {
        return name;
    }

    public boolean isWifiOn() {
        return wifiOn;
    }

    public int connections() {
        return connections;
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        ByteBuffer uuid = ByteBuffer.allocate(16);
        uuid.putLong(SERVICE.getMostSignificantBits()).putLong(SERVICE.getLeastSignificantBits());
        byte[] be = uuid.array();
        out.write(17);
        out.write(0x07);
        for (int i = 15; i >= 0; i--) {
            out.write(be[i]);
        }
        byte[] nameBytes = advertisedName.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private void accept(BluetoothGatt gatt) {
        connections++;
        lastReply = null;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(
                new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback(), notify));
        main.post(() -> shadowGatt.notifyConnection(address));
    }

    private void received(BluetoothGatt gatt, BluetoothGattCharacteristic notify, byte[] data) {
        if (data.length >= 4 && data[0] == 0x55 && data[1] == 0x03) {
            int length = data[2] & 0xff;
            if (data.length == length + 4 && data[length + 3] == (byte) 0xAA) {
                name = new String(data, 3, length, StandardCharsets.UTF_8);
            }
        } else if (lastReply != null && Arrays.equals(data, lastReply)) {
            byte[] answer = Arrays.copyOfRange(lastReply, 6, lastReply.length);
            if (answerWrongly) {
                answer[answer.length - 1] ^= 0x5A;
            }
            wifiOn = !answerWrongly;
            lastReply = null;
            send(gatt, notify, answer);
        } else if (data.length == 11 && Arrays.equals(Arrays.copyOfRange(data, 0, 6), mac)) {
            byte[] own = new byte[5];
            random.nextBytes(own);
            lastReply = Arrays.copyOf(data, 16);
            System.arraycopy(own, 0, lastReply, 11, 5);
            send(gatt, notify, lastReply.clone());
        }
    }

    private void send(BluetoothGatt gatt, BluetoothGattCharacteristic notify, byte[] value) {
        byte[] cccd = notify.getDescriptor(CCCD).getValue();
        if (!Arrays.equals(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        BluetoothGattCallback app = ((Link) shadowOf(gatt).getGattCallback()).app;
        main.post(() -> {
            notify.setValue(value);
            app.onCharacteristicChanged(gatt, notify, value);
        });
    }

    /** Between the phone's GATT and the app's callback: sees what the app writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(gatt, c, status);
            if (WRITE.equals(c.getUuid())) {
                received(gatt, notify, c.getValue().clone());
            }
        }
    }
}
