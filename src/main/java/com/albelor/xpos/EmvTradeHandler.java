/*
 * Drives one EMV card transaction between the MPOSService host and the card reader, sending
 * command packets through an MPosCommunicator and turning reader replies into service callbacks.
 * doEmvTransaction is the main path: it starts the trade, loops through application selection,
 * card number and PIN requests, then hands the final block to handleOnlineResult. That method
 * either reports a result or enters processOnline, which waits for the host's online reply and
 * sends it back to the reader for a final outcome. Whenever the host must decide something, the
 * handler sets tradeState to WAITING, fires a callback and polls until setTradeState changes it.
 */
package com.albelor.xpos;

import java.util.ArrayList;
import java.util.Hashtable;

public class EmvTradeHandler {
	/**
	 * Delay in milliseconds between reads of tradeState in every host-wait loop. The field is
	 * static, so changing it affects every handler instance.
	 */
	protected static int pollInterval = 30;
	
	/**
	 * Host decision shared by the polling loops: WAITING means no answer yet, SET means the host
	 * supplied a value, and CANCEL means the host declined.
	 */
	protected enum TradeState { CANCEL, SET, WAITING };

	private static final String stepCode01 = "01";
	private static final String stepCode02 = "02";
	private static final String stepCode03 = "03";
	private static final String stepCode04 = "04";
	private static final String stepCode05 = "05";
	private static final String stepCode06 = "06";
	private static final String stepCode07 = "07";
	private static final String stepCode08 = "08";

	private static final String resultCode22 = "22000000";
	private static final String resultCode01 = "01000000";
	private static final String resultCode02 = "02000000";
	private static final String resultCode03 = "03000000";
	private static final byte opCode12 = 0x0C;
	private static final byte opCode13 = 0x0D;
	private static final String resultCode04 = "04000000";
	private static final String resultCode09 = "09000000";
	private static final String resultCode00 = "00000000";
	private static final String resultCode01Alt = "01000000";
	private static final String resultCode02Alt = "02000000";
	private static final String resultCode03Alt = "03000000";
	private static final String resultCode04Alt = "04000000";
	private static final String resultCode05 = "05000000";
	private static final String resultCode06Alt = "06000000";
	private static final String resultCode07 = "07000000";
	private static final String resultCode08 = "08000000";
	private static final String resultCode09Alt = "09000000";
	private static final String resultCode0A = "0A000000";
	private static final String resultCode0B = "0B000000";

	private static final byte opCode00 = 0x00;
	private static final byte opCode01 = 0x01;
	private static final byte opCode02 = 0x02;
	private static final byte opCode03 = 0x03;
	private static final byte opCode04 = 0x04;
	private static final byte opCode05 = 0x05;
	private static final byte opCode06 = 0x06;
	private static final byte opCode07 = 0x07;
	private static final byte opCode08 = 0x08;
	private static final byte opCode09 = 0x09;
	private static final byte opCode10 = 0x0A;
	private static final byte opCode11 = 0x0B;

	/**
	 * Volatile so that a change made through setTradeState outside the polling loop is seen by the
	 * loop's next read. Each loop resets it to WAITING after reading it, so a stale answer cannot
	 * carry into the next wait.
	 */
	private volatile TradeState tradeState;

	/**
	 * Hex string holding the host's online reply. It is stored by setOnlineData and framed and
	 * sent to the reader by processOnline.
	 */
	private String onlineData;
	/**
	 * Cleared at the start of each transaction and by handleOutcome. isIssScriptRes reports
	 * whether it is non-empty.
	 */
	private String issScriptData;
	
	private MPOSService service;
	private boolean enabled;
	/**
	 * Selects the layout parseTradeData expects. At its initial value 0, parseTradeData returns
	 * the input unparsed under the key "tlv".
	 */
	private int msgType = 0;
	/**
	 * Card-reader identifier taken from extra data by parseTradeData when asked, and cleared
	 * whenever processOnline starts.
	 */
	private String posId;

	protected EmvTradeHandler(MPOSService service) {
		final int i = 0x0D;
		final int j = 0;
		this.tradeState = TradeState.WAITING;
		this.onlineData = "";
		this.issScriptData = "";
		this.posId = "";
		this.service = service;
		// This evaluates 0 < 0x0D, so a new handler always starts with enabled set to true.
		this.enabled = j < i;
	}

	/**
	 * 错误消息处理
	 * @param error  错误状态
	 * @return 错误状态
	 */
	private int handleEmvError(int error) {
		// Maps reader error codes to callbacks. -4108 reports SELECT_APP_FAIL, -4105 reports
		// CARD_BLOCKED_OR_NO_EMV_APPS, -4002 and 40 show the terminated display and then report
		// TERMINATED or CANCEL, 49 reports a NOT_ICC poll result and 70 reports CAPK_FAIL. Any
		// other code makes no callback, and the code is always returned unchanged.
		MPOSService service = this.getService();
		int i4108 = -4108;
		int i4105 = -4105;
		int i4002 = -4002;
		int i40 = 40;
		int i49 = 49;
		int i70 = 70;
		if (error == i4108) {
			service.onRequestTransactionResult(MPOSService.TransactionResult.SELECT_APP_FAIL);
		} else if (error == i4105) {
			service.onRequestTransactionResult(MPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
		} else if (error == i4002) {
			service.onRequestDisplay(MPOSService.Display.TRANSACTION_TERMINATED);
			service.onRequestTransactionResult(MPOSService.TransactionResult.TERMINATED);
		} else if (error == i40) {
			service.onRequestDisplay(MPOSService.Display.TRANSACTION_TERMINATED);
			service.onRequestTransactionResult(MPOSService.TransactionResult.CANCEL);
		} else if (error == i49) {
			service.onDoPollCardResult(MPOSService.DoPollCardResult.NOT_ICC, null);
		} else if (error == i70) {
			service.onRequestTransactionResult(MPOSService.TransactionResult.CAPK_FAIL);
		}
		return error;
	}

	/**
	 * 长度回转处理
	 * @return i3
	 */
	private int echoLength(int i1, int i2, byte[] byteArray, int i3) {
		return i3;
	}

	/**
	 * ic卡异常处理<br>
	 * 对字节数组进行16进制转换
	 * @param byteArray 被转换的字节数组
	 * @param i2 copy长度
	 * @return copy长度
	 */
	private int handleIccException(int i1, byte[] byteArray, int i2) {
		// Shows the terminated display first, then passes the first i2 bytes as an
		// uppercase-or-lowercase hex string, per ByteUtil2, before reporting TERMINATED. i2 must
		// not exceed byteArray.length, or arraycopy throws.
		MPOSService service = this.getService();
		service.onRequestDisplay(MPOSService.Display.TRANSACTION_TERMINATED);
		byte[] copy = new byte[i2];
		System.arraycopy(byteArray, 0, copy, 0, i2);
		service.onEmvICCExceptionData(ByteUtil2.toHexString(copy));
		service.onRequestTransactionResult(MPOSService.TransactionResult.TERMINATED);
		return i2;
	}

	/**
	 * 获取银行卡信息并回调获取卡号
	 * @param byteArray 被转换的字节数组
	 * @param i copy长度
	 * @return 0
	 */
	private int handleCardNo(byte[] byteArray, int i) {
		// Decodes the first i bytes with the platform default charset and passes the text to the
		// card-number callback. It always returns 0.
		byte[] copy = new byte[i];
		System.arraycopy(byteArray, 0, copy, 0, i);
		String s = new String(copy);
		service.onGetCardNoResult(s);
		return 0;
	}

	private int handleUnused(byte[] data, int i, int j) {
		return 0;
	}

	/**
	 * The one-byte payload is 0x01 only for START_WITH_FORCE_ONLINE. For START, and for any other
	 * option, it keeps Java's default of 0x00.
	 */
	private ApduResponse buildStartTransaction(MPosCommunicator communicator) {
		byte[] arr = new byte[1];
		if (this.service.getEmvOption() == MPOSService.EmvOption.START) {
			arr[0] = opCode00;
		} else if (this.service.getEmvOption() == MPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
			arr[0] = opCode01;
		}
		int i1 = 0x16;
		int i2 = 0x3C;
		int i3 = 0x30;
		ApduCommand e = new ApduCommand(i1, i3, i2, arr);
		communicator.sendPacket(e);
		ApduResponse localApduResponse = communicator.receiveCommandResult(i2);
		return localApduResponse;
	}

	/**
	 * Builds a 7-byte payload by hex-decoding the first 14 characters of "010400" + hex(amount) +
	 * zero padding. If intToHex(1) gives "01", the string is "01040001000000", so the payload is
	 * 01 04 00 01 00 00 00. A hex form longer than 8 characters would lose its tail to the
	 * 14-character cut.
	 */
	private ApduResponse sendAmount(MPosCommunicator communicator, int amount) {
		String yuan = ByteUtil2.intToHex(amount);
		String localObfuscatableCode = "010400";
		String str2 = "00000000";
		String amt = (localObfuscatableCode + yuan + str2).substring(0, 14);
		byte[] data = ByteUtil2.hexToBytes(amt);
		ApduCommand command = new ApduCommand(0x74, 0x45, 0x3C, data);
		communicator.sendPacket(command);
		ApduResponse result = communicator.receiveCommandResult(60);
		return result;
	}

	/**
	 * After a 100 ms pause, sends the fixed payload 01 04 00 00 00 00 00 with the same header that
	 * sendAmount uses, waits up to 60 for the reply and returns it. Only tradeAmount is used here,
	 * and only for the log line.
	 */
	private ApduResponse startEmvTransaction(MPosCommunicator communicator, MPOSService.EmvOption option, String amtAuthorized, String amtOther, String tradeAmount, String terminalId, String transactionType) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        DeviceLog.info("EMVStart>> tradeAmount: " + tradeAmount);
        ApduCommand command = new ApduCommand(0x74, 0x45, 0x3C, ByteUtil2.hexToBytes("01040000000000"));
        communicator.sendPacket(command);
        ApduResponse result = communicator.receiveCommandResult(60);
        return result;
	}

