/*
 * Part of the stand-in backend (see StubServer): the merchant, dish, carousel and avatar images,
 * generated as small plain PNGs (one colour per path, with a lighter band).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class MerchantImages {

    private static final int SIZE = 32;

    /** A SIZE x SIZE RGB PNG whose colour comes from the path. */
    public static byte[] png(String path) {
        int hash = path.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + (hash >> 8 & 0x7f), b = 64 + (hash >> 16 & 0x7f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < SIZE; y++) {
                raw.write(0);
                boolean band = y >= SIZE / 3 && y < SIZE * 2 / 3;
                for (int x = 0; x < SIZE; x++) {
                    raw.write(band ? 255 - r / 2 : r);
                    raw.write(band ? 255 - g / 2 : g);
                    raw.write(band ? 255 - b / 2 : b);
                }
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(idat);
            deflater.write(raw.toByteArray());
            deflater.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(SIZE);
            h.writeInt(SIZE);
            h.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    private MerchantImages() {
    }
}
