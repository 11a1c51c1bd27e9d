/*
 * Sends an email address as a URL-encoded query parameter in a GET to
 * GetSendUserForgotPasswordMailFromIPhone, with no Authorization header. It returns the body with
 * its first and last characters removed. The stream and connection are released in finally.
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

public class GetSendUserForgotPasswordService
{
    private static final Logger log = LoggerFactory.getLogger(GetSendUserForgotPasswordService.class);

    public static String getUserForgotPasswordMail(String emailAddress) throws IOException
    {
        InputStream is = null;
        HttpURLConnection conn = null;
        try
        {
            // Encoding turns characters such as '+' and '@' into percent escapes, so the address
            // reaches the server unchanged rather than being read as query syntax.
            String request = "?emailAddress=" + URLEncoder.encode(emailAddress, "UTF-8");
            String url = Constants.SERVER_ROOT + "/BHMCWebAPI/User/GetSendUserForgotPasswordMailFromIPhone"
                    + request;
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // A non-200 code is only logged; codes of 400 and above make getInputStream throw
            // IOException.
            if (conn.getResponseCode() != 200)
            {
                log.debug("Requested Url : " + url + " :: Response code : " + conn.getResponseCode());
            }
            is = conn.getInputStream();
            // Stripping takes characters 1 to length-1. A body shorter than two characters makes
            // substring throw StringIndexOutOfBoundsException.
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
