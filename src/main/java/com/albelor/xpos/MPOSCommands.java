/*
 * Drives a card-payment terminal through MPosCommunicator. Each method turns its arguments into a
 * byte payload, sends it with sendPacket, waits with receiveCommandResult and hands the reply to
 * the shared MPOSService. Most methods stop quietly when service.checkResponse rejects a reply;
 * otherwise they branch on result() or resultCode() to pick the service callback. Some flows span
 * several calls: the master-key steps tag their results "1", "2", "3" or a type number,
 * updateWorkKey and setEncryptedParams chain two commands, and the firmware senders split a file
 * into indexed fixed-size packets. The EMV helpers instead return the reply code to their caller.
 */
package com.albelor.xpos;

import java.util.Hashtable;

public class MPOSCommands{

	/**
	 * Data bytes per packet in sendFirmwareUpdate; its 66-byte buffer is this plus the two-byte
	 * packet index.
	 */
	private static final int blockSize = 64;
	/**
	 * Listener for every callback made here. Most methods call its checkResponse before reading a
	 * reply, and a false result ends that method with no further callback.
	 */
	private MPOSService service;
	private String pendingCommand;
	private String responseBuffer = "";

	protected MPOSCommands(MPOSService service) {
		this.service = service;
	}

	/**
	 * Uppercases the hex data, so a null data throws. It has buildEmvRequest send the data and
	 * returns the reply's resultCode with no checkResponse gate.
	 */
	protected int executeEmvOperation(MPosCommunicator poc, MPOSService.EMVDataOperation operation, String data)
 	{
		ApduResponse uc;
		uc = this.buildEmvRequest(poc, operation, data.toUpperCase());
		return uc.resultCode();
	}

	/**
	 * Computes a CBC-MAC over hex data in chained packets: each packet carries at most 320 data
	 * bytes plus the MAC hex returned for the previous packet. Trace for 700 bytes: packets of 320
	 * and 320 with type 0, then the last 60 with type 1. Input of 320 bytes or fewer skips the
	 * loop and goes out as one final packet; empty input sends a final packet with no data.
	 */
	public void sendCbcMacData(MPosCommunicator poc, int keyType, int keyIndex, int algorithmType, String dataByteHex, int cbcMacCommand) {
		ApduResponse uc;
		// Each packet header is this fixed "0000", then one byte each of keyType, keyIndex and
		// cbcType, a length field, the previous MAC and the data.
		String ksn = "0000";
		int cbcType = 0;//0: 非最后一包  1: 最后一包
		byte[] sourceDataByteArray = ByteUtil2.hexToBytes(dataByteHex);//输入的数据
		int sourceDataByteOffset = 0;
		String resCbcMac = "";
		int remainder = sourceDataByteArray.length - sourceDataByteOffset;
		// 每包最多320字节（含上一包返回的MAC）
		while (remainder > 320) {
			byte[] tempByteArray = new byte[320];
			System.arraycopy(sourceDataByteArray, sourceDataByteOffset,
					tempByteArray, 0, tempByteArray.length);
			// The (byte) casts keep only the low eight bits of keyType and keyIndex.
			String cbc = ksn + ByteUtil2.bytesToHex(new byte[]{(byte) keyType}) + ByteUtil2.bytesToHex(new byte[]{(byte) keyIndex});
			cbc += ByteUtil2.bytesToHex(new byte[]{(byte) cbcType});
			// The length counts the chained MAC too. The first packet gives 320; later ones give 8
			// + 320 = 328, because the previous MAC is eight bytes (16 hex characters).
			cbc += ByteUtil2.bytesToHex(ByteUtil2.intToLengthBytes(resCbcMac.length() / 2 + tempByteArray.length));
			cbc += resCbcMac;
			cbc += ByteUtil2.bytesToHex(tempByteArray);
			poc.sendPacket(new ApduCommand(0x11, 0x13, cbcMacCommand, ByteUtil2.hexToBytes(cbc)));
			uc = poc.receiveCommandResult(cbcMacCommand);
			DeviceLog.debug("---------send:" +cbc+  "-----------------------------------");
			// A rejected reply ends the whole computation with no onCbcMacResult call.
			if(!this.service.checkResponse(uc)){
				return;
			}
			if (uc.result() == 0) {
				// Only the first eight reply bytes are chained into the next packet.
				resCbcMac = ByteUtil2.bytesToHex(uc.subBytes(0,8));
				sourceDataByteOffset += tempByteArray.length;
				DeviceLog.debug((sourceDataByteOffset-64)+"~"+(sourceDataByteOffset-64+63)+"-------------result:===="+resCbcMac);
			} else if (uc.result() == 0x08) {
				this.service.onCbcMacResult(null);
				DeviceLog.error(sourceDataByteOffset+"-------------indexindexindexindex=================================");
				return;
			}
			else {
				this.service.onCbcMacResult(null);
				DeviceLog.error(sourceDataByteOffset+"-------------indexindexindexindex=================================");
				return;
			}
			remainder = sourceDataByteArray.length - sourceDataByteOffset;

		}
		// Whatever is left after the loop, 1 to 320 bytes or none at all, is sent as the closing
		// packet.
		cbcType = 1;
		byte[] tempByteArray = new byte[remainder];
		System.arraycopy(sourceDataByteArray, sourceDataByteOffset,
				tempByteArray, 0, tempByteArray.length);
		String cbc = ksn + ByteUtil2.bytesToHex(new byte[]{(byte) keyType}) + ByteUtil2.bytesToHex(new byte[]{(byte) keyIndex});
		cbc += ByteUtil2.bytesToHex(new byte[]{(byte) cbcType});
		cbc += ByteUtil2.bytesToHex(ByteUtil2.intToLengthBytes(tempByteArray.length+resCbcMac.length() / 2));
		cbc += resCbcMac;
		cbc += ByteUtil2.bytesToHex(tempByteArray);
		poc.sendPacket(new ApduCommand(0x11, 0x13, cbcMacCommand, ByteUtil2.hexToBytes(cbc)));
		uc = poc.receiveCommandResult(cbcMacCommand);
		DeviceLog.debug("---------send:" +cbc+  "-----------------------------------");
		if(!this.service.checkResponse(uc)){
			return;
		}
		if (uc.result() == 0) {
			// Here the whole reply, not just eight bytes, becomes the reported MAC.
			resCbcMac = ByteUtil2.bytesToHex(uc.subBytes(0,uc.length()));
			DeviceLog.debug(sourceDataByteOffset+"~"+(sourceDataByteOffset+tempByteArray.length-1)+"------result:===="+resCbcMac);
			this.service.onCbcMacResult(resCbcMac);
		} else
		{
			this.service.onCbcMacResult(null);
		}

	}

