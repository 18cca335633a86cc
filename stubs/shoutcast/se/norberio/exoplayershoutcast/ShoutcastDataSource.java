/*
 * Stand-in for the Shoutcast metadata library (se.norberio.exoplayershoutcast), which no registry
 * serves: reads a stream over OkHttp asking for ICY metadata, hands ExoPlayer the audio without the
 * metadata blocks that come every icy-metaint bytes, and reports each block's StreamTitle. A
 * response without icy-metaint (an HLS playlist or segment) passes through untouched.
 */
package se.norberio.exoplayershoutcast;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

final class ShoutcastDataSource extends BaseDataSource {

    private static final String METAINT = "icy-metaint";
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);
    private static final String ARTIST_SEPARATOR = " - ";

    private final Call.Factory callFactory;
    private final String userAgent;
    private final ShoutcastMetadataListener listener;

    @Nullable
    private DataSpec dataSpec;
    @Nullable
    private Response response;
    private BufferedSource source;
    private Map<String, List<String>> headers;
    private String show;
    private int metadataInterval;
    private int bytesUntilMetadata;

    ShoutcastDataSource(Call.Factory callFactory, String userAgent, ShoutcastMetadataListener listener) {
        super(true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        transferInitializing(dataSpec);
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString())
                .header("User-Agent", userAgent)
                .header("Icy-MetaData", "1");
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            request.header("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length == C.LENGTH_UNSET ? "" : dataSpec.position + dataSpec.length - 1));
        }
        Response response = callFactory.newCall(request.build()).execute();
        headers = response.headers().toMultimap();
        if (!response.isSuccessful()) {
            byte[] body = response.body().bytes();
            response.close();
            throw new HttpDataSource.InvalidResponseCodeException(
                    response.code(), response.message(), headers, dataSpec, body);
        }
        this.response = response;
        // The blocks are stripped here, so ExoPlayer must not see the interval and strip again.
        headers.remove(METAINT);
        String interval = response.header(METAINT);
        metadataInterval = interval == null ? 0 : Integer.parseInt(interval.trim());
        bytesUntilMetadata = metadataInterval;
        show = response.header("icy-name");
        source = response.body().source();
        transferStarted(dataSpec);
        long length = response.body().contentLength();
        return metadataInterval > 0 || length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (metadataInterval > 0 && bytesUntilMetadata == 0) {
            if (source.exhausted()) {
                return C.RESULT_END_OF_INPUT;
            }
            readMetadata(source.readString((source.readByte() & 0xff) * 16L, StandardCharsets.UTF_8));
            bytesUntilMetadata = metadataInterval;
        }
        int read = source.read(buffer, offset,
                metadataInterval > 0 ? Math.min(readLength, bytesUntilMetadata) : readLength);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesUntilMetadata -= read;
        bytesTransferred(read);
        return read;
    }

    private void readMetadata(String block) {
        Matcher matcher = STREAM_TITLE.matcher(block);
        if (!matcher.find()) {
            return;
        }
        String title = matcher.group(1);
        int separator = title.indexOf(ARTIST_SEPARATOR);
        listener.onMetadataReceived(separator < 0
                ? new Metadata(null, title, show)
                : new Metadata(title.substring(0, separator), title.substring(separator + ARTIST_SEPARATOR.length()), show));
    }

    @Nullable
    @Override
    public Uri getUri() {
        return response == null ? null : dataSpec.uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? super.getResponseHeaders() : headers;
    }

    @Override
    public void close() {
        if (response != null) {
            response.close();
            response = null;
            transferEnded();
        }
    }
}
