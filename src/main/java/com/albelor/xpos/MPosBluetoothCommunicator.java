/*
 * Keeps one RFCOMM link open and shares it across threads through the volatile socket field, while
 * the frame queue hands data from the reading thread to read(). connect() closes any earlier link,
 * clears the queue, then starts a new reader thread bound to the new socket. Errors in connect,
 * write and close are logged through DeviceLog and not thrown, so callers see a missing link only
 * through isConnected().
 */
package com.albelor.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The link to the reader over classic Bluetooth: an RFCOMM socket on the serial port profile. One thread reads the
 * socket for the whole connection and queues each frame (cut by the length in its header); read() takes the next
 * one. A frame that the link ends in the middle of is queued as it is, so the CRC check refuses it.
 */
class MPosBluetoothCommunicator extends MPosCommunicator {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * Read without locking by write(), isConnected() and close(); each copies it to a local, so a
     * concurrent close() cannot null it between the check and the use.
     */
    private volatile BluetoothSocket socket;
    private String address = "";

    /** Blocks until a frame arrives; an interrupt gives an empty frame. */
    @Override
    public byte[] read() {
        try {
            return frames.take();
        } catch (InterruptedException e) {
            return new byte[0];
        }
    }

    @Override
    public void write(byte[] packet) {
        BluetoothSocket link = socket;
        if (link == null) {
            DeviceLog.error("MPos write: not connected");
            return;
        }
        try {
            OutputStream out = link.getOutputStream();
            out.write(packet);
            out.flush();
            DeviceLog.debug("[WRITE:" + ByteUtil2.toHexString(packet) + "]");
        } catch (IOException e) {
            DeviceLog.error("MPos write: " + e);
        }
    }

    @Override
    public boolean isConnected() {
        BluetoothSocket link = socket;
        return link != null && link.isConnected();
    }

    @Override
    protected String getDeviceAddress() {
        return address;
    }

    @Override
    protected boolean isReady() {
        return isConnected();
    }

    /** An empty address reconnects to the last one. */
    @Override
    protected void connect(String address) {
        if (!address.isEmpty()) {
            this.address = address;
        }
        close();
        try {
            // A missing adapter or an invalid address raises a RuntimeException, which the outer
            // catch logs.
            BluetoothAdapter adapter = getContext() != null
                    ? getContext().getSystemService(BluetoothManager.class).getAdapter()
                    : BluetoothAdapter.getDefaultAdapter();
            BluetoothSocket link = adapter.getRemoteDevice(this.address).createRfcommSocketToServiceRecord(SERIAL_PORT);
            try {
                link.connect();
            } catch (IOException e) {
                // A failed connect closes the half-open socket before rethrowing, so socket stays
                // null and isConnected() stays false.
                try {
                    link.close();
                } catch (IOException closeError) {
                    DeviceLog.debug("MPos close: " + closeError);
                }
                throw e;
            }
            // Clearing before the reader starts drops frames left from an earlier link without
            // losing any from this one.
            frames.clear();
            socket = link;
            Thread reader = new Thread(() -> readFrames(link), "MPos-Bluetooth-read");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | RuntimeException e) {
            DeviceLog.error("MPos connect " + this.address + ": " + e);
        }
    }

    @Override
    public void close() {
        BluetoothSocket link = socket;
        // Nulling the field first makes isConnected() false at once and a repeated close() a
        // no-op; closing the socket makes the reader's blocked read fail, ending that thread.
        socket = null;
        if (link != null) {
            try {
                link.close();
            } catch (IOException e) {
                DeviceLog.debug("MPos close: " + e);
            }
        }
    }

    @Override
    protected void destroy() {
        close();
    }

    /** Drops the frames read but not yet taken. */
    void clearBuffer() {
        frames.clear();
    }

    private void readFrames(BluetoothSocket link) {
        try {
            InputStream in = link.getInputStream();
            while (true) {
                byte[] frame = new byte[ReceivedPacket.HEADER];
                int read = fill(in, frame, 0, ReceivedPacket.HEADER);
                if (read == ReceivedPacket.HEADER) {
                    // Bytes 6 and 7 hold the data length, low byte first, plus 2 for the CRC; for
                    // 0x05 0x00, rest is 7 and the frame grows to 15 bytes.
                    int rest = ((frame[6] & 0xFF) | (frame[7] & 0xFF) << 8) + 2;
                    frame = Arrays.copyOf(frame, ReceivedPacket.HEADER + rest);
                    read += fill(in, frame, ReceivedPacket.HEADER, rest);
                }
                // A short count means the stream ended: any partial bytes are queued and the
                // thread exits, so only a later connect() starts reading again.
                if (read < frame.length) {
                    if (read > 0) {
                        frames.offer(Arrays.copyOf(frame, read));
                    }
                    return;
                }
                frames.offer(frame);
            }
        } catch (IOException e) {
            DeviceLog.debug("MPos link closed: " + e);
        }
    }

    /**
     * Blocks until length bytes arrive or the stream ends; the count is below length only at end
     * of stream.
     */
    private static int fill(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, offset + read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return read;
    }
}
