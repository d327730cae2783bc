/*
 * Encodes an SMS-DELIVER PDU byte by byte for the SMS tests. It writes no service centre, then an
 * alphanumeric sender packed as GSM 7-bit, then default protocol and coding and a fixed timestamp.
 * Last come the body's septet count and the packed body.
 */
package com.norretra.monetbil.android;

import java.io.ByteArrayOutputStream;

/** Builds the 3GPP SMS-DELIVER PDU that the phone hands on with SMS_RECEIVED, for an alphanumeric sender. */
public class Pdu {

    /** GSM 7-bit packing; letters, digits and spaces are the same as in ASCII. */
    private static byte[] pack(String text) {
        // This is 7n bits rounded up to whole bytes. For example, 19 characters give (133 + 7) / 8
        // = 17 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Each character is used as its own septet, so every character must be below 128.
            int septet = text.charAt(i);
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            // At bit offsets 0 and 1 all seven bits fit in the current byte. From offset 2 upward
            // the high bits spill into the next byte. For example, index 1 starts at bit 7, so its
            // lowest bit goes to byte 0 and the rest go to byte 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
            }
        }
        return packed;
    }

    public static byte[] deliver(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                  // no service centre address
        pdu.write(0x04);                                  // SMS-DELIVER
        // Septets are counted in 4-bit units and rounded up. For example, "MOBILEMONEY" has 11
        // septets, which is 77 bits and gives (77 + 3) / 4 = 20 semi-octets. That matches the 10
        // bytes that pack writes.
        pdu.write((sender.length() * 7 + 3) / 4);         // address length in semi-octets
        pdu.write(0xD0);                                  // alphanumeric address
        byte[] address = pack(sender);
        pdu.write(address, 0, address.length);
        pdu.write(0x00);                                  // protocol id
        pdu.write(0x00);                                  // GSM 7-bit data coding
        byte[] timestamp = {0x62, 0x21, 0x51, 0x01, 0x03, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        // write keeps only the low 8 bits of the count, so the body must stay under 256
        // characters.
        pdu.write(body.length());                         // body length in septets
        byte[] text = pack(body);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }
}
