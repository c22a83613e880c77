/*
 * Builds and parses packets for a framed binary protocol, and converts between byte arrays and
 * numbers, strings and version codes. To send, buildProtocol fills a 7-byte inner header and calls
 * addReserveData to stamp a rolling sequence number kept in GlobalConfig.DATA_PACKAGE_INDEX. It
 * then appends the payload and has addProtocol wrap the result as 0xAA 0x55, a 2-byte big-endian
 * length, the body and a 1-byte sum. Received buffers are checked and trimmed by dataVerify,
 * getData and getFullData. The bytesTo* readers, intToByteArray and longTobyte are little-endian,
 * while byteToInt, byteToInt4 and floatTobyte are big-endian.
 */
package com.dalmelia.apdemo.data;

import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

public class DataProcess {

    /**
     * Inner layout: device type, command type and command id at bytes 0-2, a flag at 4, the
     * sequence number at 6 and the payload from 7; bytes 3 and 5 stay zero. A null payload gives a
     * 12-byte packet whose length field is 0x00 0x08. Every call advances the shared sequence
     * counter.
     */
    public static byte[] buildProtocol(byte deviceType, byte cmdType, byte cmdId, byte[] data) {
        byte[] realData;
        if (data == null) {
            // 组装数据包头
            realData = new byte[7];
            realData[0] = deviceType;
            realData[1] = cmdType;
            realData[2] = cmdId;
            // 添加数据包头
            realData = addReserveData(deviceType, cmdType, cmdId, realData);
            // 添加协议包头
            realData = addProtocol(realData);

        } else {
            // 组装数据包头
            realData = new byte[7 + data.length];
            realData[0] = deviceType;
            realData[1] = cmdType;
            realData[2] = cmdId;
            // 添加数据包头
            realData = addReserveData(deviceType, cmdType, cmdId, realData);
            // The payload has to be in place before addProtocol runs, because the checksum covers
            // it.
            System.arraycopy(data, 0, realData, 7, data.length);
            // 添加协议包头
            realData = addProtocol(realData);
        }
        return realData;
    }

    /**
     * Writes into data in place and returns the same array, so data needs at least 7 bytes.
     */
    public static byte[] addReserveData(byte deviceType, byte cmdType, byte cmdId, byte[] data) {
        // Byte 4 becomes 1 only when both the command type and the command id are zero.
        if (cmdType == 0 && cmdId == 0) {
            data[4] = 1;
        }

        // 包序号，0~254 循环
        GlobalConfig.DATA_PACKAGE_INDEX = GlobalConfig.DATA_PACKAGE_INDEX % 0xff;
        // The counter is reduced modulo 255 before use, so the byte cycles through 0..254. At 254
        // the stored counter becomes 255, and the next call wraps it to 0.
        data[6] = (byte) GlobalConfig.DATA_PACKAGE_INDEX;
        GlobalConfig.DATA_PACKAGE_INDEX = GlobalConfig.DATA_PACKAGE_INDEX+1;
        return data;
    }

    /**
     * The length field counts the body plus the checksum byte, which is the total size minus 4. A
     * 7-byte body gives a 12-byte packet with length 8.
     */
    public static byte[] addProtocol(byte[] data) {
        // 包头 0xAA 0x55 + 两字节长度(高位在前) + 数据 + 一字节校验和
        byte[] realData = new byte[5 + data.length];
        realData[0] = (byte) 0xAA;
        realData[1] = 0x55;
        realData[2] = (byte) ((realData.length - 4) >> 8 & 0xff);
        realData[3] = (byte) ((realData.length - 4) & 0xff);
        System.arraycopy(data, 0, realData, 4, data.length);

        byte checkSum = 0;
        // The sum covers every byte before the last, including 0xAA 0x55 and the length. It wraps
        // modulo 256 through the byte cast.
        for (int i = 0; i < realData.length - 1; i++) {
            checkSum = (byte) (checkSum + realData[i]);
        }
        realData[realData.length - 1] = (byte) (checkSum & 0xff);
        return realData;
    }