	/**
	 * scriptResult must be an even-length hex string, because it is decoded byte by byte. The 100
	 * ms pause comes before the send.
	 */
	private ApduResponse sendScriptResult(MPosCommunicator communicator, String scriptResult) {
		DeviceLog.debug(scriptResult);
		try {
			Thread.sleep(100L);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}
		ApduCommand command = new ApduCommand(0x74, 0x48, 0x1E, ByteUtil2.hexToBytes(scriptResult));
		communicator.sendPacket(command);
		ApduResponse response = communicator.receiveCommandResult(30);
		return response;
	}

	/**
	 * Returns every byte of the response except the first, as hex. The response must hold at least
	 * one byte.
	 */
	private String extractPayload(ApduResponse response) {
		return ByteUtil2.toHexString(response.copyBytes(1, response.length() - 1));
	}

	/**
	 * Reads a block whose byte 7 gives the number of fields that follow. Each field has a two-byte
	 * length, and those two bytes are handed to bytesToInt second byte first. Field one is only
	 * logged. Field two holds the AID count. Field three holds the entries. Any length that
	 * overruns the array makes the method return an empty list instead of throwing.
	 */
	private ArrayList<String> parseAidList(byte[] data) {
		int len;
		byte[] bytes;
		int i2 = 7;
		int i3 = 1;
		int i4 = 2;
		String aidStr;

		if (!fits(data, 0, 8)) {
			return new ArrayList<String>();
		}
		// A negative count byte (0x80 to 0xFF) counts as zero fields, so the result is an empty
		// list.
		int aidSecondLength = data[7];
		bytes = new byte[] { 0 };
		if (aidSecondLength > 0) {
			if (!fits(data, 8, 2)) {
				return new ArrayList<String>();
			}
			// Example: data[8]=0x05 and data[9]=0x00 are passed as {0x00,0x05}. With field one
			// five bytes long, field two's length then starts at offset 15.
			len = ByteUtil2.bytesToInt(new byte[] { data[9], data[8] });
			if (!fits(data, 10, len)) {
				return new ArrayList<String>();
			}
			bytes = new byte[len];
			System.arraycopy(data, 10, bytes, 0, len);
			aidStr = ByteUtil2.toHexString(bytes);
			i2 = len + 10;
			DeviceLog.debug("Multiple AID Selection:" + aidStr + "\n");
		}
		int aidLength;
		int i3_ = 0;
		if (i3 < aidSecondLength) {
			if (!fits(data, i2, 2)) {
				return new ArrayList<String>();
			}
			len = ByteUtil2.bytesToInt(new byte[] { data[(i2 + 1)], data[i2] });
			i2 += i4;
			if (!fits(data, i2, len)) {
				return new ArrayList<String>();
			}
			bytes = new byte[len];
			System.arraycopy(data, i2, bytes, 0, len);
			// The count is read with ByteUtil2.readInt from the start of field two's bytes, and
			// the loop below runs that many times at most.
			aidLength = ByteUtil2.readInt(bytes, 0);
			i2 += len;
			DeviceLog.debug("aidCount:" + aidLength);
		} else {
			aidLength = 0;
		}
		if (i4 < aidSecondLength) {
			if (!fits(data, i2, 2)) {
				return new ArrayList<String>();
			}
			len = ByteUtil2.bytesToInt(new byte[] { data[(i2 + 1)], data[i2] });
			if (!fits(data, i2 + i4, len)) {
				return new ArrayList<String>();
			}
			bytes = new byte[len];
			System.arraycopy(data, (i2 + i4), bytes, 0, len);
			DeviceLog.debug("aidCount:" + aidLength);
		}
		ArrayList<String> localArrayList = new ArrayList<String>();
		for (int j = 0; j < aidLength; j++) {
			// each entry: one skipped length-prefixed field, then the length-prefixed AID
			if (!fits(bytes, i3_, 1)) {
				break;
			}
			int n = i3_ + 1 + bytes[i3_];
			if (!fits(bytes, n, 1)) {
				break;
			}
			int i4_ = n + 1;
			int n2 = bytes[n];
			if (!fits(bytes, i4_, n2)) {
				break;
			}
			byte[] tmpByte = new byte[n2];
			System.arraycopy(bytes, i4_, tmpByte, 0, n2);
			aidStr = ByteUtil2.toHexString(tmpByte);
			i3_ = i4_ + n2;
			localArrayList.add(j, aidStr);
			DeviceLog.debug(aidStr);
		}
		return localArrayList;
	}

