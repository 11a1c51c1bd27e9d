/*
 * POSTs a caller-built JSON payload to DownloadDataForDownloadOnlyTables and returns the response
 * body. It is the only service here called on an instance rather than statically. Connect and read
 * timeouts are both 60 seconds. A 400 reply is read from the error stream, while other codes of
 * 400 and above make getInputStream throw IOException. Cleanup in finally closes whichever of the
 * output stream, input stream and connection are still open.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDownloadOnlyTables
{
    private static final Logger log = LoggerFactory.getLogger(GetDownloadOnlyTables.class);

    /**
     * Instance method; the class has no per-instance state, so one object can serve repeated
     * calls.
     */
    public String callWebErvice(String url_payload) throws IOException
    {
        InputStream is = null;
        DataOutputStream os = null;
        HttpURLConnection conn = null;
        String response = "";

        try
        {
            String url = Constants.SERVER_ROOT + "/BHMCWebAPI/Synchronization/"
                    + "DownloadDataForDownloadOnlyTables/";
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.connect();
            os = new DataOutputStream(conn.getOutputStream());
            // The payload is written as given, so the caller must supply the complete JSON text.
            os.write(url_payload.getBytes());
            os.flush();
            os.close();
            // Nulling the reference marks the stream as closed. The finally block then closes it
            // only when writing failed before this line.
            os = null;
            if (conn.getResponseCode() != 200)
            {
                log.debug("Requested Url : " + url + " :: Response code : "
                        + conn.getResponseCode());
            }
            // Reading 400 from the error stream returns the server's error body instead of
            // throwing.
            if (conn.getResponseCode() == 400)
            {
                is = conn.getErrorStream();
            }
            else
            {
                is = conn.getInputStream();
            }
            response = Utilities.readInputStream(is);
            conn.disconnect();
        }
        finally
        {
            // A failure closing the output stream is logged and swallowed. This keeps it from
            // replacing the exception that interrupted the write, and lets cleanup go on to the
            // input stream and connection.
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    log.debug("Output stream close failed", e);
                }
            }
            if (is != null)
            {
                is.close();
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return response;
    }
}
