/*
 * Formats part of a byte array as a hex dump, with one CRLF-ended line for each 16 bytes.
 */
package com.lanlarex.common.utils;

public class HexUtils {

    /**
     * A line per 16 bytes: the offset, the bytes in hex and the printable characters ('.' for the
     * others).
     */
    public static String hexDump(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // The printed offset is line, counted from the start of the range rather than from the
        // array, so every dump starts at 0000; a length of 0 gives an empty string.
        for (int line = 0; line < length; line += 16) {
            StringBuilder text = new StringBuilder();
            sb.append(String.format("%04x ", line));
            for (int i = line; i < line + 16; i++) {
                if (i < length) {
                    int b = bytes[offset + i] & 0xFF;
                    sb.append(String.format(" %02x", b));
                    text.append((0x20 <= b && b < 0x7F) ? (char) b : '.');
                } else {
                    // Three spaces for each missing byte keep the text column aligned; for
                    // example, a length of 20 gives a second line with 4 bytes and 12 pads.
                    sb.append("   ");
                }
            }
            sb.append("  ").append(text).append("\r\n");
        }
        return sb.toString();
    }
}
