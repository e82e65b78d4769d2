// Stand-in for the maker's shared library (not available): reading text files whatever their encoding.
package thunderheadeng.io;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class TextFileEncoding {
    /**
     * A reader of the whole stream: UTF-16 or UTF-8 where a byte order mark says so, else UTF-8
     * when the bytes are valid UTF-8, else ISO-8859-1. The stream is read and closed here.
     */
    public static BufferedReader buildEncodeSafeReader(InputStream in) throws IOException {
        byte[] data;
        try (in) {
            data = in.readAllBytes();
        }
        Charset cs = StandardCharsets.UTF_8;
        int skip = 0;
        if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
            cs = StandardCharsets.UTF_16BE;
            skip = 2;
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
            cs = StandardCharsets.UTF_16LE;
            skip = 2;
        } else if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
            skip = 3;
        } else {
            try {
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
            } catch (CharacterCodingException e) {
                cs = StandardCharsets.ISO_8859_1;
            }
        }
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data, skip, data.length - skip), cs));
    }
}
