/*
 * Sends a map of user details as a JSON POST to the given address and returns the response body as
 * UTF-8 text. The payload is built before the connection is opened, written through the
 * connection's output stream, and the answer is read back through Utilities.readInputStream. The
 * finally block closes the streams and disconnects, even when a step throws.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.google.gson.GsonBuilder;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts the details of a user account (PostCreateNewUser) as JSON and returns the server's
 * answer, which callers read as PostCreateNewUserDetails.
 */
public class PostCreateNewUserService
{
    private static final Logger log = LoggerFactory.getLogger(PostCreateNewUserService.class);

    /**
     * The streams and the connection are declared outside the try so that finally can release
     * whichever of them were opened. An IOException from connecting, writing or reading is not
     * caught here and reaches the caller.
     */
    public String callWebErvice(String url, Map<Object, Object> userDetails) throws IOException
    {
        InputStream is = null;
        DataOutputStream os = null;
        HttpURLConnection conn = null;
        String response = "";

        try
        {
            // null values are sent too, as the map names them (e.g. KeyIdentifier)
            String payload = new GsonBuilder().serializeNulls().create().toJson(userDetails);
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            // Allows 60 seconds to connect. No read timeout is set in this method.
            conn.setConnectTimeout(60000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.connect();
            os = new DataOutputStream(conn.getOutputStream());
            os.write(payload.getBytes("UTF-8"));
            os.flush();
            os.close();
            // A status other than 200 is only logged. For error statuses (4xx/5xx)
            // HttpURLConnection's getInputStream throws an IOException, so such a call ends with
            // the exception rather than with a body.
            if (conn.getResponseCode() != 200)
            {
                log.debug("Requested Url : " + url + " :: Response code : " + conn.getResponseCode());
            }
            is = conn.getInputStream();
            response = Utilities.readInputStream(is);
            conn.disconnect();
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (os != null)
                {
                    os.close();
                }
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }
        return response;
    }
}
