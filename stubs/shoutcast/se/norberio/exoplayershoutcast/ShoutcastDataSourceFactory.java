/*
 * Stand-in for the Shoutcast metadata library (se.norberio.exoplayershoutcast), which no registry
 * serves: makes the ICY data sources that ExoPlayer reads the stream through.
 */
package se.norberio.exoplayershoutcast;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.Call;

public final class ShoutcastDataSourceFactory implements DataSource.Factory {

    private final Call.Factory callFactory;
    private final String userAgent;
    @Nullable
    private final TransferListener transferListener;
    private final ShoutcastMetadataListener metadataListener;

    public ShoutcastDataSourceFactory(Call.Factory callFactory, String userAgent,
            @Nullable TransferListener transferListener, ShoutcastMetadataListener metadataListener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.transferListener = transferListener;
        this.metadataListener = metadataListener;
    }

    @Override
    public DataSource createDataSource() {
        ShoutcastDataSource dataSource = new ShoutcastDataSource(callFactory, userAgent, metadataListener);
        if (transferListener != null) {
            dataSource.addTransferListener(transferListener);
        }
        return dataSource;
    }
}
