package ixlatia.ncsmusic.ncsmusicplayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its status page, {@code /7.html} at the stream URL's scheme, host
 * and port. The page's body is one line:
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * Every run ends in {@link ResultListener#onResult}, with {@link LoadResult#empty()} when the lookup
 * failed; a failure is reported first through {@link ResultListener#onError}.
 */
public class MetadataLookupTask extends TrackInfoTask<String, LoadResult> {
    /** The answer has no html body: it is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** No answer: the server could not be reached or the connection broke. */
    static final int ERROR_NO_ANSWER = -2;
    /** The page's body is not the status line. */
    static final int ERROR_BAD_STATUS_LINE = -3;

    private static final int MAX_PAGE_BYTES = 8192;
    private static final int TIMEOUT_MS = 10000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)",
            Pattern.CASE_INSENSITIVE);

    /** Receives the status of a stream, on the main thread. */
    public interface ResultListener {
        void onResult(LoadResult result);

        /**
         * The lookup of {@code uri}, the stream URI the task was given, failed. Codes -1 and -3: the
         * server answered with something that is not a usable status page; -2: no answer; a positive
         * code is the HTTP status of the answer.
         */
        void onError(String uri, int code);
    }

    private final ResultListener listener;
    private String uri;
    private int errorCode;

    public MetadataLookupTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        uri = params[0];
        try {
            return parse(fetchStatusPage(uri));
        } catch (StatusException e) {
            errorCode = e.code;
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_NO_ANSWER;
        }
        return LoadResult.empty();
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (errorCode != 0) {
            listener.onError(uri, errorCode);
        }
        listener.onResult(result);
    }

    private static String fetchStatusPage(String streamUri) throws IOException, StatusException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Servers send the audio itself to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new StatusException(code);
            }
            // At most MAX_PAGE_BYTES are read, so a stream sent in place of the page ends too.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String type = connection.getContentType();
            Matcher charset = CHARSET.matcher(type != null ? type : "");
            return new String(bytes.toByteArray(),
                    charset.find() ? Charset.forName(charset.group(1)) : Charset.forName("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static LoadResult parse(String page) throws StatusException {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            throw new StatusException(ERROR_NOT_STATUS_PAGE);
        }
        // The song title is the rest of the line and may hold commas.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            throw new StatusException(ERROR_BAD_STATUS_LINE);
        }
        try {
            return new LoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            throw new StatusException(ERROR_BAD_STATUS_LINE);
        }
    }

    private static final class StatusException extends Exception {
        final int code;

        StatusException(int code) {
            this.code = code;
        }
    }
}