    /**
     * Returns a copy of the first length bytes when they start with 0xAA 0x55 and hold at least
     * the declared length plus the 4 header bytes. Otherwise it returns null.
     */
    public static byte[] dataVerify(byte[] data, int length) {
        // Rejecting here, before the copy, keeps arraycopy from reading past the end of data.
        if (data == null || length < 4 || length > data.length) {
            return null;
        }
        byte[] realData = new byte[length];
        System.arraycopy(data, 0, realData, 0, realData.length);
        // 12 bytes is the size of a packet with an empty payload. This test checks the whole
        // buffer, not length.
        if (data.length < 12 || realData[0] != (byte) 0xAA || realData[1] != 0x55) {
            return null;
        }
        byte[] dataLenBts = new byte[2];
        System.arraycopy(realData, 2, dataLenBts, 0, dataLenBts.length);
        // The declared length is decoded by Utils.ProtocolByteToInt.
        if (length < Utils.ProtocolByteToInt(dataLenBts) + 4) {
            return null;
        }
        return realData;
    }

    /**
     * Extracts the payload. A buffer without the 0xAA 0x55 header is treated as the old protocol
     * and its first 56 bytes are returned; a shorter buffer throws.
     */
    public static byte[] getData(byte[] data) {
        if (data[0] != (byte) 0xAA || data[1] != 0x55) {
            // 老协议
            byte[] btsRet = new byte[56];
            System.arraycopy(data, 0, btsRet, 0, btsRet.length);
            return btsRet;
        } else {
            // This check runs only after data[0] and data[1] have been read, so an array under 2
            // bytes throws first.
            if (data.length < 4) {
                return null;
            }
            byte[] dataLenBts = new byte[2];
            System.arraycopy(data, 2, dataLenBts, 0, dataLenBts.length);
            // The declared length is the payload plus 7 inner header bytes plus 1 checksum byte,
            // hence minus 8. For example, a 3-byte payload has length 11, which gives dataLen 3.
            int dataLen = byteToInt(dataLenBts, 0) - 8;
            if (dataLen < 0 || dataLen > data.length - 11) {
                return null;
            }
            byte[] btsRet = new byte[dataLen];
            // The payload starts at 11: 4 outer header bytes plus 7 inner header bytes.
            System.arraycopy(data, 11, btsRet, 0, btsRet.length);
            return btsRet;
        }
    }

    /**
     * Cuts the whole framed packet (declared length plus 4) out of a larger buffer. Returns null
     * for the old protocol, a buffer under 4 bytes, or a length past the buffer's end.
     */
    public static byte[] getFullData(byte[] data) {

        if (data[0] != (byte) 0xAA || data[1] != 0x55) {
            // 老协议
            LogMgr.e("老协议");
            byte[] btsRet = new byte[56];
            System.arraycopy(data, 0, btsRet, 0, btsRet.length);
            return null;
        } else {
            if (data.length < 4) {
                return null;
            }
            byte[] dataLenBts = new byte[2];
            System.arraycopy(data, 2, dataLenBts, 0, dataLenBts.length);
            // A length field of 8 gives 12 bytes, from the header through the checksum.
            int fullLen = byteToInt(dataLenBts, 0) + 4;
            if (fullLen > data.length) {
                return null;
            }
            byte[] btsRet = new byte[fullLen];
            System.arraycopy(data, 0, btsRet, 0, btsRet.length);
            return btsRet;
        }
    }

    /**
     * endIdx is inclusive, so start 2 and end 5 copy 4 bytes. The bytes are decoded with the
     * platform default charset.
     */
    public static String bytesToString(byte[] data, int startIdx, int endIdx) {
        byte[] destBy = new byte[endIdx - startIdx + 1];
        System.arraycopy(data, startIdx, destBy, 0, endIdx - startIdx + 1);
        return new String(destBy);
    }

