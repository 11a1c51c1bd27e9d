package com.obbetia.connect.devicestub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE health device (blood-pressure monitor, thermometer, pulse oximeter,
 * scale) on the other side of Robolectric's Bluetooth shadows: it advertises its name, address and
 * 16-bit service UUIDs to the phone's running scans, accepts the app's GATT connection, offers its
 * services and characteristics (each with a client configuration descriptor) and sends the
 * notification bytes it is given, as the device would for a reading.
 */
public class GattDevice {

    /** The Bluetooth base UUID for a 16-bit assigned number. */
    public static UUID uuid16(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private static final UUID CLIENT_CONFIG = uuid16(0x2902);

    private final String name;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, Reaction> reactions = new HashMap<>();
    private final Map<UUID, List<byte[]>> writes = new HashMap<>();
    private BluetoothGatt gatt;
    private long writeDelay;
    private boolean listed;

    /** What the device does when the app writes to one of its characteristics. */
    public interface Reaction {
        void onWrite(GattDevice device, byte[] written);
    }

    /** A device called {@code name} at {@code address}, not yet bonded with the phone. */
    public GattDevice(String name, String address) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Offers a service with the given characteristics (notify, indicate, read and write). */
    public GattDevice service(int service, int... characteristics) {
        BluetoothGattService gattService = new BluetoothGattService(uuid16(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid16(c),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE
                            | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(characteristic);
        }
        services.add(gattService);
        return this;
    }

    /** Offers a service with a vendor's 128-bit UUID and its characteristics (notify, indicate, read and write). */
    public GattDevice service(UUID service, UUID... characteristics) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(characteristic);
        }
        services.add(gattService);
        return this;
    }

    /** The value the app gets when it reads {@code characteristic}. */
    public GattDevice value(UUID characteristic, byte[] value) {
        for (BluetoothGattService s : services) {
            if (s.getCharacteristic(characteristic) != null) {
                s.getCharacteristic(characteristic).setValue(value);
            }
        }
        return this;
    }

    /** Lets the device answer each write of the app to a characteristic with a 128-bit UUID. */
    public GattDevice onWrite(UUID characteristic, Reaction reaction) {
        reactions.put(characteristic, reaction);
        return this;
    }

    /**
     * Confirms each write of the app {@code millis} after it, as a radio link does, and only then
     * lets the device react to it (without this, the confirmation comes within the app's write call).
     */
    public GattDevice confirmWritesAfter(long millis) {
        writeDelay = millis;
        return this;
    }

    /** While the link is up, the phone lists the device among its connected GATT devices (BluetoothManager). */
    public GattDevice listedWhileConnected() {
        listed = true;
        return this;
    }

    /** Sends {@code value} as a notification on a characteristic with a 128-bit UUID. */
    public void send(UUID characteristic, byte[] value) {
        for (BluetoothGattService s : gatt.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(characteristic);
            if (c != null) {
                c.setValue(value);
                callback().onCharacteristicChanged(gatt, c);
                return;
            }
        }
        throw new IllegalStateException("no characteristic " + characteristic + " discovered on " + name);
    }

    /** Lets the device answer each write of the app to {@code characteristic}, a moment after it. */
    public GattDevice onWrite(int characteristic, Reaction reaction) {
        reactions.put(uuid16(characteristic), reaction);
        return this;
    }

    /** Answers each descriptor write a moment after the app's call returns, as over the air. */
    public GattDevice descriptorRepliesLater() {
        descriptorRepliesLater = true;
        return this;
    }

    private boolean descriptorRepliesLater;