	/**
	 * Stores a master key as two blocks. A tag block (eight zero bytes, keyIndex as produced by
	 * ByteUtil2.intToBytes, four zero bytes and a fixed three-byte marker) is prefixed with its
	 * own byte length. A length-prefixed key-data block follows: key length, key, a fixed "0100",
	 * check-value length, check value. Each length is the hex length halved.
	 */
	protected void sendMasterKey(MPosCommunicator poc, String masterKey, String checkValue,  int keyIndex) {
		String command = "0000000000000000";
		command += ByteUtil2.bytesToHex(ByteUtil2.intToBytes(keyIndex));//应用密钥索引  1
		command += "00000000";
		command += "304B54";
		String tagLength = ByteUtil2.bytesToHex(ByteUtil2.intToBytes(command.length()/2));//标签数据域长度  1
		String keyData = ByteUtil2.bytesToHex(ByteUtil2.intToBytes(masterKey.length()/2));//密钥长度  1
		keyData += masterKey;
		keyData += "0100";
		keyData += ByteUtil2.bytesToHex(ByteUtil2.intToBytes(checkValue.length()/2));//校验值长度  1
		keyData += checkValue;
		// Final layout: fixed "03040000000000", tag length, tag block, key-data length, key data.
		command  = "03040000000000" + tagLength + command + ByteUtil2.bytesToHex(ByteUtil2.intToBytes(keyData.length()/2)) + keyData;
		DeviceLog.debug("setMasterKey");
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x34, 0x10, 30, ByteUtil2.hexToBytes(command)));
		uc = poc.receiveCommandResult(30);
		if(!this.service.checkResponse(uc)){
			return;
		}
		// Success is read from resultCode() here, not result().
		if (uc.resultCode() == 0) {
			this.service.onReturnSetMasterKeyResult(true);
		} else {
			this.service.onReturnSetMasterKeyResult(false);
		}
	}

	/**
	 * Sends a firmware image in 66-byte packets, each a two-byte index followed by 64 data bytes,
	 * then a closing command whose result code is mapped to an update outcome. The image length
	 * must be a multiple of 256; otherwise onError(INPUT_INVALID_FORMAT) is the only effect. An
	 * empty array passes the check and goes straight to the closing command.
	 */
	protected void sendFirmwareUpdate(MPosCommunicator poc, byte[] fileContents) {
		int index = 0;
		int countSize = 0;
		int len = fileContents.length;
		int i = 0;
		countSize = fileContents.length;
		byte[] tempByte = new byte[66];//temp字节数组
		DeviceLog.debug("len = " + countSize);
		if(countSize % 256 == 0) {
			while (len > 0) {
				// i is the byte offset, so the index advances by 4 per 64-byte packet: 0, 4, 8,
				// and so on.
				index = i/16;
				// When intToMinimalBytes yields two or more bytes, its first two fill the index.
				// Otherwise the high byte is 0 and the single byte is the low one.
				if(ByteUtil2.intToMinimalBytes(index).length > 1) {  //Change to byte array size > 1
					tempByte[0] = (ByteUtil2.intToMinimalBytes(index))[0];
					tempByte[1] = (ByteUtil2.intToMinimalBytes(index))[1];
				}
				else{
					tempByte[0] = 00;
					tempByte[1] = (ByteUtil2.intToMinimalBytes(index))[0];
				}
				// The multiple-of-256 check guarantees a full 64 bytes remain, so this copy never
				// runs past the array.
				for (int k = 0; k < blockSize; k++, i++, len--) {//tempByte每包64个字节长度
					tempByte[k+2] = fileContents[i];
				}
				ApduResponse uc;
				poc.sendPacket(new ApduCommand(0x40, 0x00, 10,tempByte));
				uc = poc.receiveCommandResult(10);
				// A rejected block aborts the upload before the closing command.
				if(!this.service.checkResponse(uc)){
					return;
				}
				DeviceLog.debug("countSize = " + countSize);
				DeviceLog.debug("index = " + i);
			}
			ApduResponse uc;
			poc.sendPacket(new ApduCommand(0x40, 0x10, 180));
			uc = poc.receiveCommandResult(180);
			if(!this.service.checkResponse(uc)){
				return;
			}
			DeviceLog.debug("=======uc.result()="+uc.result());
			// Results other than 0, 1, 3 and 4 produce no callback.
			if (uc.result() == 0) {
				this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_SUCCESS);
			} else if (uc.result() == 0x01) {
				this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_FAIL);
			} else if (uc.result() == 0x03) {
				this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
			} else if (uc.result() == 0x04) {
				this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
			}
		}
		else
			this.service.onError(MPOSService.Error.INPUT_INVALID_FORMAT);
	}

	/**
	 * Sends a prebuilt block under 0x11/0x10 and passes the whole reply as hex to
	 * onRequestCalculateMac; the result code is not inspected. requestMacWithKey and requestMacAlt
	 * differ only in the second ApduCommand argument (0x11 and 0x12).
	 */
	protected void requestMac(MPosCommunicator poc, byte[] blockData, int timeout) {
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x11, 0x10, timeout,blockData));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc))
			return;
		String macResponse = ByteUtil2.bytesToHex(uc.subBytes(0,uc.length()));
		this.service.onRequestCalculateMac(macResponse);
	}
	
	/**
	 * Sends a key block under 0x10/0xF0. Result 0 reports UPDATE_SUCCESS, 0x08 reports
	 * UPDATE_FAIL, and any other code produces no callback.
	 */
	protected void sendWorkKeyUpdate(MPosCommunicator poc, byte[] key, int timeout, int type, int index, int typeofa, String keyPackMask, String keyPackValue){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x10,0xF0,timeout,key));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}
		if (uc.result() == 0) {
			DeviceLog.debug("work++++++++++++++++++++++UPDATE_SUCCESS");
			this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_SUCCESS);
		} else if (uc.result() == 0x08) {
			DeviceLog.debug("work++++++++++++++++++++++UPDATE_FAIL");
			this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_FAIL);
		}
	}
	
	/**
	 * Two-stage update: the transfer key is sent only after the work-key block returns 0, and
	 * UPDATE_SUCCESS needs both replies to be 0. A nonzero code at either stage reports
	 * UPDATE_FAIL; a reply rejected by checkResponse ends the method silently.
	 */
	public void updateWorkKey(MPosCommunicator poc,  byte[] updateWorkKeyDataForBlock, byte[] transferKey, int timeout){
		ApduResponse uc;
		DeviceLog.debug("start........workKey........");
		poc.sendPacket(new ApduCommand(0x10,0xF0,timeout,updateWorkKeyDataForBlock));
		
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}
		if (uc.result() == 0) {
			DeviceLog.debug("success........workKey........");
			DeviceLog.debug("start........transferKey........");
			poc.sendPacket(new ApduCommand(0x10,0xF1,timeout,transferKey));
			uc = poc.receiveCommandResult(timeout);
			if(!this.service.checkResponse(uc)){
				return;
			}
			if (uc.result() == 0) {
				DeviceLog.debug("success........transferKey........");
				this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_SUCCESS);
			} else{
				this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_FAIL);
			}
		} else{
			this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_FAIL);
		}
	}

	/**
	 * First pushes the fixed prebuilt block through sendFirmwareBlocks, which needs a length that
	 * is a multiple of 128 bytes. It then sends updatePacketBlock under 0x40/0x11 and maps the
	 * code as sendFirmwareUpdate does. If the block stage fails, the listener gets UPDATE_FAIL,
	 * plus the onError that sendFirmwareBlocks raises on a bad length.
	 */
	protected boolean sendUpdatePacket(MPosCommunicator poc,String updatePacketBlock, int timeout)
	{
		String command = "FFFFFFFF0000002E000B0127FC0703300403020A02001E0127FC1A004F1700000000000000000000000000000000000000000000006EFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";

		if (!this.sendFirmwareBlocks(poc, ByteUtil2.hexToBytes(command))) {
			this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_FAIL);
		    return false;
		}
		ApduResponse uc2;
		poc.sendPacket(new ApduCommand(0x40,0x11,timeout,ByteUtil2.hexToBytes(updatePacketBlock)));
		uc2 = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc2)){
            return false;
		}
		DeviceLog.debug("=======uc.result()="+uc2.result());
		if (uc2.result() == 0) {
			this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_SUCCESS);
		} else if (uc2.result() == 0x01) {
			this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_FAIL);
		} else if (uc2.result() == 0x03) {
			this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
		} else if (uc2.result() == 0x04) {
			this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
		}
		// True means only that the final reply passed checkResponse; the outcome code goes through
		// the callback, not the return value.
		return true;
	}

	/**
	 * Frames hex data as a one-byte 1, a two-byte little-endian length, then the data. Example:
	 * 600 hex characters give dataLen 300, so the header is 01 2C 01; 64 characters give 01 20 00.
	 * Clear and Delete select 0x41 and send a single zero byte instead of the frame; Add selects
	 * 0x42 and sends the frame. Any other operation leaves source 0 and sends the frame, and a
	 * null operation throws in the switch.
	 */
	protected ApduResponse buildEmvRequest(MPosCommunicator poc, MPOSService.EMVDataOperation operation, String data)
	{
		int source = 0;

		switch (operation) {
			case Clear:
			case Delete:
				source = 0x41;
				break;
			case Add:
				source = 0x42;
				break;
		}

		int dataLen = data.length() / 2;
		byte[] tlvBytes = new byte[3 + dataLen];

		tlvBytes[0] = 1;

		if(dataLen < 256){
			tlvBytes[1] = (byte)dataLen;
			tlvBytes[2] = 0;//长度不足256时，高字节补0
		}else{
			// dataLen/256 is cast to a byte, so lengths of 65536 bytes or more do not fit the
			// two-byte field.
			tlvBytes[1] = (byte)(dataLen%256);//长度低字节
			tlvBytes[2] = (byte)(dataLen/256);//长度高字节
		}
		System.arraycopy(ByteUtil2.hexToBytes(data), 0, tlvBytes, 3, dataLen);

		//清除单独处理
		if(source == 0x41){
			byte[] clear = {0};
			poc.sendPacket(new ApduCommand(0x34, source, 10, clear));
		}else{
			poc.sendPacket(new ApduCommand(0x34, source, 10, tlvBytes));
		}

		return poc.receiveCommandResult(10);
	}
	/**
	 * Sends response1 under 0x21/0x40 and, only if that returns 0, response2 under 0x21/0x00;
	 * success requires both to be 0. The table handed to onSetParamsResult is always empty.
	 */
	public void setEncryptedParams(MPosCommunicator poc, String response1, String response2, int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x21,0x40,timeout,ByteUtil2.hexToBytes(response1)));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}
		Hashtable<String, Object> resultTable = new Hashtable<>();
		if (uc.result() == 0) {
			poc.sendPacket(new ApduCommand(0x21,0x0,timeout,ByteUtil2.hexToBytes(response2)));
			uc = poc.receiveCommandResult(timeout);
			if(!this.service.checkResponse(uc)){
				return;
			}
			if (uc.result() == 0) {
				this.service.onSetParamsResult(true,resultTable);
				return;
			}
		}
		this.service.onSetParamsResult(false,resultTable);
	}
	/**
	 * Asks for device status with no payload and reports it through onMposInfoResult only on
	 * result 0. Offset trace with a five-byte hardware string: its length is at byte 3, the string
	 * at bytes 4 to 8, the software length at byte 9 and the software bytes from byte 10.
	 */
	public void queryDeviceInfo(MPosCommunicator poc, String data, int timeout)
	 {
		 ApduResponse uc;
		 poc.sendPacket(new ApduCommand(0x11, 0x50, timeout));
		 uc = poc.receiveCommandResult(timeout);
		 if(!this.service.checkResponse(uc)){
			 return;
		 }
		 if (uc.result() == 0) {
			 // Reply layout is the battery percentage, a charging flag, one byte that is read and
			 // dropped, then a length-prefixed hardware string and a length-prefixed software field.
			 int nowLen = 0;
			 nowLen += 2;
			 ByteUtil2.bytesToInt(uc.subBytes(nowLen,1));
			 int hwlen = ByteUtil2.bytesToInt(uc.subBytes(++nowLen,1));
			 String hw = new String(uc.subBytes(++nowLen,hwlen));
			 nowLen += hwlen;
			 String sw = ByteUtil2.bytesToHex(uc.subBytes(nowLen + 1, ByteUtil2.bytesToInt(uc.subBytes(nowLen,1))));
			 Hashtable<String, String> info = new Hashtable<>();
			 // Hardware is reported as the hex of the string's bytes. Battery is the hex of its
			 // decimal text: 85 becomes "85" and then "3835" in an ASCII-compatible default
			 // charset.
			 info.put("hardwareVersion", ByteUtil2.bytesToHex(hw.getBytes()));
			 info.put("firmwareVersion", sw);
			 info.put("batteryPercentage", ByteUtil2.bytesToHex(String.valueOf(uc.getByte(0) & 0xFF).getBytes()));
			 info.put("isCharging", String.valueOf(uc.getByte(1) != 0));
			 this.service.onMposInfoResult(info);
		 }
	 }

	/**
	 * Variant of the firmware upload for 130-byte packets (two-byte index plus 128 data bytes)
	 * with no closing command; the length must be a multiple of 128. Returns false after onError
	 * on a bad length, or when a block's reply is rejected. Returns true once every block is
	 * accepted; an empty array sends nothing and returns true.
	 */
	protected boolean sendFirmwareBlocks(MPosCommunicator poc, byte[] fileContents) {
		int index = 0;
		int countSize = 0;
		int len = fileContents.length;
		int i = 0;
		countSize = fileContents.length;
		byte[] tempByte = new byte[130];//temp字节数组
		DeviceLog.debug("len = " + countSize);
		if(countSize % 128 == 0) {
			while (len > 0) {
				// The index steps by 8 per 128-byte packet: 0, 8, 16, and so on.
				index = i/16;
				if(ByteUtil2.intToMinimalBytes(index).length > 1) {  //Change to byte array size > 1
					tempByte[0] = (ByteUtil2.intToMinimalBytes(index))[0];
					tempByte[1] = (ByteUtil2.intToMinimalBytes(index))[1];
				}
				else{
					tempByte[0] = 00;
					tempByte[1] = (ByteUtil2.intToMinimalBytes(index))[0];
				}
				for (int k = 0; k < 128; k++, i++, len--) {//tempByte每包128个字节长度
					tempByte[k+2] = fileContents[i];
				}
				ApduResponse uc;
				poc.sendPacket(new ApduCommand(0x40, 0x00, 30,tempByte));
				uc = poc.receiveCommandResult(10);
				boolean flag = this.service.checkResponse(uc);
				if(!flag)
				{
					return flag;
				}
				DeviceLog.debug("countSize ======= " + countSize);
				DeviceLog.debug("index ======= " + i);
			}
		}
		else {
			this.service.onError(MPOSService.Error.INPUT_INVALID_FORMAT);
			return false;
		}
		return true;
	}

	protected void requestMacAlt(MPosCommunicator poc, byte[] blockData, int timeout) {
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x11, 0x12, timeout,blockData));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc))
			return;
		String macResponse = ByteUtil2.bytesToHex(uc.subBytes(0,uc.length()));
		this.service.onRequestCalculateMac(macResponse);
	}

	/**
	 * Same pattern as executeEmvOperation, but through buildEmvDataRequest.
	 */
	protected int executeEmvDataCommand(MPosCommunicator poc, MPOSService.EMVDataOperation operation, String data)
 	{
		ApduResponse uc;
		uc = this.buildEmvDataRequest(poc, operation, data.toUpperCase());
		return uc.resultCode();
	}
	
	/**
	 * First master-key step: sends 0x16/0xE0 with no payload. On result 0 it parses the reply as a
	 * length byte, RN1, a length byte, then the POS ID. With an 8-byte RN1 the ID length sits at
	 * byte 9 and the ID starts at byte 10. The table always carries step "1" and is passed on
	 * failure too.
	 */
	public void startMasterKeyUpdate(MPosCommunicator poc,String relativePubKey, int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x16,0xE0,timeout));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}
		Hashtable<String, String> resultTable = new Hashtable<>();
		resultTable.put("step","1");
		if (uc.result() == 0) {
			int RN1len = ByteUtil2.bytesToInt(uc.subBytes(0,1));
			String RN1 = ByteUtil2.bytesToHex(uc.subBytes(1,RN1len));
			DeviceLog.info("==========="+RN1);
			int posIDlen = ByteUtil2.bytesToInt(uc.subBytes(RN1len+1,1));
			String ID = ByteUtil2.bytesToHex(uc.subBytes(RN1len+2,posIDlen));
			resultTable.put("RN1",RN1);
			resultTable.put("POSID",ID);
			this.service.onUpdateMasterKeyResult(true,resultTable);
		} else{
			this.service.onUpdateMasterKeyResult(false,resultTable);
		}
	}

	protected void requestMacWithKey(MPosCommunicator poc, byte[] blockData, int timeout) {
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x11, 0x11, timeout,blockData));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc))
			return;
		String macResponse = ByteUtil2.bytesToHex(uc.subBytes(0,uc.length()));
		this.service.onRequestCalculateMac(macResponse);
	}

	/**
	 * Same framing as buildEmvRequest, but Clear and Delete select 0x54 (sent as a single zero
	 * byte) and Add selects 0x55.
	 */
	protected ApduResponse buildEmvDataRequest(MPosCommunicator poc, MPOSService.EMVDataOperation operation, String data)
	{
		int source = 0;

		switch (operation) {
			case Clear:
			case Delete:
				source = 0x54;
				break;
			case Add:
				source = 0x55;
				break;
		}
		int dataLen = data.length() / 2;
		byte[] tlvBytes = new byte[3 + dataLen];

		tlvBytes[0] = 1;

		if(dataLen < 256){
			tlvBytes[1] = (byte)dataLen;
			tlvBytes[2] = 0;//长度不足256时，高字节补0
		}else{
			tlvBytes[1] = (byte)(dataLen%256);//长度低字节
			tlvBytes[2] = (byte)(dataLen/256);//长度高字节
		}
		System.arraycopy(ByteUtil2.hexToBytes(data), 0, tlvBytes, 3, dataLen);

		//清除单独处理
		if(source == 0x54){
			byte[] clear = {0};
			poc.sendPacket(new ApduCommand(0x34, source, 10, clear));
		}else{
			poc.sendPacket(new ApduCommand(0x34, source, 10, tlvBytes));
		}

		return poc.receiveCommandResult(10);
	}

	/**
	 * Second master-key step: sends the encryption public key hex under 0x16/0xE1. On result 0 it
	 * reads a length byte followed by RN2, and results are tagged step "2".
	 */
	public void updateMasterKeyStep2(MPosCommunicator poc,String encryptionPubKey, int timeout){
		ApduResponse uc;
		DeviceLog.info(encryptionPubKey + "--------------------------");
		poc.sendPacket(new ApduCommand(0x16,0xE1,timeout,ByteUtil2.hexToBytes(encryptionPubKey)));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}
		DeviceLog.info("---------------------"+ByteUtil2.bytesToHex(uc.subBytes(0,uc.length())));
		DeviceLog.info("---------------------"+"uc.result()=="+uc.result());
		Hashtable<String, String> resultTable = new Hashtable<>();
		resultTable.put("step","2");
		if (uc.result() == 0) {
			int RN2Len = ByteUtil2.bytesToInt(uc.subBytes(0,1));
			String RN2 = ByteUtil2.bytesToHex(uc.subBytes(1,RN2Len));
			resultTable.put("RN2",RN2);
			this.service.onUpdateMasterKeyResult(true,resultTable);
		} else{
			this.service.onUpdateMasterKeyResult(false,resultTable);
		}
	}

	/**
	 * The index argument is passed both as the command's third argument and as the
	 * receiveCommandResult value. Success is judged by resultCode(), and any nonzero code reports
	 * UPDATE_FAIL.
	 */
	protected void sendFixedWorkKey(MPosCommunicator poc, byte[] key, int index) {
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x34,0x10,index,key));
		uc = poc.receiveCommandResult(index);
		if(!this.service.checkResponse(uc)){
			return;
		}
		if (uc.resultCode() == 0) {
			DeviceLog.debug("work++++++++++++++++++++++UPDATE_SUCCESS");
			this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_SUCCESS);
		} else{
			DeviceLog.debug("work++++++++++++++++++++++UPDATE_FAIL");
			this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_FAIL);
		}
	}
	/**
	 * Same pattern as executeEmvOperation, but framed by buildEmvParamRequest.
	 */
	protected int getEmvResultCode(MPosCommunicator poc, MPOSService.EMVDataOperation operation, String data)
 	{
		ApduResponse uc;
		uc = this.buildEmvParamRequest(poc, operation, data.toUpperCase());
		return uc.resultCode();
	}

	/**
	 * Third master-key step: sends the challenge hex under 0x16/0xE2 and reports only success or
	 * failure, tagged step "3".
	 */
	public void updateMasterKeyStep3(MPosCommunicator poc,String encryptionChallenge,int timeOut){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x16,0xE2,timeOut,ByteUtil2.hexToBytes(encryptionChallenge)));
		uc = poc.receiveCommandResult(timeOut);
		if(!this.service.checkResponse(uc)){
			return;
		}
		Hashtable<String, String> resultTable = new Hashtable<>();
		resultTable.put("step","3");
		if (uc.result() == 0) {
			this.service.onUpdateMasterKeyResult(true,resultTable);
		} else{
			this.service.onUpdateMasterKeyResult(false,resultTable);
		}
	}

	/**
	 * Same framing as buildEmvRequest, with 0x43 for Clear and Delete and 0x44 for Add. The 67
	 * below equals 0x43, so only Clear and Delete send the single zero byte.
	 */
	protected ApduResponse buildEmvParamRequest(MPosCommunicator poc, MPOSService.EMVDataOperation operation, String data)
	{
		int source = 0;

		switch (operation) {
			case Clear:
			case Delete:
				source = 0x43;
				break;
			case Add:
				source = 0x44;
				break;
		}
		int dataLen = data.length() / 2;
		byte[] tlvBytes = new byte[3 + dataLen];

		tlvBytes[0] = 1;

		if(dataLen < 256){
			tlvBytes[1] = (byte)dataLen;
			tlvBytes[2] = 0;//长度不足256时，高字节补0
		}else{
			tlvBytes[1] = (byte)(dataLen%256);//长度低字节
			tlvBytes[2] = (byte)(dataLen/256);//长度高字节
		}
		System.arraycopy(ByteUtil2.hexToBytes(data), 0, tlvBytes, 3, dataLen);

		DeviceLog.verbose("paramBytes"+ ByteUtil2.bytesToHex(tlvBytes));
		//清除单独处理
		if(source == 67){
			byte[] clear = {0};
			poc.sendPacket(new ApduCommand(0x34, source, 10, clear));
		}else{
			poc.sendPacket(new ApduCommand(0x34, source, 10, tlvBytes));
		}

		return poc.receiveCommandResult(10);
	}

	/**
	 * The step tag comes from the fourth byte of encryptionRandom (hex characters 6 and 7), so the
	 * input needs at least eight hex characters or substring throws. On result 0 with type 1, the
	 * first 16 reply bytes are returned as "random"; other types get an empty string.
	 */
	public void updateMasterKeyRandom(MPosCommunicator poc,String encryptionRandom, int timeOut){
		int type = ByteUtil2.bytesToInt(ByteUtil2.hexToBytes(encryptionRandom.substring(6,8)));
		DeviceLog.debug("typetypetypetypetypetypetypetypetyeptyep===="+type);
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x10,0xE3,timeOut,ByteUtil2.hexToBytes(encryptionRandom)));
		uc = poc.receiveCommandResult(timeOut);
		if(!this.service.checkResponse(uc)){
			return;
		}
		Hashtable resultTable = new Hashtable<>();
		resultTable.put("step",""+type);
		if (uc.result() == 0) {
			if (type == 0x01)
			{
				String random = ByteUtil2.bytesToHex(uc.subBytes(0, 16));
				DeviceLog.debug("randomrandomrandomrandomrandom=======" + random);
				resultTable.put("random",random);
			}else{
				resultTable.put("random","");
			}
			DeviceLog.debug("esc.onUpdateMasterKeyResult(true,resultTable);");
			this.service.onUpdateMasterKeyResult(true,resultTable);
		} else{
			this.service.onUpdateMasterKeyResult(false,resultTable);
		}
	}

	/**
	 * Same pattern as executeEmvOperation, but framed by buildEmvHashRequest.
	 */
	protected int getEmvParamResult(MPosCommunicator poc, MPOSService.EMVDataOperation operation, String data)
 	{

		ApduResponse uc;
		uc = this.buildEmvHashRequest(poc, operation, data.toUpperCase());
		return uc.resultCode();
	}

	/**
	 * Sends the command hex under 0x21/0x10. The only effect of the reply is whatever
	 * checkResponse itself does, since no callback follows.
	 */
	public void sendSimpleQuery(MPosCommunicator poc, String command, int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x21,0x10,timeout,ByteUtil2.hexToBytes(command)));
		uc = poc.receiveCommandResult(timeout);
		boolean result = this.service.checkResponse(uc);
	}

	/**
	 * Same frame as buildEmvRequest, but source is 0x40 for every operation. The frame is always
	 * sent, with no single-byte clear case.
	 */
	protected ApduResponse buildEmvHashRequest(MPosCommunicator poc, MPOSService.EMVDataOperation operation, String data)
	{
		int source = 0x40;

		switch (operation) {
			case Clear:
			case Delete:
				source = 0x40;
				break;
			case Add:
				break;
		}
		int dataLen = data.length() / 2;
		byte[] tlvBytes = new byte[3 + dataLen];

		tlvBytes[0] = 1;

		if(dataLen < 256){
			tlvBytes[1] = (byte)dataLen;
			tlvBytes[2] = 0;//长度不足256时，高字节补0
		}else{
			tlvBytes[1] = (byte)(dataLen%256);//长度低字节
			tlvBytes[2] = (byte)(dataLen/256);//长度高字节
		}
		System.arraycopy(ByteUtil2.hexToBytes(data), 0, tlvBytes, 3, dataLen);

		poc.sendPacket(new ApduCommand(0x34, source, 10, tlvBytes));

		return poc.receiveCommandResult(10);
	}
	/**
	 * Sends param under 0x21/0x00 and reports result 0 as success via onSetParamsResult with an
	 * empty table. setParamsWithResult (0x21/0x40) and setParamsByCode (0x22/0x00) work the same
	 * way.
	 */
	public void setParamsSimple(MPosCommunicator poc, String param, int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x21,0x0,timeout,ByteUtil2.hexToBytes(param)));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}
		Hashtable<String, Object> resultTable = new Hashtable<>();
		if (uc.result() == 0) {
			this.service.onSetParamsResult(true,resultTable);
		} else{
			this.service.onSetParamsResult(false,resultTable);
		}
	}
	public void setParamsWithResult(MPosCommunicator poc, String param, int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x21,0x40,timeout,ByteUtil2.hexToBytes(param)));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}
		Hashtable<String, Object> resultTable = new Hashtable<>();
		if (uc.result() == 0) {
			this.service.onSetParamsResult(true,resultTable);
		} else{
			this.service.onSetParamsResult(false,resultTable);
		}
	}

	/**
	 * On result 0 the whole reply is decoded as a String in the default charset and reported as
	 * the amount; otherwise the amount is "00" and the flag false.
	 */
	public void getInputAmount(MPosCommunicator poc, String command, int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x16,0xF0,timeout,ByteUtil2.hexToBytes(command)));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}
		String amount = "00";
		boolean result = false;
		if (uc.result() == 0) {
			amount = new String(uc.subBytes(0,uc.length()));
			result = true;
		} else{
			result = false;
			amount = "00";
		}
		this.service.onGetInputAmountResult(result,amount);
	}
	/**
	 * Repacks an update block only when its first four bytes are hex "68010000". Three slices of
	 * 128, 104 and 128 bytes (hex characters 8–264, 264–472 and 472–728) are each preceded by a
	 * fixed marker, so such a block needs at least 728 hex characters. Any other prefix leaves the
	 * payload empty, and that empty payload is still sent. This method skips checkResponse and
	 * decides by resultCode() alone.
	 */
	protected void updateKeyPacket(MPosCommunicator poc,String updatePacketBlock)
	 {
		 /***
		  * 发送更新包
		  */
		 String packet = "";
		 if (updatePacketBlock.substring(0,8).equals("68010000"))
		 {
			 packet += "038000";
			 packet += updatePacketBlock.substring(8,264);
			 packet += "6800";
			 packet += updatePacketBlock.substring(264,472);
			 packet += "8000";
			 packet += updatePacketBlock.substring(472,728);
		 }
		 ApduResponse uc;
		 poc.sendPacket(new ApduCommand(0x34,0x53,10,ByteUtil2.hexToBytes(packet)));
		 uc = poc.receiveCommandResult(10);
		 DeviceLog.debug("=======uc.result()="+uc.result());
		 if (uc.resultCode() == 0) {
			 this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_SUCCESS);
		 } else {
			 this.service.onRequestUpdateWorkKeyResult(MPOSService.UpdateInformationResult.UPDATE_FAIL);
		 }
	 }
	public void setParamsByCode(MPosCommunicator poc, String command, int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x22,0x0,timeout,ByteUtil2.hexToBytes(command)));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}
		Hashtable<String, Object> resultTable = new Hashtable<>();
		if (uc.result() == 0) {
			this.service.onSetParamsResult(true,resultTable);
		} else{
			this.service.onSetParamsResult(false,resultTable);
		}
	}

	/**
	 * Same one-byte 1 plus little-endian length frame as the EMV builders, always sent under
	 * 0x34/0x41. Returns -1 when checkResponse rejects the reply, else resultCode().
	 */
	protected int sendLengthPrefixed(MPosCommunicator poc, String command){
		ApduResponse uc;
		int dataLen = command.length() / 2;
		byte[] tlvBytes = new byte[3 + dataLen];

		tlvBytes[0] = 1;

		if(dataLen < 256){
			tlvBytes[1] = (byte)dataLen;
			tlvBytes[2] = 0;
		}else{
			tlvBytes[1] = (byte)(dataLen%256);
			tlvBytes[2] = (byte)(dataLen/256);
		}
		System.arraycopy(ByteUtil2.hexToBytes(command), 0, tlvBytes, 3, dataLen);
		poc.sendPacket(new ApduCommand(0x34, 0x41, 10, tlvBytes));
		uc = poc.receiveCommandResult(10);
		if(!this.service.checkResponse(uc))
			return -1;
		return uc.resultCode();
	}

	/**
	 * Success requires result 0 and a first reply byte whose hex form is "0E"; every other case
	 * reports false.
	 */
	public void confirmAmount(MPosCommunicator poc, String command, int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x17,0x30,timeout,ByteUtil2.hexToBytes(command)));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}

		boolean result = false;
		if (uc.result() == 0) {
			String code = ByteUtil2.bytesToHex(uc.subBytes(0,1));

			if (code.equals("0E")) {
				result = true;
				this.service.onConfirmAmountResult(true);
				return;
			}else{
				result = false;
			}
		} else{
			result = false;
		}
		this.service.onConfirmAmountResult(result);
	}

	/**
	 * Bytes 2–3 of the reply are read and dropped, and byte 4 is the KSN length. The KSN follows
	 * from byte 5, then a length byte and the PIN block. With a 10-byte KSN the PIN length is at
	 * byte 15 and the block starts at byte 16. A nonzero result reports a null table.
	 */
	public void getPinBlock(MPosCommunicator poc,String newData, int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x10,0x71,timeout,ByteUtil2.hexToBytes(newData)));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}
		Hashtable<String, String> resultTable = new Hashtable<>();
		if (uc.result() == 0) {
			ByteUtil2.bytesToInt(uc.subBytes(2,2));
			int KSNLen = uc.getByte(4);
			String KSN = ByteUtil2.bytesToHex(uc.subBytes(5,KSNLen));
			int nowLen = KSNLen + 5;
			String pinBlock = ByteUtil2.bytesToHex(uc.subBytes(nowLen + 1, uc.getByte(nowLen)));
			resultTable.put("pinKsn",KSN);
			resultTable.put("pinBlock",pinBlock);
			this.service.onReturnGetPinResult(resultTable);
		} else{
			resultTable = null;
			this.service.onReturnGetPinResult(resultTable);
		}
	}
	
	/**
	 * Queries with buildQueryRequest and takes hex characters 17 to 24 of the whole raw reply, so
	 * the reply must give at least 25 hex characters (13 bytes). The string is returned even when
	 * the result is nonzero, while the listener then gets null. A rejected reply returns null.
	 */
	protected String requestUpdateKey(MPosCommunicator poc){
		ApduResponse uc;
		uc = this.buildQueryRequest(poc);
		if(!this.service.checkResponse(uc))
			return null;
		String asFormattedHex = ByteUtil2.bytesToHex(uc.rawBytes());
		String version = asFormattedHex.substring(17, 25);
		String val = version;
		if(uc.result() == 0){
			this.service.onRequestUpdateKey(val);
		}else{
			this.service.onRequestUpdateKey(null);
		}
		return val;
	}
	
	/**
	 * On result 0 the value is read as a length at byte 2, followed by that many bytes from byte
	 * 3, and reported as hex.
	 */
	public void getCustomConfig(MPosCommunicator poc,String tag,int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x10,0xC0,timeout,ByteUtil2.hexToBytes(tag)));
		uc = poc.receiveCommandResult(timeout);
		if(!this.service.checkResponse(uc)){
			return;
		}

		if (uc.result() == 0) {
			int toadLen = uc.getByte(2);
			String total = ByteUtil2.bytesToHex(uc.subBytes(3,toadLen));
			this.service.onReturnCustomConfigResult(true, total);
		} else{
			this.service.onReturnCustomConfigResult(false, null);
		}
	}
	
	/**
	 * Sends 0x21/0xF0 with no payload and returns the raw reply unchecked; requestUpdateKey
	 * applies checkResponse.
	 */
	protected ApduResponse buildQueryRequest(MPosCommunicator poc) {
		poc.sendPacket(new ApduCommand(0x21,0xF0,10));
		return poc.receiveCommandResult(10);
	}

	protected void sendHexValue(MPosCommunicator poc, int timeout){
		// One-, two- and three-digit hex values are padded to four digits: 300 ("12c") becomes
		// "012c" and 20 ("14") becomes "0014". All other lengths are sent as they are.
		String dd = Integer.toHexString(timeout);
		//判断长度
		if(dd.length() == 1)
			dd  = "000" + dd;
		else if(dd.length() == 2)
			dd  = "00" + dd;
		else  if(dd.length() == 3)
			dd  = "0" + dd;

		ApduResponse uc;
		// The padded hex goes out with a fixed 20 as the third argument, and the wait value is 30;
		// the reply is only logged.
		poc.sendPacket(new ApduCommand(0x21,0xA0,20,ByteUtil2.hexToBytes(dd)));
		uc = poc.receiveCommandResult(10*3);
		if(!this.service.checkResponse(uc)){
			return;
		}
		String rea = ByteUtil2.bytesToHex(uc.subBytes(0,uc.length()));
		DeviceLog.info("rea==="+rea);
	}
	/**
	 * Reads a card and, on result 0, parses a type byte followed by three length-prefixed tracks.
	 * With a 3-byte track 1, its bytes are 2 to 4, the track-2 length is at byte 5 and track 2
	 * starts at byte 6. A nonzero result reports BAD_SWIPE with an empty table.
	 */
	public void pollCard(MPosCommunicator poc,  int timeout){
		ApduResponse uc;
		poc.sendPacket(new ApduCommand(0x10, 0x30,timeout));
		uc = poc.receiveCommandResult(timeout);
		if (!this.service.checkResponse(uc))
			return;
		Hashtable resultTable = new Hashtable<>();
		MPOSService.DoPollCardResult mcr ;
		if (uc.result() == 0) {
			int nowLen = 0;
			int type = ByteUtil2.bytesToInt(uc.subBytes(nowLen, 1));
			int track1Len = ByteUtil2.bytesToInt(uc.subBytes(++nowLen, 1));
			String track1 = new String(uc.subBytes(++nowLen, track1Len));
			nowLen += track1Len;
			int track2Len = ByteUtil2.bytesToInt(uc.subBytes(nowLen, 1));
			String track2 = new String(uc.subBytes(++nowLen, track2Len));
			nowLen += track2Len;
			int track3Len = ByteUtil2.bytesToInt(uc.subBytes(nowLen, 1));
			String track3 = new String(uc.subBytes(++nowLen, track3Len));
			resultTable.put("formatID", "FF");
			resultTable.put("type", ""+type);
			resultTable.put("formatID", "FF");
			resultTable.put("encTrack1", track1);
			resultTable.put("encTrack2", track2);
			resultTable.put("encTrack3", track3);
			mcr = MPOSService.DoPollCardResult.MCR;

		} else {
			mcr = MPOSService.DoPollCardResult.BAD_SWIPE;
		}
		this.service.onDoPollCardResult(mcr, resultTable);
	}



}
