package com.w38s.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Finds paired printers and opens a serial-port (RFCOMM) connection to one of them. Results
 * arrive through the PrinterListener; onConnected and onConnectFailed come from a background
 * thread.
 */
public class BluetoothPrinter {

    /** The Serial Port Profile UUID that receipt printers listen on. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private volatile BluetoothAdapter adapter;
    private volatile PrinterListener listener;
    private volatile BluetoothSocket socket;

    public BluetoothPrinter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setListener(PrinterListener listener) {
        this.listener = listener;
    }

    /**
     * Reports whether Bluetooth can be used: not supported without an adapter, disabled when it
     * is off, else ready.
     */
    public void start() {
        if (listener == null) {
            return;
        }
        if (adapter == null) {
            listener.onBluetoothNotSupported();
        } else if (!adapter.isEnabled()) {
            listener.onBluetoothDisabled();
        } else {
            listener.onBluetoothReady(adapter);
        }
    }

    /** The paired devices, empty without an adapter. */
    public ArrayList<BluetoothDevice> getDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        Set<BluetoothDevice> bonded = adapter != null ? adapter.getBondedDevices() : null;
        if (bonded != null) {
            devices.addAll(bonded);
        }
        return devices;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Calls onConnecting at once, then opens the socket off the main thread, since connect()
     * blocks until the printer answers or the attempt times out.
     */
    public void connect(final BluetoothDevice device) {
        if (listener != null) {
            listener.onConnecting();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    socket = s;
                    PrinterListener l = listener;
                    if (l != null) {
                        l.onConnected(s);
                    }
                } catch (IOException e) {
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                    PrinterListener l = listener;
                    if (l != null) {
                        l.onConnectFailed(device, e);
                    }
                }
            }
        }).start();
    }

    /** Closes the open connection, if any. */
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /** Drops the listener and the adapter; the printer is not used again after this. */
    public void release() {
        listener = null;
        adapter = null;
    }

    public interface PrinterListener {
        void onConnectFailed(BluetoothDevice device, IOException e);

        void onBluetoothReady(BluetoothAdapter adapter);

        void onBluetoothDisabled();

        void onBluetoothNotSupported();

        void onConnecting();

        void onConnected(BluetoothSocket socket);
    }

    /**
     * ESC/POS command bytes understood by common thermal receipt printers.
     */
    public static class PrinterCommands {
        /** ESC @: initialise the printer, clearing alignment and styles. */
        public static final byte[] RESET = {0x1b, 0x40};
        /** ESC a 1 */
        public static final byte[] ALIGN_CENTER = {0x1b, 0x61, 0x01};
        /** ESC ! 1: the smaller font B. */
        public static final byte[] FONT_SMALL = {0x1b, 0x21, 0x01};
        /** ESC ! 0 and ESC E 0: font A, bold off. */
        public static final byte[] STYLE_OFF = {0x1b, 0x21, 0x00, 0x1b, 0x45, 0x00};
        /** ESC ! 0 */
        public static final byte[] TEXT_NORMAL = {0x1b, 0x21, 0x00};
        /** ESC E 1 */
        public static final byte[] BOLD = {0x1b, 0x45, 0x01};
        /** GS ! 0x11: double width and height. */
        public static final byte[] SIZE_LARGE = {0x1d, 0x21, 0x11};
        /** GS ! 0 */
        public static final byte[] SIZE_NORMAL = {0x1d, 0x21, 0x00};
    }
}
