/*
 * Stand-in for the BluetoothSPP library, which no registry serves: a small working replacement written
 * from MainActivity's calls alone. It connects out to a serial (SPP) device over Android's Bluetooth API,
 * reads it line by line and reports to the listeners on the main looper.
 */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BluetoothSPP {
    public interface OnDataReceivedListener { void onDataReceived(byte[] data, String message); }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);
        void onDeviceDisconnected();
        void onDeviceConnectionFailed();
    }

    public interface BluetoothStateListener { void onServiceStateChanged(int state); }

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int STATE_CONNECTING = 2;

    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnDataReceivedListener dataListener;
    private BluetoothConnectionListener connectionListener;
    private BluetoothStateListener stateListener;
    private BluetoothSocket socket;

    public BluetoothSPP(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Nothing to prepare or listen for: this replacement only connects out, to a non-Android device. */
    public void setupService() {
    }

    public void startService(boolean isAndroid) {
    }

    public void stopService() {
        disconnect();
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }

    public void enable() {
        adapter.enable();
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        stateListener = listener;
    }

    public void connect(String address) {
        main.post(() -> stateListener.onServiceStateChanged(STATE_CONNECTING));
        new Thread(() -> {
            BluetoothSocket s;
            String name;
            try {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                name = device.getName();
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
            } catch (IOException | RuntimeException e) {
                main.post(() -> connectionListener.onDeviceConnectionFailed());
                return;
            }
            synchronized (this) {
                socket = s;
            }
            main.post(() -> connectionListener.onDeviceConnected(name, address));
            read(s);
        }).start();
    }

    public void disconnect() {
        BluetoothSocket s;
        synchronized (this) {
            s = socket;
        }
        close(s);
    }

    /** Hands each line (ended by CR or LF) to the data listener until the socket ends or is closed. */
    private void read(BluetoothSocket s) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            InputStream in = s.getInputStream();
            for (int b = in.read(); b >= 0 && isCurrent(s); b = in.read()) {
                if (b != '\r' && b != '\n') {
                    line.write(b);
                } else if (line.size() > 0) {
                    byte[] data = line.toByteArray();
                    line.reset();
                    main.post(() -> {
                        if (isCurrent(s)) dataListener.onDataReceived(data, new String(data, StandardCharsets.UTF_8));
                    });
                }
            }
        } catch (IOException e) {
            // the connection is lost: reported below
        }
        close(s);
    }

    private synchronized boolean isCurrent(BluetoothSocket s) {
        return s != null && socket == s;
    }

    /** Closes s if it is the open connection and reports the disconnect once. */
    private void close(BluetoothSocket s) {
        synchronized (this) {
            if (!isCurrent(s)) return;
            socket = null;
        }
        try {
            s.close();
        } catch (IOException e) {
            // closed anyway
        }
        main.post(() -> connectionListener.onDeviceDisconnected());
    }
}
