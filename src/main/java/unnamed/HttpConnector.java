/*
 * Opens an HttpURLConnection for a URL with five-second connect and read timeouts, storing it in
 * one static field that every new instance replaces.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnector implements Page
{
  public static HttpURLConnection connection = null;
  private int timeoutMillis = 5000;
    HttpConnector(String url)
    {
        try{
           URL url0 = new URL(url);
           connection = (HttpURLConnection) url0.openConnection();
           connection.setConnectTimeout(timeoutMillis);
	   connection.setReadTimeout(timeoutMillis);
        }
        catch(Exception e){}
  }
}
