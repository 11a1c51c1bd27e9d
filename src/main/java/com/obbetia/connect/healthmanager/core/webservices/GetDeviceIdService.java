/*
 * Requests the id for a finalIdentifier from GetDeviceIdForDevice with a GET, sending software
 * type and release version as extra query parameters. It authenticates with an Authorization
 * header built from the identifier and access token. The body is returned with its first and last
 * characters removed. The stream and connection are released in finally.
 */
package com.obbetia.connect.healthmanager.core.webservices;

import com.obbetia.connect.healthmanager.core.util.Constants;
import com.obbetia.connect.healthmanager.core.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetDeviceIdService
{
    private static final Logger log = LoggerFactory.getLogger(GetDeviceIdService.class);

    public static String getDeviceIdForDevice(String finalIdentifier, String softwareType, String releaseVersion, String accessToken)
            throws IOException
    {
        InputStream is = null;
        HttpURLConnection conn = null;

        try
        {
            // Only finalIdentifier is URL-encoded. softwareType and releaseVersion are appended
            // verbatim, so callers must pass values that are already valid in a query string,
            // without spaces or '&'.
            String request = "?finalidentifier=" 
                            + URLEncoder.encode(finalIdentifier, "UTF-8") 
                            + "&SoftwareType=" 
                            + softwareType 
                            + "&ReleaseVersion=" 
                            + releaseVersion;
            String url = Constants.SERVER_ROOT + "/BHMCWebAPI/User/GetDeviceIdForDevice" + request;
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            // Fields are joined with '#' and the identifier is used unencoded. Identifier "u1" and
            // token "t9" give "Android#u1#t9".
            conn.setRequestProperty("Authorization", "Android#" + finalIdentifier + "#" + accessToken);
            conn.setDoInput(true);
            conn.connect();
            if (conn.getResponseCode() != 200)
            {
                log.debug("Requested Url : " + url + " :: Response code : " + conn.getResponseCode());
            }
            is = conn.getInputStream();
            // Stripping takes characters 1 to length-1, so a body of "42" with its quotes (4
            // characters) yields 42. A body shorter than two characters makes substring throw
            // StringIndexOutOfBoundsException.
            String content = Utilities.readInputStream(is);
            // strip the enclosing quotes of the returned value
            return content.toString().substring(1, content.toString().length() - 1);
        }
        finally
        {
            if (is != null)
            {
                is.close();
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }
}
