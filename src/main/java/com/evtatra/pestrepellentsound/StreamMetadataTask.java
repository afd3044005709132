/*
 * Fetches the status page at /7.html on the stream's own protocol, host and port, strips its HTML
 * tags and parses the text as a ShoutcastStatus, which onPostExecute hands to the listener. Any
 * failure is reported through onMessage with a negative code and still yields
 * ShoutcastStatus.empty(), so the listener's onStatus is reached on success and failure alike.
 */
package com.evtatra.pestrepellentsound;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, /7.html on the stream's own server, and parses it.
 */
class StreamMetadataTask extends MetadataTask<String, ShoutcastStatus>
{
    private final DownloadListener listener;

    StreamMetadataTask(DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls)
    {
        // Only the first URL is used; any others are ignored.
        String url = urls[0];
        String page;
        try
        {
            URL stream = new URL(url);
            // A stream at host:8000/stream gives host:8000/7.html. A URL with no port keeps port
            // -1, which selects the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder text = new StringBuilder();
                // Lines are joined with no separator, so a page split over several lines reads as
                // one status line.
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    text.append(line);
                }
                reader.close();
                page = text.toString();
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e)
        {
            // -1: the page could not be fetched.
            listener.onMessage(url, -1);
            return ShoutcastStatus.empty();
        }
        // The tag-stripping regex turns "<body>12,1,…</body>" into "12,1,…". A non-numeric field
        // throws NumberFormatException, which is an IllegalArgumentException and so also ends in
        // -3.
        try
        {
            // The status line may come wrapped in HTML.
            return ShoutcastStatus.parse(page.replaceAll("<[^>]*>", "").trim());
        }
        catch (IllegalArgumentException e)
        {
            // -3: the page is not a status line.
            listener.onMessage(url, -3);
            return ShoutcastStatus.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status)
    {
        listener.onStatus(status);
    }
}
