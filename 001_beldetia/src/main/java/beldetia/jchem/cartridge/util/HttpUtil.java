/*
 * Sends one HTTP request to a URL and returns the whole response body as bytes. The three-argument
 * form delegates with no body, so the connection keeps its default method. Passing a body switches
 * the request to PUT and writes the bytes before the response is read.
 */
package beldetia.jchem.cartridge.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    public static byte[] callUrl(String urlString, String username, String password) throws Exception {
        return callUrl(urlString, username, password, null);
    }

    public static byte [] callUrl(String urlString, String username, String password, byte[] contentToPut) throws Exception {
        System.err.println("url: " + urlString);
        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setAllowUserInteraction(false);
        // Only a non-null body turns the request into PUT; an empty array still counts as a body.
        if (contentToPut != null) {
            con.setRequestMethod("PUT");
        }
        if (username != null && password != null) {
            con.setRequestProperty("Authorization", "Basic " + BasicAuth.encode(username, password));
        }

        con.connect();

        if (contentToPut != null) {
            OutputStream out = con.getOutputStream();
            out.write(contentToPut);
            out.flush();
            out.close();
        }

        // Reads in 4096-byte chunks until read returns -1, holding the whole response in memory.
        InputStream in = con.getInputStream();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte buffer[] = new byte[4096];
        int readCount = in.read(buffer);
        while (readCount != -1) {
            bout.write(buffer, 0, readCount);
            readCount = in.read(buffer);
        }

        return bout.toByteArray();
    }
}
