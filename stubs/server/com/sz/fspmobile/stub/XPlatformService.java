/*
 * Stands in for an XPlatform dataset service, for tests only (StubServer answers it at PATH).
 * Answers a posted dataset from the request itself: the request's datasets with the single
 * parameter ErrorCode 0, in the form the request came in: XML, SSV text, binary (FE 10 ...), or
 * binary framed by FF AD and zlib.
 */
package com.sz.fspmobile.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

    /** FE10 1388, u16 size, then size bytes (u16 count, parameters), then the datasets. */
    private static byte[] binary(byte[] in) {
        int size = ((in[4] & 0xFF) << 8) | (in[5] & 0xFF);
        byte[] param = {0, 9, 'E', 'r', 'r', 'o', 'r', 'C', 'o', 'd', 'e', 0, 21, 0, 1, '0'};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, 4);
        out.write(new byte[] {0, (byte) (param.length + 2), 0, 1}, 0, 4);
        out.write(param, 0, param.length);
        out.write(in, 6 + size, in.length - 6 - size);
        return out.toByteArray();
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