    /** Marks the device as bonded with the phone (it was paired at the system level). */
    public GattDevice bonded() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return this;
    }

    /** The phone's pairing request fails at the device (the passkey is refused): the bond goes back to none. */
    public void refusePasskey() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
    }

    /** The phone's pairing request succeeds at the device (the passkey is accepted): the bond is made. */
    public void acceptPasskey() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
    }

    /** Every value the app has written to {@code characteristic}, oldest first. */
    public List<byte[]> writes(int characteristic) {
        return writes.computeIfAbsent(uuid16(characteristic), k -> new ArrayList<>());
    }

    /** Sends one advertisement to every scan the app has running. */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisementBytes()), -60, System.nanoTime());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** True from the app's connection until the device ends the link or the app disconnects or closes it. */
    public boolean isConnected() {
        return gatt != null && !((ShadowBluetoothGatt) org.robolectric.shadow.api.Shadow.extract(gatt)).isClosed();
    }

    /** Sends {@code value} on a characteristic, as a notification or indication. */
    public void send(int characteristic, byte[] value) {
        BluetoothGattCharacteristic c = find(characteristic);
        c.setValue(value);
        callback().onCharacteristicChanged(gatt, c);
    }

    /** The device ends the connection (as after a transfer), if the link is still up. */
    public void disconnect() {
        BluetoothGatt connection = gatt;
        if (connection != null) {
            linkDown();
            ((ShadowBluetoothGatt) org.robolectric.shadow.api.Shadow.extract(connection)).getGattCallback()
                    .onConnectionStateChange(connection, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void linkDown() {
        gatt = null;
        shadowOf(device).setConnected(false);
        if (listed) {
            org.robolectric.shadows.ShadowBluetoothManager.reset();
        }
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = org.robolectric.shadow.api.Shadow.extract(connection);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        shadowOf(device).setConnected(true);
        if (listed) {
            shadowOf((android.bluetooth.BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.BLUETOOTH_SERVICE))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        }
        // The link comes up a moment after the request, on the phone's main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (gatt == connection) {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /** The radio link: hands every event on to the app's callback and lets the device see the app's writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private boolean down;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                app.onConnectionStateChange(g, status, newState);
            } else if (!down) {
                // A link goes down once; when the app disconnects it, the app hears of it a moment later.
                down = true;
                if (gatt == g) {
                    linkDown();
                    new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, status, newState));
                } else {
                    app.onConnectionStateChange(g, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (descriptorRepliesLater) {
                new Handler(Looper.getMainLooper()).post(() -> app.onDescriptorWrite(g, d, status));
            } else {
                app.onDescriptorWrite(g, d, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getValue() != null) {
                writes.computeIfAbsent(c.getUuid(), k -> new ArrayList<>()).add(c.getValue().clone());
            }
            if (writeDelay > 0) {
                byte[] sent = c.getValue().clone();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Reaction reaction = reactions.get(c.getUuid());
                    if (gatt == g) {
                        app.onCharacteristicWrite(g, c, status);
                    }
                    if (gatt == g && reaction != null) {
                        reaction.onWrite(GattDevice.this, sent);
                    }
                }, writeDelay);
                return;
            }
            app.onCharacteristicWrite(g, c, status);
            Reaction reaction = reactions.get(c.getUuid());
            if (reaction != null) {
                byte[] written = c.getValue().clone();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (gatt == g) {
                        reaction.onWrite(GattDevice.this, written);
                    }
                });
            }
        }
    }

    private BluetoothGattCallback callback() {
        return ((ShadowBluetoothGatt) org.robolectric.shadow.api.Shadow.extract(gatt)).getGattCallback();
    }

    private BluetoothGattCharacteristic find(int characteristic) {
        for (BluetoothGattService s : gatt.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid16(characteristic));
            if (c != null) {
                return c;
            }
        }
        throw new IllegalStateException("no characteristic " + Integer.toHexString(characteristic) + " discovered on " + name);
    }

    /** Flags, complete 16-bit service list and complete local name, as a device advertises them. */
    private byte[] advertisementBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        List<BluetoothGattService> sig = new ArrayList<>();
        for (BluetoothGattService s : services) {
            if (s.getUuid().getLeastSignificantBits() == uuid16(0).getLeastSignificantBits()) {
                sig.add(s);
            }
        }
        if (!sig.isEmpty()) {
            out.write(1 + 2 * sig.size());
            out.write(0x03);
            for (BluetoothGattService s : sig) {
                int shortUuid = (int) (s.getUuid().getMostSignificantBits() >>> 32) & 0xFFFF;
                out.write(shortUuid & 0xFF);
                out.write(shortUuid >> 8);
            }
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(1 + nameBytes.length);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }
}