    public static int bytesToInt1(byte[] bytes, int startIdx) {
        byte tmpBy = bytes[startIdx];
        return tmpBy & 0xff;
    }

    /**
     * Little-endian and unsigned: bytes 0x34 0x12 give 0x1234.
     */
    public static int bytesToInt2(byte[] bytes, int startIdx) {
        int tmpRet = 0;
        byte tmpBy = bytes[startIdx + 0];
        tmpRet |= (tmpBy & 0xff);
        tmpBy = bytes[startIdx + 1];
        tmpRet |= (((int)tmpBy) & 0xff) << 8;
        return tmpRet;
    }

    /**
     * Little-endian, with a result in 0..0xFFFFFF.
     */
    public static int bytesToInt3(byte[] bytes, int startIdx) {
        int tmpRet = 0;
        byte tmpBy = bytes[startIdx + 0];
        tmpRet |= (tmpBy & 0xff);
        tmpBy = bytes[startIdx + 1];
        tmpRet |= (((int)tmpBy) & 0xff) << 8;
        tmpBy = bytes[startIdx + 2];
        tmpRet |= (((int)tmpBy) & 0xff) << 16;
        return tmpRet;
    }

    /**
     * Little-endian; a top byte of 0x80 or more gives a negative int.
     */
    public static int bytesToInt4(byte[] bytes, int startIdx) {
        int tmpRet = 0;
        byte tmpBy = bytes[startIdx + 0];
        tmpRet |= (tmpBy & 0xff);
        tmpBy = bytes[startIdx + 1];
        tmpRet |= (((int)tmpBy) & 0xff) << 8;
        tmpBy = bytes[startIdx + 2];
        tmpRet |= (((int)tmpBy) & 0xff) << 16;
        tmpBy = bytes[startIdx + 3];
        tmpRet |= (((int)tmpBy) & 0xff) << 24;
        return tmpRet;
    }

    /**
     * Little-endian like bytesToInt2, but the compound assignment narrows to short, so bytes 0x00
     * 0x80 give -32768.
     */
    public static short bytesToShort2(byte[] bytes, int startIdx) {
        short tmpRet = 0;
        byte tmpBy = bytes[startIdx + 0];
        tmpRet |= (tmpBy & 0xff);
        tmpBy = bytes[startIdx + 1];
        tmpRet |= (((int)tmpBy) & 0xff) << 8;
        return tmpRet;
    }

    /**
     * Rebuilds the IEEE 754 bits in little-endian order, the reverse of the order floatTobyte
     * writes.
     */
    public static float bytesToFloat4(byte[] bytes, int startIdx) {
        int res = 0;
        res |= (0x000000ff & (bytes[startIdx + 0]));
        res |= (0x000000ff & (bytes[startIdx + 1])) << 8;
        res |= (0x000000ff & (bytes[startIdx + 2])) << 16;
        res |= (0x000000ff & (bytes[startIdx + 3])) << 24;
        return Float.intBitsToFloat(res);
    }

    /**
     * Little-endian; the 0xffL masks stop sign extension when each byte widens to long.
     */
    public static long bytesToLong8(byte[] bytes, int startIdx) {
        long total = 0;
        long tmp = bytes[startIdx + 0];
        total = (tmp & 0xffL);
        tmp = bytes[startIdx + 1];
        total |= (tmp & 0xffL) << 8;
        tmp = bytes[startIdx + 2];
        total |= (tmp & 0xffL) << 16;
        tmp = bytes[startIdx + 3];
        total |= (tmp & 0xffL) << 24;
        tmp = bytes[startIdx + 4];
        total |= (tmp & 0xffL) << 32;
        tmp = bytes[startIdx + 5];
        total |= (tmp & 0xffL) << 40;
        tmp = bytes[startIdx + 6];
        total |= (tmp & 0xffL) << 48;
        tmp = bytes[startIdx + 7];
        total |= (tmp & 0xffL) << 56;

        return total;
    }