	/**
	 * Parses a hex reader block into named values. When msgType is 0, 0x10, 0x26 or 0x30, the raw
	 * string is returned under "tlv". Types 0x20, 0x11 and 0x17 are handed to dedicated ByteUtil2
	 * parsers. Every other type is read as a sequence of length-prefixed fields, and a field that
	 * overruns the buffer stops parsing and returns whatever keys were stored so far.
	 */
	private Hashtable<String, String> parseTradeData(boolean storePosId,
			String data) {
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		DeviceLog.trace("Hashtable-anlysData:" + this.msgType);
		String str;
		String tempString1;
		if ((this.msgType != 0) && (this.msgType != 0x10)
				&& (this.msgType != 0x26) && (this.msgType != 0x30)) {
			if (this.msgType == 0x20) {
				return ByteUtil2.parseType32Data(data);
			}
			if (this.msgType == 0x11) {
				return ByteUtil2.parseType17Data(data);
			}
			if (this.msgType == 0x17) {
				return ByteUtil2.parseType23Data(data);
			}
			byte[] bytes = ByteUtil2.hexToBytes(data);
			int i3 = bytes.length;
			// The first two bytes give the length of the ICC data, in the order they appear. If
			// nothing follows that data, only "iccdata" is returned.
			if (!fits(bytes, 0, 2)) {
				return hashtable;
			}
			int shortLength = ByteUtil2.bytesToInt(new byte[] { bytes[0],
					bytes[1] });
			if (!fits(bytes, 2, shortLength)) {
				return hashtable;
			}
			byte[] tmpByte = new byte[shortLength];
			System.arraycopy(bytes, 2, tmpByte, 0, shortLength);
			String iccData = ByteUtil2.toHexString(tmpByte);
			int m = shortLength + 2;
			if (m >= i3) {
				hashtable.put("iccdata", iccData);
				return hashtable;
			}
			// Two bytes after the ICC data are skipped. The fields that follow each have a
			// one-byte length followed by that many bytes.
			m += 2;
			// bytes[m] is a signed byte, so a length of 0x80 or more is negative and fails fits,
			// which ends the parse.
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			int n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			String encTrack1 = ByteUtil2.toHexString(tmpByte);
			m += (1 + n);
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			String encTrack2 = ByteUtil2.toHexString(tmpByte);
			m += (1 + n);
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			String encTrack3 = ByteUtil2.toHexString(tmpByte);
			m += (1 + n);
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			String formatId = new String(tmpByte);
			m += (1 + n);
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			String maskedPan = new String(tmpByte);
			m += (1 + n);
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			// This field is decoded but not kept, so the cursor just moves past it.
			new String(tmpByte);
			m += (1 + n);
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			String serviceCode = new String(tmpByte);
			m += (1 + n);
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			String cardholderName = new String(tmpByte);
			m += (1 + n);
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			String pinBlock = ByteUtil2.toHexString(tmpByte);
			m += (1 + n);
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			String trackKsn = ByteUtil2.toHexString(tmpByte);
			m += (1 + n);
			if (!fits(bytes, m, 1) || !fits(bytes, m + 1, bytes[m])) {
				return hashtable;
			}
			n = bytes[m];
			tmpByte = new byte[n];
			System.arraycopy(bytes, m + 1, tmpByte, 0, n);
			String pinKsn = ByteUtil2.toHexString(tmpByte);
			m += (1 + n);
			String trackRandomNumber = "";
			// The remaining fields are optional. Each is read only while bytes remain, and a
			// missing field leaves its value as an empty string.
			if (m < i3) {
				if (!fits(bytes, m + 1, bytes[m])) {
					return hashtable;
				}
				n = bytes[m];
				tmpByte = new byte[n];
				System.arraycopy(bytes, m + 1, tmpByte, 0, n);
				trackRandomNumber = ByteUtil2.toHexString(tmpByte);
				m += (1 + n);
			}
			String pinRandomNumber = "";
			if (m < i3) {
				if (!fits(bytes, m + 1, bytes[m])) {
					return hashtable;
				}
				n = bytes[m];
				tmpByte = new byte[n];
				System.arraycopy(bytes, m + 1, tmpByte, 0, n);
				pinRandomNumber = ByteUtil2.toHexString(tmpByte);
				m += (1 + n);
			}
			String psamNo = "";
			if (m < i3) {
				if (!fits(bytes, m + 1, bytes[m])) {
					return hashtable;
				}
				n = bytes[m];
				tmpByte = new byte[n];
				System.arraycopy(bytes, m + 1, tmpByte, 0, n);
				psamNo = new String(tmpByte);
				m += (1 + n);
			}
			String track1Length = "";
			String track2Length = "";
			String track3Length = "";
			// The three track lengths are bare single bytes with no length prefix. They are stored
			// as signed decimal text, so 0x25 becomes "37".
			if (m < i3) {
				if (!fits(bytes, m, 3)) {
					return hashtable;
				}
				track1Length = "" + (int) bytes[m];
				track2Length = "" + (int) bytes[m + 1];
				track3Length = "" + (int) bytes[m + 2];
				m += 3;
			}
			String encPan = "";
			if (m < i3) {
				if (!fits(bytes, m + 1, bytes[m])) {
					return hashtable;
				}
				n = bytes[m];
				tmpByte = new byte[n];
				System.arraycopy(bytes, m + 1, tmpByte, 0, n);
				encPan = ByteUtil2.toHexString(tmpByte);
				m += (1 + n);
			}
			String cardSquNo = "";
			if (m < i3) {
				if (!fits(bytes, m + 1, bytes[m])) {
					return hashtable;
				}
				n = bytes[m];
				tmpByte = new byte[n];
				System.arraycopy(bytes, m + 1, tmpByte, 0, n);
				cardSquNo = ByteUtil2.toHexString(tmpByte);
				m += (1 + n);
			}
			String appExpiryDate = "";
			if (m < i3) {
				if (!fits(bytes, m + 1, bytes[m])) {
					return hashtable;
				}
				n = bytes[m];
				tmpByte = new byte[n];
				System.arraycopy(bytes, m + 1, tmpByte, 0, n);
				appExpiryDate = ByteUtil2.toHexString(tmpByte);
				m += (1 + n);
			}
			// When storePosId is true, all bytes left over are handed to parseExtraData, and posId
			// becomes its "posID" entry. If nothing is left over, posId becomes "". When
			// storePosId is false, the existing posId is reported unchanged.
			if (storePosId) {
				if (m < i3) {
					int restLength = i3 - m;
					tmpByte = new byte[restLength];
					System.arraycopy(bytes, m, tmpByte, 0, restLength);
					this.posId = (String) ByteUtil2.parseExtraData(this.msgType, tmpByte).get("posID");
				} else {
					this.posId = "";
				}
			}
			hashtable.put("posID", this.posId);
			String expiryDate = appExpiryDate;
			// This keeps hex characters 6 to 11 of the expiry field. For example, "5F2403251231"
			// yields "251231". Values shorter than 12 characters are kept whole.
			if ((appExpiryDate != null) && (!"".equals(appExpiryDate)) && (appExpiryDate.length() >= 12)) {
				expiryDate = appExpiryDate.substring(6, 12);
			}
			String s10 = encTrack2 + encTrack3;
			hashtable.put("formatID", formatId);
			hashtable.put("maskedPAN", maskedPan);
			hashtable.put("expiryDate", expiryDate);
			hashtable.put("cardholderName", cardholderName);
			hashtable.put("serviceCode", serviceCode);
			hashtable.put("track1Length", track1Length.trim());
			hashtable.put("track2Length", track2Length.trim());
			hashtable.put("track3Length", track3Length.trim());
			hashtable.put("encTracks", s10.trim());
			hashtable.put("encTrack1", encTrack1);
			hashtable.put("encTrack2", encTrack2);
			hashtable.put("encTrack3", encTrack3);
			hashtable.put("pinBlock", pinBlock);
			hashtable.put("trackRandomNumber", trackRandomNumber);
			hashtable.put("pinRandomNumber", pinRandomNumber);
			hashtable.put("psamNo", psamNo);
			hashtable.put("encPAN", encPan);
			hashtable.put("iccdata", iccData);
			hashtable.put("cardSquNo", cardSquNo);
			hashtable.put("iccCardAppexpiryDate", appExpiryDate);
			hashtable.put("trackksn", trackKsn);
			str = "pinKsn";
			tempString1 = pinKsn;
		} else {
			str = "tlv";
			tempString1 = data;
		}
		hashtable.put(str, tempString1);
		return hashtable;
	}

