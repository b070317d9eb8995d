/*
 * Queries one NTP server over UDP port 123 and, on success, keeps the server time estimate, the
 * local clock offset and the monotonic uptime at which the answer arrived. requestTime fills a
 * 48-byte request and sends it, then reuses the same buffer for the reply. It decodes the reply
 * header and timestamps with readTimestamp and checks them with validateResponse. The three fields
 * are written only after a reply passes, so the getters return zero until the first success and
 * otherwise keep the last good result.
 */
package com.brilavan.tj.dnstatistics.network;

import android.os.SystemClock;

import com.brilavan.core.common.utils.LogUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * NTP Client implementation
 *
 */
public class NtpClient {
    private long uptimeAtSync;
    private long ntpTime;
    /**
     * Milliseconds to add to the local wall clock to match the server; positive when the local
     * clock is behind.
     */
    private long clockOffset;

    private static class NtpException extends Exception {
        public NtpException(String message){
            super(message);
        }
    }

    /**
     * Rejects replies whose leap indicator is 3, whose mode is neither 4 nor 5, whose stratum lies
     * outside 1 to 15, or whose transmit timestamp decodes to zero.
     */
    private static void validateResponse(byte leap, byte mode,
                                         int stratum, long transmitTime) throws NtpException {
        if (leap == 3) {
            throw new NtpException("unsynchronized server");
        }
        if ((mode != 4) && (mode != 5)) {
            throw new NtpException("untrusted mode: " + mode);
        }
        if ((stratum == 0) || (stratum > 15)) {
            throw new NtpException("untrusted stratum: " + stratum);
        }
        if (transmitTime == 0) {
            throw new NtpException("zero transmitTime");
        }
    }

    private long readUnsigned32(byte[] buffer, int offset) {
        int b0 = buffer[offset];
        int b1 = buffer[offset+1];
        int b2 = buffer[offset+2];
        int b3 = buffer[offset+3];

        // convert signed bytes to unsigned values
        if (b0 < 0) {
            // Recovers the unsigned byte value: -1 (0xFF) gives 128 + 127 = 255, and -128 gives
            // 128 + 0 = 128.
            b0 = 128 + (127 & b0);
        }
        if (b1 < 0) {
            b1 = 128 + (127 & b1);
        }
        if (b2 < 0) {
            b2 = 128 + (127 & b2);
        }
        if (b3 < 0) {
            b3 = 128 + (127 & b3);
        }

        return ((long)b0 << 24) +
                ((long)b1 << 16) + ((long)b2 << 8) + (long)b3;
    }


    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        // An all-zero timestamp stays 0 so validateResponse can reject it. Otherwise this
        // subtracts the epoch constant that writeTimestamp adds and scales the 32-bit fraction to
        // milliseconds; a fraction of 0x80000000 gives 500 ms.
        return ((seconds - 0x83aa7e80L) * 1000)
                + (fraction * 1000L / 0x100000000L);
    }

    private void writeTimestamp(byte buffer[], int offset, long time) {
        if (time == 0) {
            Arrays.fill(buffer, offset, offset + 8, (byte)0);
            return;
        }
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += 0x83aa7e80L;
        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte)(seconds >> 24);
        buffer[offset++] = (byte)(seconds >> 16);
        buffer[offset++] = (byte)(seconds >> 8);
        buffer[offset++] = (byte)(seconds >> 0);

        buffer[offset++] = (byte)(fraction >> 24);
        buffer[offset++] = (byte)(fraction >> 16);
        buffer[offset++] = (byte)(fraction >> 8);
        // The lowest fraction byte is filled with a random value rather than the computed fraction
        // bits.
        buffer[offset++] = (byte)(Math.random() * 255.0);
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getUptimeAtSync() {
        return uptimeAtSync;
    }

    public long getClockOffset() {
        return clockOffset;
    }

    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {

            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);
            buffer[0] = 27; // version 3, client mode

            // Only the send time comes from the wall clock. The receive time below is this value
            // plus elapsed monotonic time, so a wall-clock change during the exchange does not
            // skew the result.
            long requestTicks = System.currentTimeMillis();
            long requestTime = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTicks);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = SystemClock.elapsedRealtime();
            long responseTicks = requestTicks + (responseTime - requestTime);

            byte leap = (byte)((buffer[0] >> 6) & 0x3);
            byte mode = (byte)(buffer[0] & 0x7);
            int stratum = (int)(buffer[1] & 0xff);
            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            validateResponse(leap, mode, stratum, transmitTime);
            long roundTripTime = responseTicks - requestTicks;
            roundTripTime -= (transmitTime - receiveTime);
            // With T1 = 1000, T2 = 1600, T3 = 1610 and T4 = 1020, the offset is (600 + 590) / 2 =
            // 595 ms, and the round trip above is 20 - 10 = 10 ms.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTicks)) / 2;

            LogUtil.d("tj-dnstatistics", " Request time form ntp server success, " + address.toString() + " ,roundTripTime: " + roundTripTime);
            LogUtil.d("tj-dnstatistics", "round trip: " + roundTripTime +"ms, " +
                    "clock offset: " + clockOffset + "ms");

            this.clockOffset = clockOffset;
            ntpTime = responseTicks + clockOffset;
            uptimeAtSync = responseTime;
            return true;
        } catch (Exception e) {
            // Any failure, including a receive timeout or a failed validation, is logged and
            // returns false; the finally block closes the socket on both paths.
            LogUtil.d("tj-dnstatistics", " current NTP: " + host + " not pulled to time " + ", msg: " + e.getMessage());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return false;
    }
}
