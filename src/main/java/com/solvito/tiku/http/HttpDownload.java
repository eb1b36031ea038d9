/*
 * Each getBytes call opens a new connection with 10-second connect and read limits, reads the
 * whole body into memory and disconnects whatever the outcome; getContent decodes those same
 * bytes.
 */
package com.solvito.tiku.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// A GET of one URL; getContent gives the body as UTF-8 text, getBytes as it came. Both throw when
// the call fails.
public class HttpDownload {
    private final String url;

    public HttpDownload(String url) {
        this.url = url;
    }

    public String getContent() throws IOException {
        return new String(getBytes(), "UTF-8");
    }

    public byte[] getBytes() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            // Any code other than 200, including other 2xx codes, is thrown as an IOException
            // naming the code and the URL.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // read gives -1 at the end of the body, and each pass copies just the n bytes
                // read.
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }
}
