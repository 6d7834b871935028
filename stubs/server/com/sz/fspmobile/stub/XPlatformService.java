/*
 * Stands in for an XPlatform dataset service, for tests only (StubServer answers it at PATH).
 * Answers a posted dataset from the request itself: the request's datasets with the single
 * parameter ErrorCode 0, in the form the request came in: XML, SSV text, binary (FE 10 ...), or
 * binary framed by FF AD and zlib. A binary answer types its INT, FLOAT and DATE values as the
 * app's answer reader (BinaryParser.parseOut) reads them.
 */
package com.sz.fspmobile.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class XPlatformService {

    public static final String PATH = "/xplatform/dataset";

    /** The body of the last request, as sent. */
    public volatile byte[] lastRequest;

    void answer(HttpExchange ex) throws IOException {
        byte[] in = ex.getRequestBody().readAllBytes();
        lastRequest = in;
        byte[] out;
        if (in.length > 1 && (in[0] & 0xFF) == 0xFF && (in[1] & 0xFF) == 0xAD) {
            byte[] bin = new InflaterInputStream(new ByteArrayInputStream(in, 2, in.length - 2)).readAllBytes();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            z.write(0xFF);
            z.write(0xAD);
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(binary(bin));
            }
            out = z.toByteArray();
        } else if (in.length > 1 && (in[0] & 0xFF) == 0xFE && in[1] == 0x10) {
            out = binary(in);
        } else {
            out = text(new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
    }

    /**
     * FE10 1388, u16 size, then size bytes (u16 count, parameters), then the datasets: FE01 1388,
     * u16 size, then size bytes (id, columns), then rows (u16 size, u16 type, values, an update's
     * original values after them) up to two zero shorts. A value is u16 type, u16 length, text;
     * the answer gives INT, FLOAT and DATE values in fixed width instead (4 bytes; the float's bits
     * low byte first, then 4 zero bytes; the date's milliseconds low byte first), an empty one as
     * type 0 alone.
     */
    private static byte[] binary(byte[] in) throws IOException {
        DataInputStream req = new DataInputStream(new ByteArrayInputStream(in));
        req.skipBytes(4);
        req.skipBytes(req.readUnsignedShort());
        byte[] param = {0, 9, 'E', 'r', 'r', 'o', 'r', 'C', 'o', 'd', 'e', 0, 21, 0, 1, '0'};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(in, 0, 4);
        out.write(new byte[] {0, (byte) (param.length + 2), 0, 1}, 0, 4);
        out.write(param, 0, param.length);
        while (req.available() > 0) {
            int code = req.readUnsignedShort();
            if (code == 0xFE01) {
                out.writeShort(code);
                out.writeShort(req.readUnsignedShort());
                byte[] head = req.readNBytes(req.readUnsignedShort());
                out.writeShort(head.length);
                out.write(head);
            } else if (code == 0) {
                out.writeShort(0);
            } else {
                ByteArrayOutputStream row = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(row);
                int type = req.readUnsignedShort();
                data.writeShort(type);
                values(req, data);
                if (type == 4) values(req, data);
                out.writeShort(row.size());
                row.writeTo(out);
            }
        }
        return bytes.toByteArray();
    }

    /** u16 count, then the values, typed as binary() tells. */
    private static void values(DataInputStream req, DataOutputStream row) throws IOException {
        int count = req.readUnsignedShort();
        row.writeShort(count);
        for (int i = 0; i < count; i++) {
            int type = req.readUnsignedShort();
            byte[] value = req.readNBytes(req.readUnsignedShort());
            String text = new String(value, StandardCharsets.UTF_8);
            boolean empty = text.isEmpty() && (type == 3 || type == 4 || type == 41);
            row.writeShort(empty ? 0 : type);
            if (empty) {
                continue;
            }
            if (type == 3) {
                row.writeInt(Integer.parseInt(text));
            } else if (type == 4) {
                row.writeInt(Integer.reverseBytes(Float.floatToIntBits(Float.parseFloat(text))));
                row.writeInt(0);
            } else if (type == 41) {
                row.writeLong(Long.reverseBytes(LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE)
                        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
            } else {
                row.writeShort(value.length);
                row.write(value);
            }
        }
    }

    /** XML: the Parameters replaced; SSV: the records before the first dataset replaced. */
    private static String text(String s) {
        if (s.startsWith("<")) {
            s = s.replaceAll("(?s)<Parameters>.*?</Parameters>", "");
            int root = s.indexOf('>', s.indexOf("<Root")) + 1;
            return s.substring(0, root) + "<Parameters><Parameter id=\"ErrorCode\">0</Parameter></Parameters>"
                    + s.substring(root);
        }
        int ds = s.indexOf("\u001eDataset:");
        return s.substring(0, s.indexOf('\u001e') + 1) + "ErrorCode=0" + (ds < 0 ? "\u001e" : s.substring(ds));
    }
}
