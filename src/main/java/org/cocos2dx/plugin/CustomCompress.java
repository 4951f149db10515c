/*
 * Converts whole byte arrays to and from zlib streams in memory. Each call creates its own
 * Deflater or Inflater and ends it, so nothing is shared between calls.
 */
package org.cocos2dx.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib (RFC 1950) compression of voice recordings: uploads are deflated, downloads inflated.
 */
public class CustomCompress {

    public static byte[] zlibDeflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // Starting capacity only; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Throws IOException when the data is not a whole zlib stream.
     */
    public static byte[] zlibInflate(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 64);
        byte[] buffer = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero output while the inflater wants more input or a dictionary means the data
                // ended early; without this check the loop would never finish.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated or invalid zlib data");
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            // Ends the inflater on every path, freeing its native memory even when an exception is
            // thrown.
            inflater.end();
        }
        return out.toByteArray();
    }
}