	/**
	 * 请求联机处理，并将联机返回数据发送给设备
	 * @return 总是 true
	 */
	private boolean processOnline(String tlv, MPosCommunicator communicator) {
		ApduResponse localApduResponse;
		String str;

		// The state is set to WAITING before the callback, so an answer that arrives during the
		// callback is not overwritten afterwards.
		setTradeState(EmvTradeHandler.TradeState.WAITING);
		this.posId = "";
		service.onRequestOnlineProcess(tlv);
		int j = 0;
		while (EmvTradeHandler.TradeState.WAITING == this.getTradeState()) {
			DeviceLog.trace("go_online getEmvTradeState() = " + this.getTradeState());
			try {
				int k = 100;
				Thread.sleep(k);
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
			// j counts 100 ms sleeps. With a 30-second online timeout the loop gives up after 300
			// polls, about 30 seconds, reports ICC_ONLINE_TIMEOUT and still returns true.
			if (j++ >= this.service.getOnlineTimeout() * 10) {
				this.service.onError(MPOSService.Error.ICC_ONLINE_TIMEOUT);
				return true;
			}
		}
		DeviceLog.trace("exit getEmvTradeState() = " + this.getTradeState());
		// The answer is captured before the state is reset to WAITING. A cancel, or a session that
		// is no longer active, ends the online step without sending anything to the reader.
		boolean cancelled = EmvTradeHandler.TradeState.CANCEL == this.getTradeState();
		this.setTradeState(EmvTradeHandler.TradeState.WAITING);
		if (cancelled || !this.service.isSessionActive()) {
			return true;
		}
		try {
			Thread.sleep(100L);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}
		String data = this.getOnlineData();
		// The host reply is framed as "01", then the length text from ByteUtil2.lengthHex, then
		// the data. It is uppercased before being hex-decoded and sent with sendScriptResult. The
		// reader's reply is then reported through handleOutcome.
		str = "01" + ByteUtil2.lengthHex(data) + data;
		if ((str != null) && (!"".equals(str))) {
			str = str.toUpperCase();
		}
		DeviceLog.trace("onlinedata: " + str);
		DeviceLog.trace("plen" + ByteUtil2.hexToBytes(str).length);
		localApduResponse = this.sendScriptResult(communicator, str);
		if (!this.service.checkResponse(localApduResponse)) {
			return true;
		}
		byte[] arrayOfByte = localApduResponse.copyBytes(0, localApduResponse.length());
		this.handleOutcome(arrayOfByte);
		return true;
	}

	/**
	 * Passes a copy of the first length bytes to handleOutcome, ignores the boolean result and
	 * always returns 0.
	 */
	private int handleResponseBytes(byte[] data, int length) {
		byte[] arrayOfByte = new byte[length];
		System.arraycopy(data, 0, arrayOfByte, 0, length);
		handleOutcome(arrayOfByte);
		return 0;
	}

	private ApduResponse sendInitSession(MPosCommunicator communicator, String terminalId, String code) {
		// Pads terminalId on the left with F characters to eight. For example, code "01" and
		// terminalId "1234" give "01FFFFFF1234". A terminalId longer than eight characters makes
		// substring throw.
		String initData = code + "FF"
				+ "FFFFFFFF".substring(0, 8 - terminalId.length()) + terminalId;
		DeviceLog.trace("EMVInitSession=================arg : " + initData);
		byte[] initDataByte = ByteUtil2.hexToBytes(initData);
		ApduCommand command = new ApduCommand(0x16, 0x0, 0xA, initDataByte);
		communicator.sendPacket(command);
		ApduResponse res = communicator.receiveCommandResult(10);
		return res;

	}

	/**
	 * Returns the whole reply as hex, or "" when checkResponse rejects it, so callers cannot tell
	 * an empty reply apart from a failed one.
	 */
	private String sendAndGetString(MPosCommunicator communicator, String arg) {
		byte[] arrayOfByte = ByteUtil2.hexToBytes(arg);
		ApduCommand command = new ApduCommand(0x16, 0x30, 0xA, arrayOfByte);
		communicator.sendPacket(command);
		ApduResponse res = communicator.receiveCommandResult(10);
		if (!this.service.checkResponse(res)) {
			return "";
		} else {
			byte[] data = res.copyBytes(0, res.length());
			String tempString = ByteUtil2.toHexString(data);
			return tempString;
		}
	}

	/**
	 * type must be a hex string. The reply is returned without any check, so the caller must run
	 * checkResponse on it.
	 */
	private ApduResponse sendTradeType(MPosCommunicator communicator, String type) {
		DeviceLog.trace("tradeType : " + type);
		byte[] arrayOfByte = ByteUtil2.hexToBytes(type);
		int i1 = 0x16;
		int i2 = 0x10;
		int i3 = 0xA;
		ApduCommand command = new ApduCommand(i1, i2, i3, arrayOfByte);
		communicator.sendPacket(command);
		ApduResponse res = communicator.receiveCommandResult(10);
		return res;
	}

	/**
	 * Runs the full online-result handling on a copy of the first length bytes. It then returns
	 * onlineData decoded from hex, which is whatever the host supplied during that handling, or
	 * the earlier value if no online step ran.
	 */
	private byte[] sendAndGetOnline(byte[] data, int length) {
		byte[] arrayOfByte = new byte[length];
		System.arraycopy(data, 0, arrayOfByte, 0, length);
		handleOnlineResult(arrayOfByte);
		return ByteUtil2.hexToBytes(this.getOnlineData());
	}

	private byte[] sendRaw(byte[] data, int length) {
		byte[] arrayOfByte = new byte[length];
		System.arraycopy(data, 0, arrayOfByte, 0, length);
		handleOutcome(arrayOfByte);
		return arrayOfByte;
	}

	private MPOSService getService() {
		return this.service;
	}

	/**
	 * The check is written as length <= src.length - offset rather than offset + length <=
	 * src.length, so large values cannot overflow. For example, with src.length 10, offset 8 and
	 * length 2 it returns true, and with offset 9 it returns false. A null array or a negative
	 * offset or length returns false.
	 */
	private static boolean fits(byte[] src, int offset, int length) {
		return src != null && offset >= 0 && length >= 0 && length <= src.length - offset;
	}

	private void noop() {
	}

	private void emptyStep() {
	}

	private void emptyHook() {
	}

	/**
	 * Sends the PIN result to the reader as a 7-byte payload whose fourth byte is 0x01 for pinType
	 * "00", 0x02 for an empty PIN and 0x00 otherwise. Only when pinType is not "00" is the
	 * encrypted PIN sent first, in its own packet.
	 */
	protected ApduResponse verifyPin(MPosCommunicator communicator, String pinType, String encryptedPin) {
		int j = 60;
		byte[] arrayOfByte = null;
		if (pinType.equals("00")) {
			arrayOfByte = new byte[] { 0x1, 0x4, 0x0, 0x1, 0x0, 0x0, 0x0 };
		}else{
			if (encryptedPin.length() == 0) {
				arrayOfByte = new byte[] { 0x1, 0x4, 0x0, 0x2, 0x0, 0x0, 0x0 };
			}else{
				arrayOfByte = new byte[] { 0x1, 0x4, 0x0, 0x0, 0x0, 0x0, 0x0 };
			}
			// The shared ApduCommand sequence is stepped back by one before the PIN packet is
			// built. This changes the sequence value that this packet, and the packets built after
			// it, receive.
			int tmp = ApduCommand.getSequence() - 1;
			ApduCommand.setSequence(tmp);
			ApduCommand pin = new ApduCommand(0xB4, 0x47, j, ByteUtil2.hexToBytes(encryptedPin));
			communicator.sendPacket(pin);
		}
		// Waits 500 ms between the optional PIN packet and the follow-up command. The method waits
		// up to 60 for the reply.
		int i1500 = 500;
		try {
			Thread.sleep(i1500);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}
		ApduCommand game = new ApduCommand(0x74, 0x45, j, arrayOfByte);
		communicator.sendPacket(game);
		ApduResponse response = communicator.receiveCommandResult(60);
		return response;
	}

	protected void setTradeState(TradeState tradeState) {
		this.tradeState = tradeState;
	}

	/**
	 * Asks the reader for card data and routes the reply by type. "01" gives a card-number string,
	 * "02" gives service code and track data, and any other value gives batch data as hex. Along
	 * the way it handles an empty first reply and any number of application-selection rounds.
	 * Every failed checkResponse, an instruction of 0x49, or a host cancel request returns without
	 * a callback.
	 */
	protected void readCardData(MPosCommunicator communicator, String type, String strTemp, String data) {
		this.service.onRequestWaitingUser();
		String hexLen = null;
		String field = strTemp + "FF";
		int waitingTime = 0x1E;
		String bankcard = "05";
		// The length is the character count of the hex field, not its byte count. For example,
		// strTemp "1234" gives field "1234FF", whose length is 6, encoded through intToBytes. data
		// is sent as the hex of its default-charset bytes.
		String process = bankcard + ByteUtil2.toHexString(ByteUtil2.intToBytes(field.length())) + field;
		byte[] arrayOfByte = ByteUtil2.hexToBytes(type + process + ByteUtil2.toHexString(data.getBytes()));
		ApduCommand command = new ApduCommand(0x16, 0xB0, 30, arrayOfByte);
		communicator.sendPacket(command);
		ApduResponse response = communicator.receiveCommandResult(30);
		if (!this.service.checkResponse(response)) {
			return;
		} else {
			if ((response.getInstruction() == 0x49) || (this.service.isCancelRequested())) {
				return;
			}
			int length = 0;
			// An empty first reply triggers the please-wait display and a second command, and the
			// reply to that command replaces the first one.
			if (response.length() == 0) {
				int i3 = 0x22;
				this.service.onRequestDisplay(MPOSService.Display.PLEASE_WAIT);
				command = new ApduCommand(i3, 0x0, 0x0, waitingTime);
				communicator.sendPacket(command);
				response = communicator.receiveCommandResult(waitingTime);
				if (!this.service.checkResponse(response)) {
					return;
				}
			}
			// Status 2 means the reader wants an application choice. The loop repeats while each
			// new reply after sendAmount still has that status.
			while (response.getStatus() == 2) {
				DeviceLog.trace("select emv app");
				ArrayList<String> aids = new ArrayList<String>();
				DeviceLog.trace("alllen = " + response.length());
				int k = 0;
				// Byte 0 is the application count. Each entry skips two bytes, then reads a length
				// byte and that many name bytes. For example, count 1 and length 3 read the name
				// from bytes 4 to 6. A length that overruns the reply stops the list early.
				int appCount = response.length() > 0 ? response.getByte(k) : 0;
				DeviceLog.trace("appCount = " + appCount);
				k = k + 1;
				for (int i1 = 0; i1 < appCount; i1++) {
					k += 1;
					k++;
					if (k >= response.length()) {
						break;
					}
					length = response.getByte(k);
					if (length < 0 || length > response.length() - (k + 1)) {
						break;
					}
					arrayOfByte = response.copyBytes(k + 1, length);
					String tempString = new String(arrayOfByte);
					k += 1 + length;
					aids.add(i1, tempString);
				}
				setTradeState(TradeState.WAITING);
				this.service.onRequestSelectEmvApp(aids);
				for (;;) {
					if (getTradeState() != TradeState.WAITING) {
						break;
					}
					try {
						Thread.sleep(pollInterval);
					} catch (InterruptedException localInterruptedException) {
						localInterruptedException.printStackTrace();
					}
				}
				DeviceLog.trace("select emv app getEmvTradeState()= "
						+ getTradeState());
				this.setTradeState(TradeState.WAITING);
				if (!this.service.isSessionActive()) {
					return;
				}
				// The host's chosen index is sent as the amount field, reusing sendAmount's
				// payload format.
				response = sendAmount(communicator, this.service.getSelectedAppIndex());
				if (!this.service.checkResponse(response)) {
					return;
				}
			}
			if (type.equals("01")) {
				arrayOfByte = response.copyBytes(0, response.length());
				hexLen = new String(arrayOfByte);
				DeviceLog.trace("cardNoStr length: " + hexLen.length());
				this.service.onGetCardNoResult(hexLen);
			} else if (type.equals("02")) {
				DeviceLog.trace("ss: " + ByteUtil2.toHexString(response.copyBytes(0, response.length())));
				if (response.length() == 0) {
					return;
				}
				// Layout: a length byte, then the service-code text, then a track length byte k1.
				// The track block copied out starts at that length byte and spans k1 + 1 bytes, so
				// the length byte is included in "trackblock".
				int serviceCode = response.getByte(0);
				if (serviceCode < 0 || 1 + serviceCode >= response.length()) {
					return;
				}
				arrayOfByte = response.copyBytes(0 + 1, serviceCode);
				String sss = new String(arrayOfByte);
				byte[] TrackLen = new byte[1];
				int l = 0 + 1 + serviceCode;
				TrackLen[0] = response.getByte(l);
				int k1 = ByteUtil2.bytesToInt(TrackLen);
				if (k1 < 0 || k1 + 1 > response.length() - l) {
					return;
				}
				arrayOfByte = response.copyBytes(l + 1 - 1, k1 + 1);
				hexLen = ByteUtil2.toHexString(arrayOfByte);
				Hashtable<String, String> h = new Hashtable<String, String>();
				h.put("serviceCode", sss);
				h.put("trackblock", hexLen);
				this.service.onReturniccCashBack(h);
			} else {
				arrayOfByte = response.copyBytes(0, response.length());
				hexLen = ByteUtil2.toHexString(arrayOfByte);
				this.service.onRequestBatchData(hexLen);
			}
			return;
		}
	}

	/**
	 * Runs one EMV trade from start to hand-off. The reader's answer codes are acted on in a fixed
	 * order: 0x3451 application selection, instruction 0x43 card number, 0x3447 PIN entry and 0x41
	 * keep reading. The last reply's data goes to handleOnlineResult. A failed checkResponse at
	 * any step returns without a result callback from this method.
	 */
	protected void doEmvTransaction(String amount, String amtAuthorized,String amtOther, String terminalId, MPosCommunicator communicator, String transactionType) {

		if (!this.service.isSessionActive()) {
			this.service.onError(MPOSService.Error.TIMEOUT);
			return;
		}

		// Cleared at the start so that a script flag from an earlier trade cannot leak into this
		// one.
		this.issScriptData = "";
		ApduResponse response = startEmvTransaction(communicator, this.service.getEmvOption(), amtAuthorized, amtOther, amount, terminalId, transactionType);

		if (!this.service.checkResponse(response)) {
			return;
		}

		ArrayList<String> aids = null;

		DeviceLog.trace("emv uc result==" + ByteUtil2.toHexString(response.getData()));
		DeviceLog.trace("uc.commandResult()" + response.getCommandResult());

		int PIN_OK = 0;

		while(true){	
			if(response.getCommandResult() != 0x3451){
				break;
			}
			
			DeviceLog.debug("select emv app");
            DeviceLog.debug("3451:"+ ByteUtil2.toHexString(response.copyBytes(0, response.length())));
			aids = new ArrayList<String>();
			aids = this.parseAidList(response.getData());
			// The state is set to WAITING before the callback. The inner loop then polls every
			// pollInterval ms until the host answers, with no timeout. Only isSessionActive
			// afterwards decides whether to continue.
			setTradeState(TradeState.WAITING);
			this.service.onRequestSelectEmvApp(aids);

			while(true){
				if(this.getTradeState() != TradeState.WAITING){
					break;
				}

				try {
					int i100 = pollInterval;
					Thread.sleep(i100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			DeviceLog.trace("select emv app getEmvTradeState()= " + this.getTradeState());
			this.setTradeState(TradeState.WAITING);
			if (this.service.isSessionActive()) {
				response = this.sendAmount(communicator, this.service.getSelectedAppIndex());
				if (!this.service.checkResponse(response)) {
					return;
				}
			} else {
				return;
			}
		}
		DeviceLog.trace("doemvapp: log");
		String card = null;

		// The card number arrives as text in its own reply. The next reply is read right away, so
		// the PIN and outcome checks below see that reply rather than the card number.
		if(0x43 ==response.getInstruction()){
			byte[] arrayOfByte = response.copyBytes(0, response.length());
			card = new String(arrayOfByte);
			this.service.onGetCardNoResult(card);
			
			response = this.service.readNextResponse(communicator);
			DeviceLog.info("====cardNo===="+  ByteUtil2.toHexString(response.copyBytes(0, response.length())));
			if(!this.service.checkResponse(response)){
				return;
			}
		}
		
		String pin = null;

		while(0x3447 ==response.getCommandResult()){
			DeviceLog.trace("set pin");
			this.setTradeState(TradeState.WAITING);
			this.service.onRequestSetPin();
			while(true){
				if(this.getTradeState() != TradeState.WAITING){
					break;
				}

				try {
					int i100 = pollInterval;
					Thread.sleep(i100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			DeviceLog.trace("set emv pin getEmvTradeState()= " + this.getTradeState());
			String resUC = "00";
			// "01" is sent only when the host answered SET. CANCEL, or any other state, sends
			// "00", which makes verifyPin skip the encrypted-PIN packet.
			if((this.getTradeState() != TradeState.CANCEL) && (this.getTradeState() == TradeState.SET)){
				resUC = "01";
			}else{
				resUC = "00";
			}
			this.setTradeState(TradeState.WAITING);

			if (!this.service.isSessionActive()) {
				return;
			}

			pin = this.service.getPin();

			// The PIN is cleared in the service right after it is read, and before it is sent.
			this.service.clearPin();
			response = verifyPin(communicator,resUC,pin);
			DeviceLog.trace(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
			if (this.service.checkResponse(response)) {
				PIN_OK = 1;
			} else {
				DeviceLog.trace(">>>>>>>>>set emv pin failed");
				return;
			}

		}

		// The PIN-ok and processing displays appear only if at least one PIN round passed
		// checkResponse.
		if (PIN_OK != 0) {
			this.service.onRequestDisplay(MPOSService.Display.PIN_OK);
			this.service.onRequestDisplay(MPOSService.Display.PROCESSING);
		}


		while(0x41 ==response.getCommandResult()){
			DeviceLog.trace("input pining===");
			response = this.service.readNextResponse(communicator);
			if(!this.service.checkResponse(response)){
				return;
			}
		}
		DeviceLog.trace("kaishi goOnline__"+ ByteUtil2.toHexString(new byte[] { (byte) response.getCommandResult() }));
		// Whatever reply ends the loops is passed on, including one with a null or empty data
		// array, and handleOnlineResult handles those cases.
		this.handleOnlineResult(response.getData());
	}

	/**
	 * Turns the reader's final data block into a result. Outcome "09000000" starts processOnline,
	 * "01000000" reports batch data and then APPROVED, and "02000000" reports exception data and
	 * then DECLINED. Anything else, including a missing outcome, reports TERMINATED.
	 */
	protected void handleOnlineResult(byte[] data) {
		DeviceLog.debug("jinru goOnline__");

		// Only a non-empty check on a non-null array applies here. An empty array aborts the trade
		// and reports DEVICE_ERROR. A null array falls through to parseDataBlock, which returns an
		// empty table, and ends in TERMINATED with null ICC data.
		if (data != null && data.length == 0) {
			this.service.abortTrade(this.service.communicator);
			byte[] arrayOfByte = new byte[0];
			ByteUtil2.parseExtraData(this.msgType, arrayOfByte);
			this.service.onRequestTransactionResult(MPOSService.TransactionResult.DEVICE_ERROR);
			return;
		}

		Hashtable<String, String> hashtable = this.parseDataBlock(data);

		DeviceLog.debug("goOnline__ hashtable: " + hashtable.toString());

		String outCome = hashtable.get("transResult");
		String packType = hashtable.get("packType");
		String iccData = hashtable.get("iccData");

		if ("09000000".equals(outCome)) {
			this.service.onRequestDisplay(MPOSService.Display.PROCESSING);

            if(!this.processOnline(iccData, this.service.communicator)){
                this.service.abortTrade(this.service.communicator);
                this.service.onError(MPOSService.Error.UNKNOWN);
            }
			return;
		} 
		
		if ("01000000".equals(outCome)) {
			this.service.onRequestBatchData(iccData);
			this.service.onRequestTransactionResult(MPOSService.TransactionResult.APPROVED);
		} else if ("02000000".equals(outCome)) {
			this.service.onEmvICCExceptionData(iccData);
			this.service.onRequestTransactionResult(MPOSService.TransactionResult.DECLINED);
		} else {
			this.service.onEmvICCExceptionData(iccData);
			this.service.onRequestTransactionResult(MPOSService.TransactionResult.TERMINATED);
		}
	}

	/**
	 * Should be called before the host sets tradeState away from WAITING during processOnline,
	 * because the data is read only after the wait ends.
	 */
	protected void setOnlineData(String data) {
		this.onlineData = data;
	}

	/**
	 * Reports the reader's final outcome. "00000000", "01000000", "02000000" and "0A000000" give
	 * APPROVED and then batch data, and return true. "03000000", "06000000" and "0B000000" give
	 * DECLINED and then reversal data, and return true. Any other value gives TERMINATED and then
	 * exception data, and returns false.
	 */
	protected boolean handleOutcome(byte[] outcome) {
		boolean bool = true;
		Hashtable<String, String> hashtable = this.parseOutcomeBytes(outcome);
		String tempOutCome = hashtable.get("outCome");
		String outCome = hashtable.get("outCome");
		String iccData = hashtable.get("iccData");

		// The script flag is cleared unless the ICC data, ignoring case, begins with "DF31".
		if (iccData != null && !"".equals(iccData)) {
			String str2 = iccData.toUpperCase();
			if (!str2.startsWith("DF31")) {
				this.issScriptData = "";
			}
		}

		if (("01000000".equals(outCome))||
			("0A000000".equals(outCome))||
			("02000000".equals(outCome))||
			("00000000".equals(outCome))){
			this.service.onRequestTransactionResult(MPOSService.TransactionResult.APPROVED);
			this.service.onRequestBatchData(iccData);
			return bool;
		}

		if (("03000000".equals(outCome))||
			("06000000".equals(outCome))||
			("0B000000".equals(outCome))){
			this.service.onRequestTransactionResult(MPOSService.TransactionResult.DECLINED);
			this.service.onReturnReversalData(iccData);
			return bool;
		}

		this.service.onRequestTransactionResult(MPOSService.TransactionResult.TERMINATED);
		this.service.onEmvICCExceptionData(iccData);
		return false;
	}

	/**
	 * Passes false, so posId is reported but never changed by this parse.
	 */
	protected Hashtable<String, String> parseTlvString(String data) {
		Hashtable<String, String> hashTable = parseTradeData(false, data);
		return hashTable;
	}

	/**
	 * Parses the final data block. Byte 7 gives the number of fields. Each field has a two-byte
	 * length handed to bytesToInt second byte first. The fields, in order, are the result code,
	 * the pack type, raw TLV, a block wrapped as tag C2, a KSN wrapped as C0, a block wrapped as
	 * C7 and a block wrapped as C1. Blocks shorter than 8 bytes, or a field that overruns the
	 * array, give an empty or partial table.
	 */
	protected Hashtable<String, String> parseDataBlock(byte data[]) {
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		if (data == null || data.length < 8) {
			return hashtable;
		}

		int i7 = 2;
		int len = data[7];
		byte[] b = new byte[2];
		int i3 = 0;
		String s1 = "";
		String packType = "";
		String s3 = "";
		String s4 = "";
		String s5 = "";
		String c0Tlv = "";
		String ksnStr = "";
		String c7Tlv = "";
		String c1Tlv = "";
		int i8 = 7;

		int max_len = 256;

		if (0 < len) {
			if (!fits(data, 8, 2)) {
				return hashtable;
			}
			i3 = ByteUtil2.bytesToInt(new byte[] {data[9], data[8]});
			if (!fits(data, 10, i3)) {
				return hashtable;
			}
			b = new byte[i3];
			System.arraycopy(data, 10, b, 0, i3);
			s1 = ByteUtil2.toHexString(b);
			DeviceLog.trace("len" + i3 + s1);
			i8 = i3 + 10;
		}

		if (1 < len) {
			if (!fits(data, i8, 2)) {
				return hashtable;
			}
			i3 = ByteUtil2.bytesToInt(new byte[] {
					data[(i8 + 1)], data[i8]});
			i8 += i7;
			if (!fits(data, i8, i3)) {
				return hashtable;
			}
			b = new byte[i3];
			System.arraycopy(data, i8, b, 0, i3);
			packType = ByteUtil2.toHexString(b);
			i8 += i3;
			DeviceLog.trace("len" + i3 + packType);
		}

		if (i7 < len) {
			if (!fits(data, i8, 2)) {
				return hashtable;
			}
			i3 = ByteUtil2.bytesToInt(new byte[] {
					data[(i8 + 1)], data[i8]});
			i8 += i7;
			if (!fits(data, i8, i3)) {
				return hashtable;
			}
			b = new byte[i3];
			System.arraycopy(data, i8, b, 0, i3);
			s3 = ByteUtil2.toHexString(b);
			i8 += i3;
			DeviceLog.trace("len" + i3 + s3);
		}

		// The length form follows BER-TLV rules. 32 bytes gives "C220…". 200 bytes gives
		// "C281C8…". 300 bytes gives "C282012C…", because the last four hex digits of "000012C"
		// are "012C". A zero length skips the two length bytes and leaves the C2 value empty.
		if (3 < len) {
			if (!fits(data, i8, 2)) {
				return hashtable;
			}
			i3 = ByteUtil2.bytesToInt(new byte[] {
					data[(i8 + 1)], data[i8]});
			if ((i3 > 0) && (i3 < 128)) {
				i8 += i7;
				if (!fits(data, i8, i3)) {
					return hashtable;
				}
				b = new byte[i3];
				System.arraycopy(data, i8, b, 0, i3);
				s5 = ByteUtil2.toHexString(b);
				String hexLen = "0000" + Integer.toHexString(i3).toUpperCase();
				s4 = "C2" + hexLen.substring(hexLen.length() - 2)
						+ ByteUtil2.toHexString(b);
				i8 += i3;
			} else if ((i3 >= 128) && (i3 < max_len)) {
				i8 += i7;
				if (!fits(data, i8, i3)) {
					return hashtable;
				}
				b = new byte[i3];
				System.arraycopy(data, i8, b, 0, i3);
				s5 = ByteUtil2.toHexString(b);
				String hexLen = "0000" + Integer.toHexString(i3).toUpperCase();
				s4 = "C281" + hexLen.substring(hexLen.length() - 2)
						+ ByteUtil2.toHexString(b);
				i8 += i3;
			} else {
				i8 += i7;
				if (i3 >= max_len) {
					if (!fits(data, i8, i3)) {
						return hashtable;
					}
					b = new byte[i3];
					System.arraycopy(data, i8, b, 0, i3);
					s5 = ByteUtil2.toHexString(b);
					String hexLen = "0000" + Integer.toHexString(i3).toUpperCase();
					s4 = "C282" + hexLen.substring(hexLen.length() - 4)
							+ ByteUtil2.toHexString(b);
					i8 += i3;
				}
			}
			DeviceLog.trace("len" + i3 + s4);
		}

		if (4 < len) {
			if (!fits(data, i8, 2)) {
				return hashtable;
			}
			i3 = ByteUtil2.bytesToInt(new byte[] {
					data[(i8 + 1)], data[i8]});
			i8 += i7;
			if (!fits(data, i8, i3)) {
				return hashtable;
			}
			b = new byte[i3];
			System.arraycopy(data, i8, b, 0, i3);
			String str9 = "0000" + Integer.toHexString(i3).toUpperCase();
			ksnStr = ByteUtil2.toHexString(b);
			c0Tlv = "C0" + str9.substring(str9.length() - 2) + ByteUtil2.toHexString(b);
			i8 += i3;
			DeviceLog.trace("len" + i3 + c0Tlv);
		}

		// The same length encoding is used here, with the 1- and 2-byte forms chosen after the
		// short form. A zero length leaves the C7 value empty.
		if (5 < len) {
			if (!fits(data, i8, 2)) {
				return hashtable;
			}
			i3 = ByteUtil2.bytesToInt(new byte[] {
					data[(i8 + 1)], data[i8]});
			if ((i3 > 0) && (i3 < 128)) {
				i8 += i7;
				if (!fits(data, i8, i3)) {
					return hashtable;
				}
				b = new byte[i3];
				System.arraycopy(data, i8, b, 0, i3);
				String str10 = "0000" + Integer.toHexString(i3).toUpperCase();
				c7Tlv = "C7" + str10.substring(str10.length() - 2)
						+ ByteUtil2.toHexString(b);
				i8 += i3;
			} else {
				i8 += i7;
				if (i3 > 127) {
					if (!fits(data, i8, i3)) {
						return hashtable;
					}
					b = new byte[i3];
					System.arraycopy(data, i8, b, 0, i3);
					String str11 = "0000" + Integer.toHexString(i3).toUpperCase();
					c7Tlv = (i3 < max_len ? "C781" + str11.substring(str11.length() - 2)
							: "C782" + str11.substring(str11.length() - 4))
							+ ByteUtil2.toHexString(b);
					i8 += i3;
				}
			}
			DeviceLog.trace("len" + i3 + c7Tlv);
		}

		if (6 < len) {
			if (!fits(data, i8, 2)) {
				return hashtable;
			}
			i3 = ByteUtil2.bytesToInt(new byte[] {
					data[(i8 + 1)], data[i8]});
			// The cursor is not advanced after this last field, because nothing is read after it.
			if (i3 > 0) {
				if (!fits(data, i8 + i7, i3)) {
					return hashtable;
				}
				b = new byte[i3];
				System.arraycopy(data, i8 + i7, b, 0, i3);
				String str12 = "0000" + Integer.toHexString(i3).toUpperCase();
				c1Tlv = "C1" + str12.substring(str12.length() - 2)
						+ ByteUtil2.toHexString(b);
			}
			DeviceLog.trace("len" + i3 + c1Tlv);
		}

		// The ICC data is assembled in the fixed order raw TLV, C1, C7, C0, C2, and not in the
		// order the fields arrive. Fields that are missing add nothing.
		String tlv = s3 + c1Tlv + c7Tlv + c0Tlv + s4;
		DeviceLog.trace("len" + i3);
		hashtable.put("transResult", s1);
		hashtable.put("packType", packType);
		hashtable.put("iccData", tlv);
		hashtable.put("temp", s5);
		hashtable.put("tempKsn", ksnStr);
		return hashtable;
	}

	/**
	 * Sends track_k, decoded from hex, and converts the first reply byte to a status. 0xFF or 0xEE
	 * becomes -3, 0xFE becomes -2, and any other value is returned as read. A failed checkResponse
	 * also returns -3.
	 */
	protected int getEmvStatus(String track_k) {
		int f = -3;
		byte[] bm;
		byte[] arrayOfByte = ByteUtil2.hexToBytes(track_k);
		ApduCommand command = new ApduCommand(16, 114, 30, arrayOfByte);
		this.service.communicator.sendPacket(command);
		ApduResponse res = this.service.communicator.receiveCommandResult(30);
		if (!this.service.checkResponse(res)) {
			return f;
		} else {
			bm = res.copyBytes(0, 1);
			f = ByteUtil2.bytesToInt(bm);
			if (f == 0xFF || f == 0xEE) {
				f = -3;
			} else if (f == 0xFE) {
				f = -2;
			}
			return f;
		}
	}

	/**
	 * Parses an outcome reply whose byte 0 gives the number of fields. Each field has a two-byte
	 * length given second byte first. The fields are a result code, raw TLV, a C2-wrapped block, a
	 * C0-wrapped block and an outcome field. An overrun returns the table built so far, and an
	 * empty input returns an empty table.
	 */
	protected Hashtable<String, String> parseOutcomeBytes(byte[] result) {
		String outCome = "";
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		if (result == null || result.length == 0) {
			return hashtable;
		}

		int i1_min = 3;
		int i6 = 0;
		String s1 = "";
		String s2 = "";
		String s3 = "";
		String s4 = "";
		int i2 = 0;
		int max_len = 256;
		int len = result[0];
		byte[] b = new byte[2];

		if (0 < len) {
			if (!fits(result, 1, 2)) {
				return hashtable;
			}
			i6 = ByteUtil2.bytesToInt(new byte[] {result[2], result[1]});
			i2 = 3;
			if (!fits(result, i2, i6)) {
				return hashtable;
			}
			b = new byte[i6];
			System.arraycopy(result, i2, b, 0, i6);
			s1 = ByteUtil2.toHexString(b);
			i2 += i6;
			DeviceLog.trace("len" + i6 + s1);
		}

		if (1 < len) {
			if (!fits(result, i2, 2)) {
				return hashtable;
			}
			i6 = ByteUtil2.bytesToInt(new byte[] {
					result[(i2 + 1)], result[i2]});
			i2 += 2;
			if (!fits(result, i2, i6)) {
				return hashtable;
			}
			b = new byte[i6];
			System.arraycopy(result, i2, b, 0, i6);
			s2 = ByteUtil2.toHexString(b);
			i2 += i6;
			DeviceLog.trace("len" + i6 + s2);
		}

		if (2 < len) {
			if (!fits(result, i2, 2)) {
				return hashtable;
			}
			i6 = ByteUtil2.bytesToInt(new byte[] {result[(i2 + 1)], result[i2]});
			if ((i6 > 0) && (i6 < 128)) {
				i2 += 2;
				if (!fits(result, i2, i6)) {
					return hashtable;
				}
				b = new byte[i6];
				System.arraycopy(result, i2, b, 0, i6);
				String hex2 = "0000" + Integer.toHexString(i6).toUpperCase();
				s4 = "C2" + hex2.substring(hex2.length() - 2)
						+ ByteUtil2.toHexString(b);
				i2 += i6;
			} else if ((i6 >= 128) && (i6 < max_len)) {
				i2 += 2;
				if (!fits(result, i2, i6)) {
					return hashtable;
				}
				b = new byte[i6];
				System.arraycopy(result, i2, b, 0, i6);
				String hex2 = "0000" + Integer.toHexString(i6).toUpperCase();
				s4 = "C281" + hex2.substring(hex2.length() - 2)
						+ ByteUtil2.toHexString(b);
				i2 += i6;
			} else {
				i2 += 2;
				if (i6 >= max_len) {
					if (!fits(result, i2, i6)) {
						return hashtable;
					}
					b = new byte[i6];
					System.arraycopy(result, i2, b, 0, i6);
					String hex2 = "0000" + Integer.toHexString(i6).toUpperCase();
					s4 = "C282" + hex2.substring(hex2.length() - 4)
							+ ByteUtil2.toHexString(b);
					i2 += i6;
				}
			}
			DeviceLog.trace("len" + i6 + s4);
		}

		if (i1_min < len) {
			if (!fits(result, i2, 2)) {
				return hashtable;
			}
			i6 = ByteUtil2.bytesToInt(new byte[] {result[(i2 + 1)], result[i2]});
			i2 += 2;
			if (!fits(result, i2, i6)) {
				return hashtable;
			}
			b = new byte[i6];
			System.arraycopy(result, i2, b, 0, i6);
			String hex2 = "0000" + Integer.toHexString(i6).toUpperCase();
			s3 = "C0" + hex2.substring(hex2.length() - 2) + ByteUtil2.toHexString(b);
			i2 += i6;
			DeviceLog.trace("len" + i6 + s3);
		}

		if ((4 < len) && (4 < len)) {
			if (!fits(result, i2, 2)) {
				return hashtable;
			}
			i6 = ByteUtil2.bytesToInt(new byte[] {result[(i2 + 1)], result[i2]});
			if (!fits(result, i2 + 2, i6)) {
				return hashtable;
			}
			b = new byte[i6];
			System.arraycopy(result, i2 + 2, b, 0, i6);
			String outComeHex = ByteUtil2.toHexString(b);
			// The outcome is hex characters 4 to 11, which is bytes 2 to 5 of the field. For
			// example, "AABB01000000CC" gives "01000000". A field shorter than 6 bytes leaves the
			// outcome as "".
			if (outComeHex.length() >= 12) {
				outCome = outComeHex.substring(4, 12);
			}
			DeviceLog.trace("len" + i6 + outCome);
		}

		// The order differs from parseDataBlock: here the C0 block comes before the C2 block.
		String tlv = s2 + s3 + s4;
		DeviceLog.trace("len" + i6);
		hashtable.put("transResult", s1);
		hashtable.put("outCome", outCome);
		hashtable.put("iccData", tlv);
		DeviceLog.debug("Outcome:" + outCome);
		return hashtable;
	}

	protected String bytesToString(byte[] data) {
		return ByteUtil2.toHexString(data);
	}

	protected boolean isIssScriptRes() {
		DeviceLog.trace("issScriptRes: " + this.issScriptData);
		if ((this.issScriptData == null) || ("".equals(this.issScriptData))) {
			return false;
		}
		return true;
	}

	protected String getOnlineData() {
		return this.onlineData;
	}

	protected TradeState getTradeState() {
		return this.tradeState;
	}

	/**
	 * Asks the host for a PIN and waits, with no timeout, for an answer. A cancel, an unknown
	 * state or an inactive session returns -3. SET with a null or empty PIN returns -2. The text
	 * "EMPTYPIN" returns 0. Any other PIN returns its character count.
	 */
	protected int readPinLength() {
		int PIN_LENGTH =  0;
		this.tradeState = TradeState.WAITING;
		this.service.onRequestSetPin();
		String plainPin = "";
		
		while(true){
			if(this.tradeState != TradeState.WAITING){
				break;
			}
			try {
				int i100 = pollInterval;
				Thread.sleep(i100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		plainPin = this.service.getPin();

		if(this.tradeState == TradeState.CANCEL){
			PIN_LENGTH = -3;
		}else{
			if(this.tradeState == TradeState.SET){
				if((plainPin != null) &&((!"".equals(plainPin)))){
					if("EMPTYPIN".equals(plainPin)){
						PIN_LENGTH = 0;
					}else{
						PIN_LENGTH = plainPin.length();
					}	
				}else{
					PIN_LENGTH = -2;
				}

			}else{
				PIN_LENGTH = -3;
			}
		}

		// The state is reset before the session check so that the next wait starts from WAITING.
		// The PIN-ok displays are shown whenever the session is active, even after a cancel.
		this.tradeState = TradeState.WAITING;
		if (!this.service.isSessionActive()) {
			return -3;
		} else {
			this.service.onRequestDisplay(MPOSService.Display.PIN_OK);
			this.service.onRequestDisplay(MPOSService.Display.PROCESSING);
		}
		return PIN_LENGTH;
	}
}
