package com.evvania.android.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class IOUtils {
    /**
     * Reads the whole stream with the platform default charset. An empty stream gives "". The
     * stream is left open for the caller to close.
     */
    public static String convertStreamToString(InputStream is) {
        // "\\A" matches only the start of input, so the whole stream is one token
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Copies in 1 KB chunks until read returns -1. It flushes output but closes neither stream.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
    }
}
