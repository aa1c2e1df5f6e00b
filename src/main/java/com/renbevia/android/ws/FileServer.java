/*
 * Runs a NanoHTTPD server on port 5555. Each GET reads the caller activity's current slot file
 * fully into memory and returns it as image/jpeg. Any other method gets a 400 status with the same
 * content type. The context passed to the constructor is cast to MainActivity on every GET to
 * supply the slot file.
 */
package com.renbevia.android.ws;

import android.content.Context;

import com.renbevia.android.MainActivity;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class FileServer extends NanoHTTPD {
    private Context callerContext;

    @Override
    public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters, Map<String, String> files) {

        FileInputStream fis = null;

        if ( Method.GET == method ) {

            try {
                // Read the current slot file fully into memory and serve it as a JPEG
                synchronized(((MainActivity) callerContext).GetCurrentFileSlot()) {

                    fis = new FileInputStream(((MainActivity) callerContext).GetCurrentFileSlot());

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] b = new byte[200000];
                    int bytesRead;

                    while ((bytesRead = fis.read(b)) != -1) {
                        bos.write(b, 0, bytesRead);
                    }

                    fis.close();
                    return newChunkedResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(bos.toByteArray()));

                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for any non-GET request and when reading the slot file failed. The body stream
        // is whatever fis holds at that point.
        return newChunkedResponse(Response.Status.BAD_REQUEST, "image/jpeg", fis);
    }

    public FileServer() {
        super(5555);
    }

    /**
     * The context must be a MainActivity, because serve casts it on every GET to find the slot
     * file.
     */
    public FileServer( Context context ) {
        super(5555);
        callerContext = context;
    }

}
