/*
 * Obscures APDU bytes passed between the server and the card. `encode` swaps the first and last
 * bytes and then XORs with a repeating key; `decode` applies the same two steps in reverse order.
 * Both change the given array in place and return that same array.
 */
package com.lansatec.tachoapp.card;

import javax.xml.bind.DatatypeConverter;

public class ApduCodec {

    /**
     * Byte i is paired with `KEY[i % KEY.length]`, so data longer than the key wraps back to its
     * start.
     */
    private static final byte[] KEY = DatatypeConverter.parseHexBinary("B6B0492AEBD7F0F1E2FADF32666C427F6172A915BA20F9EF745A39AB08CB9F8B3FC4BED558AA3959311B24EFD44F2675CDE91A4F387A60900A2F60613C52711D125BB092B04E107F9F89176415E4249CF6D59CA2D5AE66B2B4414F12F213511780D3ABC7BCE733EA59FD7FB256BEF0C33F023D4C5DA8EF7508C8C19D7CBA8DCAC953790CB4B7AE0A9CF4AAEF86A40BCAA72FB3C9B5E840D98EB3CE97CA2D81994EB86EDED402ABC11D4A47F0280D3EAF7893699E19845592C834459C310424031BD450514B6B6413FDE22554626C0524E65448886D579E23AD8FA87FE23A0FBF93403DB5675EE3BAA03B99ED7A565D8C5BA9D7636907461DB190354566498D10");

    public byte[] encode(byte[] data) {

        return crypt(swapFirstLast(data));
    }

    public byte[] decode(byte[] data) {

        return swapFirstLast(crypt(data));
    }

    /**
     * XOR with the same key byte undoes itself, so one method serves both directions.
     */
    private byte[] crypt(byte[] data) {

        for (int i = 0; i < data.length; ++i) {

            data[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }

        return data;
    }

    private byte[] swapFirstLast(byte[] data) {
        int length = data.length;

        // Arrays of zero or one byte come back unchanged.
        if (length > 1) {

            byte first = data[0];
            byte last = data[length - 1];

            data[0] = last;
            data[length - 1] = first;
        }

        return data;
    }

    /**
     * Prints the hex of one sample decode and one sample encode for manual checks.
     */
    public static void main(String[] args) {
        ApduCodec apduCodec = new ApduCodec();
        System.out.println("apduCodec " + DatatypeConverter.printHexBinary(apduCodec.decode(DatatypeConverter.parseHexBinary("b4144b26e9d7f0"))));
        System.out.println("apduCodec " + DatatypeConverter.printHexBinary(apduCodec.encode((DatatypeConverter.parseHexBinary("9000")))));
    }
}
