/*
 * Robolectric tests of the MPOSService driver over a shadow Bluetooth socket. setUp points the
 * singleton at a recording listener, and await takes the recorded callbacks off in arrival order.
 * The first two tests play the reader by hand with readFrame and reply; the others let the
 * AlbeLorReader stub answer for a presented card.
 */
package com.albelor.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.albelor.AlbeLorReader;

@RunWith(RobolectricTestRunner.class)
public class MPOSServiceTest {
    /**
     * Shared by connect and by the tests that attach the stub reader, so both point at one device.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";

    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private MPOSService service;

    @Before
    public void setUp() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothDevice.reset(); // a fresh socket (wire) per test
        service = MPOSService.getInstance(MPOSService.CommunicationMode.BLUETOOTH);
        service.disconnectBT(); // the driver is a singleton: drop the last test's link
        // Each callback is queued as method name, first argument, second argument; missing
        // arguments are stored as null, and the proxy returns null from every method.
        service.initListener((MPOSService.MPOSServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MPOSService.MPOSServiceListener.class}, (proxy, method, args) -> {
                    events.add(new Object[]{method.getName(), args == null ? null : args[0], args == null || args.length < 2 ? null : args[1]});
                    return null;
                }));
    }

    @Test
    public void connectsAndExchangesFramesOverTheSocket() throws Exception {
        ShadowBluetoothSocket wire = connect();

        service.getMposInfo();
        byte[] command = readFrame(wire.getOutputStreamSink());
        assertEquals(0x02, command[0]);
        assertEquals("1150", ByteUtil2.toHexString(Arrays.copyOfRange(command, 2, 4)));
        assertTrue(new ReceivedPacket(command).isCrcValid());

        // The payload is three leading bytes, then two fields each behind a 03 count byte; the
        // fields come back as hardwareVersion and firmwareVersion, and the leading bytes are the
        // only input left for battery and charging.
        wire.getInputStreamFeeder().write(reply(command, ByteUtil2.hexToBytes("550100" + "03" + "485732" + "03" + "312E30")));
        Hashtable<?, ?> info = (Hashtable<?, ?>) await("onMposInfoResult")[1];
        assertEquals("485732", info.get("hardwareVersion"));
        assertEquals("312E30", info.get("firmwareVersion"));
        assertEquals("3835", info.get("batteryPercentage"));
        assertEquals("true", info.get("isCharging"));
    }

    @Test
    public void refusesBrokenAndShortPackets() throws Exception {
        ShadowBluetoothSocket wire = connect();
        OutputStream toPhone = wire.getInputStreamFeeder();

        service.getMposInfo();
        // With data 1, 2, 3 the payload sits at indices 8 to 10, so flipping bit 0 of index 9
        // changes the second data byte and the CRC no longer matches.
        byte[] broken = reply(readFrame(wire.getOutputStreamSink()), new byte[]{1, 2, 3});
        broken[9] ^= 0x01;
        toPhone.write(broken);
        assertEquals(MPOSService.Error.COMM_ERROR, await("onError")[1]);

        service.getMposInfo();
        // Draining the second command makes the short packet arrive after the command was sent.
        readFrame(wire.getOutputStreamSink());
        // Three bytes are fewer than the eight-byte header, and closing the feeder ends the stream
        // before more can come.
        toPhone.write(new byte[]{0x02, 0x00, 0x11});
        toPhone.close();
        assertEquals(MPOSService.Error.COMM_ERROR, await("onError")[1]);
    }

    @Test
    public void chipSaleWithAppChoiceAndReaderPinGoesOnlineAndIsApproved() throws Exception {
        AlbeLorReader reader = new AlbeLorReader("HW2", "1.0", 80, false);
        reader.attachTo(MAC);
        reader.present(new AlbeLorReader.Card(AlbeLorReader.Kind.CHIP, "4111111111111111", "DOE/JOHN", "2812", "201")
                .withPin("1234").withApps("A0000000031010", "VISA CREDIT", "A0000000032010", "VISA ELECTRON"));
        connect();
        // With amount 1050 the online TLV must carry 9F02 as 000000001050, left-padded to twelve
        // digits.
        service.setAmount("1050", "0", "978", MPOSService.TransactionType.GOODS);
        service.doPollCard(20);
        assertEquals(MPOSService.DoPollCardResult.ICC, await("onDoPollCardResult")[1]);
        assertTrue(service.isCardExist());

        service.doEmvApp(MPOSService.EmvOption.START);
        // Application names come as hex of their bytes; index 1 is the second application given to
        // withApps, which is why tag 4F below holds the second AID.
        assertEquals(ByteUtil2.toHexString("VISA ELECTRON".getBytes()), ((ArrayList<?>) await("onRequestSelectEmvApp")[1]).get(1));
        service.selectEmvApp(1);
        await("onRequestSetPin");
        String tlv = (String) await("onRequestOnlineProcess")[1];
        Hashtable<String, String> tags = ByteUtil2.parseTlv(tlv);
        assertEquals("A0000000032010", tags.get("4F"));
        assertEquals("000000001050", tags.get("9F02"));
        assertTrue(tags.containsKey("C7"));

        service.sendOnlineProcessResult("8A023030");
        assertEquals(MPOSService.TransactionResult.APPROVED, await("onRequestTransactionResult")[1]);
        // 9F2608 is tag 9F26 followed by a length of eight bytes.
        assertTrue(service.getICCTag(0, "9F26").get("tlvDataList").startsWith("9F2608"));
        assertTrue(!service.isCardExist());
    }

    @Test
    public void swipeIsReportedWithTheCardKeys() throws Exception {
        AlbeLorReader reader = new AlbeLorReader("HW2", "1.0", 80, false);
        reader.attachTo(MAC);
        reader.present(new AlbeLorReader.Card(AlbeLorReader.Kind.SWIPE, "5500000000000004", "ROE/JANE", "2711", "101"));
        connect();
        service.setCardTradeMode(MPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD);
        service.doPollCard(20);
        Object[] poll = await("onDoPollCardResult");
        assertEquals(MPOSService.DoPollCardResult.MCR, poll[1]);
        Hashtable<?, ?> card = (Hashtable<?, ?>) poll[2];
        // The masked PAN keeps the first six and last four digits of 5500000000000004 and replaces
        // the six between with X.
        assertEquals(ByteUtil2.toHexString("550000XXXXXX0004".getBytes()), card.get("maskedPan"));
        assertEquals(ByteUtil2.toHexString("2711".getBytes()), card.get("cardExpiryDate"));
        assertEquals(ByteUtil2.toHexString("101".getBytes()), card.get("serviceCode"));
        assertEquals(20, ((String) card.get("trackKsn")).length());
        assertTrue(!((String) card.get("track2")).isEmpty());
    }

    /**
     * The socket is created from the same remote device before the driver connects; the test then
     * treats its shadow as the driver's link, reading what the driver writes and feeding replies
     * in.
     */
    private ShadowBluetoothSocket connect() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        service.connectBluetoothDevice(false, 10, 1, MAC);
        await("onRequestMposConnected");
        return Shadow.extract(socket);
    }

    /**
     * Waits at most 20 seconds overall; every event with another name is dropped, so callbacks
     * must be awaited in the order they arrive, and a timeout ends in fail.
     */
    private Object[] await(String callback) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        for (Object[] event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (event[0].equals(callback)) {
                return event;
            }
        }
        fail("no " + callback);
        return null;
    }

    /**
     * Reads the 8-byte header, then the rest: bytes 6 and 7 give the data length low byte first,
     * and the frame is 10 bytes more, e.g. length 3 gives 13 bytes.
     */
    private static byte[] readFrame(InputStream in) throws Exception {
        byte[] header = new byte[8];
        // read may return fewer bytes than asked, so it loops until the header is full.
        for (int n = 0; n < 8; ) n += in.read(header, n, 8 - n);
        byte[] frame = Arrays.copyOf(header, 10 + ((header[6] & 0xFF) | (header[7] & 0xFF) << 8));
        for (int n = 8; n < frame.length; ) n += in.read(frame, n, frame.length - n);
        return frame;
    }

    /** A reply to the command: same sequence, instruction and sub-instruction, status and result 0. */
    private static byte[] reply(byte[] command, byte[] data) {
        byte[] frame = new byte[10 + data.length];
        System.arraycopy(command, 0, frame, 0, 4);
        frame[6] = (byte) data.length;
        frame[7] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 8, data.length);
        // The CRC starts at index 1, leaving out byte 0, with frame.length - 3 as second argument,
        // and is stored high byte first while the length went in low byte first.
        int crc = ApduCommand.crc16(frame, 1, frame.length - 3);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }
}
