package com.zenvolio.games.g2048.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * Reads the whole stream as UTF-8 and closes it; a null stream gives "".
     */
    public static String toString(InputStream inputStream) throws IOException {
        // A null stream gives "" without error.
        if (inputStream == null) {
            return "";
        }
        // The stream is closed even when reading fails, so the caller must not reuse it.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