    /**
     * Writes the least significant byte first: 0x01020304 gives {04,03,02,01}.
     */
    public static byte[] intToByteArray(int i) {
        byte[] result = new byte[4];
        for (int j = 0; j < result.length; ++j) {
            result[j] = (byte)(i >> j * 8 & 0xff);
        }
        return result;
    }

    /**
     * Two-byte big-endian, matching the length field written by addProtocol.
     */
    public static int byteToInt(byte[] bs, int start) {
        return ((bs[start + 0] & 0xff) << 8)
                | ((bs[start + 1] & 0xff) << 0);
    }

    /**
     * Big-endian counterpart of bytesToInt4.
     */
    public static int byteToInt4(byte[] bs, int start) {
        return ((bs[start + 0] & 0xff) << 24)
                | ((bs[start + 1] & 0xff) << 16)
                | ((bs[start + 2] & 0xff) << 8)
                | ((bs[start + 3] & 0xff));
    }



    public static int floatToInt(float f) {
        return Float.floatToIntBits(f);
    }

    /**
     * Writes the float bits most significant byte first.
     */
    public static byte[] floatTobyte(float f) {
        int intBits = floatToInt(f);
        byte[] src = new byte[4];
        for (int i = 0; i < 4; i++) {
            src[i] = (byte) (intBits >> (24 - i * 8));
        }
        return src;

    }

    /**
     * Writes the least significant byte first, the layout that bytesToLong8 reads.
     */
    public static byte[] longTobyte(long l) {
        byte[] result = new byte[8];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((l>>8*i) & 0xFF);
        }
        return result;
    }


    /**
     * Returns byte number index of value, counting from 1 at the least significant end: value
     * 0x1234 with index 2 gives 0x12. A maxByte outside 1..4 or an index below 1 gives 0.
     */
    public static byte intTobyte(int value, int maxByte, int index) {
        byte temp = 0;
        if ((maxByte < 1) || (index < 1)) {
            return temp;
        }
        switch (maxByte) {
            case 1:
            case 2:
            case 3:
            case 4:
                temp = (byte) (value >> 8 * (index - 1));
                break;
            default:
                break;
        }
        return temp;
    }

    public static byte[] versionToByte4(String strVersion) {
        byte[] bts = new byte[4];
        if (strVersion == null || strVersion.isEmpty()) {
            LogMgr.e("版本号格式不对");
            return bts;
        }
        String[] ss = strVersion.split("\\.");
        // One to four dot-separated parts are accepted. Fewer than four leave the trailing bytes
        // zero, so "1.2" gives {1,2,0,0}.
        if (ss == null || ss.length < 1 || ss.length > 4) {
            LogMgr.e("版本号格式不对");
            return bts;
        }
        byte[] versionParts = new byte[ss.length];
        for (int i = 0; i < ss.length; i++) {
            // Each part keeps only its low 8 bits, so 300 becomes 44. A non-numeric part throws
            // NumberFormatException.
            versionParts[i] = Integer.valueOf(ss[i]).byteValue();
        }
        System.arraycopy(versionParts, 0, bts, 0, versionParts.length);
        return bts;
    }

    public static String byte4ToVersion(byte[] bts) {
        StringBuffer strVersion = new StringBuffer();
        strVersion.append(bts[0]&0xff);
        strVersion.append(".");
        strVersion.append(bts[1]&0xff);
        strVersion.append(".");
        strVersion.append(bts[2]&0xff);
        strVersion.append(".");
        strVersion.append(bts[3]&0xff);
        return strVersion.toString();
    }
    public static String byte4ToVersionFomart(byte[] bts) {
        StringBuffer strVersion = new StringBuffer();
        strVersion.append(String.format("%02d",bts[0]&0xff));
        strVersion.append(".");
        strVersion.append(String.format("%02d",bts[1]&0xff));
        strVersion.append(".");
        strVersion.append(String.format("%02d",bts[2]&0xff));
        strVersion.append(".");
        strVersion.append(String.format("%02d",bts[3]&0xff));
        return strVersion.toString();
    }
}
