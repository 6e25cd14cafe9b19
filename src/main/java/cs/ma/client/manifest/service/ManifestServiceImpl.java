/*
 * Fetches a manifest over HTTP with a conditional request, downloads a checksummed file through a
 * supplied downloader factory, and checks a manifest's SHA-256 signature after stripping its
 * signature line. Both download methods use one shared communication client. They and
 * resetCommunicationClient are synchronized on the instance, so the client is never swapped during
 * a transfer. The client is built at construction and rebuilt whenever a
 * CheckServerConnectionEvent arrives. verifyManifest writes a temporary copy beside the manifest
 * and deletes it before it returns or throws. A nested stream wrapper reports read progress as a
 * fraction to registered listeners.
 */
package cs.ma.client.manifest.service;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.bytes.ByteUtils;
import com.sonymobile.cs.generic.filedownload.DownloadableFileInfo;
import com.sonymobile.cs.generic.filedownload.FileDownloader;
import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.filedownload.FilePartInfo;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.cs.generic.security.Signature;
import com.sonymobile.cs.generic.servicelookup.LookupServices;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.eventservice.api.Event;
import com.sonymobile.cs.ma.client.eventservice.api.EventListener;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;
import com.sonymobile.cs.ma.client.eventservice.api.communication.CheckServerConnectionEvent;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;
import com.sonymobile.swup.network.httpclient.CommunicationClientFactory;
import com.sonymobile.swup.network.httpclient.api.CommunicationClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.utils.DateUtils;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.message.StatusLine;
import org.apache.hc.core5.io.Closer;

import swup.ma.client.updateapplicationhandler.UACommunicationConfiguration;

class ManifestServiceImpl
    implements ManifestService
{
    private static final LoggerInterface aLogger = LoggingHandler.createLogger();
    /**
     * Replaced, not mutated, by resetCommunicationClient, and read only inside synchronized
     * methods of this class.
     */
    private CommunicationClient aCommunicationClient;

    /**
     * Creates the service and add listeners
     */
    public ManifestServiceImpl()
    {
        aCommunicationClient = CommunicationClientFactory.getInstance().createCommunicationClient( new UACommunicationConfiguration( PreferenceStorageProvider.getStorageService() ) );

        // If no EventService is found, no listener is added, and the client is then replaced only
        // by direct calls to resetCommunicationClient.
        getEventService().ifPresent( pEventService -> pEventService.addEventListener( new EventListener()
        {
            @Override
            public void handleEvent( Event pEvent )
            {
                // On a check server connection event, create a new http
                // client (also shutdown the old one).
                if ( pEvent instanceof CheckServerConnectionEvent )
                {
                    // Because the reset is synchronized, it waits for any running download on this
                    // instance to finish before the client is replaced.
                    resetCommunicationClient();
                }
            }
        }, CheckServerConnectionEvent.class ) );
    }

    @Override
    public synchronized void downloadFile( FileDownloaderFactory pDownloaderFactory,
            String pFileName,
            URL pSourceUrl,
            long pLength,
            File pDestFile,
            String pMD5,
            String pSha256Signature,
            Set<Path> pPublicKeyPaths,
            ProgressMonitor pProgressMonitor )
        throws IOException
    {
        // Build the list of file parts
        List<FilePartInfo> vFilePartInfos = new ArrayList<FilePartInfo>();
        // The whole file is described as a single part of pLength bytes. The same decoded MD5
        // bytes serve as both the part checksum and the file checksum.
        byte[] vMD5ByteArray = ByteUtils.decodeHex( pMD5 );
        vFilePartInfos.add( new FilePartInfo( pSourceUrl, pLength, vMD5ByteArray ) );

        DownloadableFileInfo vDownloadInfo = new DownloadableFileInfo.DownloadableFileInfoBuilder( pFileName, vFilePartInfos,
                DownloadableFileInfo.ChecksumType.CHECKSUM_TYPE_MD5 ).md5( vMD5ByteArray )
                .sha256Signature( pSha256Signature ).build();

        // The download runs inside this synchronized call, so a reset cannot shut this client down
        // mid-transfer.
        FileDownloader vFileDownloader = pDownloaderFactory.createFileDownloader(
                aCommunicationClient,
                vDownloadInfo,
                pDestFile,
                pProgressMonitor,
                pPublicKeyPaths );
        // A factory that cannot build a downloader returns null here, and that case becomes an
        // IOException naming the file and the source URL.
        if ( vFileDownloader != null )
        {
            vFileDownloader.download();
        }
        else
        {
            String vErrMsg = "Failed to create FileDownloader for file: " + pFileName + " from: "
                    + pSourceUrl.toString() + " (got null)";
            throw new IOException( vErrMsg );
        }

    }

    @Override
    public synchronized long downloadManifestFile( URL pURL, Path pDestPath, long pIfModifiedSince )
        throws IOException
    {
        // The finally block undoes this binding, so every exit path removes it, including thrown
        // exceptions.
        aLogger.bindToAllSessions();

        HttpGet vGet = null;
        HttpEntity vEntity = null;
        ClassicHttpResponse vHttpResponse = null;
        // Stays -1 unless a 200 response carries a Last-Modified header, so callers get -1 for a
        // 304, for unexpected codes and for a malformed URL.
        long vLastModified = -1;

        try
        {

            vGet = new HttpGet( pURL.toURI() );
            // -1 means no earlier timestamp. Any other value is epoch milliseconds, formatted as
            // an HTTP date, so the server can answer 304 when the manifest is unchanged.
            if ( pIfModifiedSince != -1 )
            {
                vGet.setHeader( new BasicHeader( HttpHeaders.IF_MODIFIED_SINCE, DateUtils
                        .formatStandardDate( DateUtils.toInstant( new Date( pIfModifiedSince ) ) ) ) );
            }
            aLogger.debug( String.format( "Executing: %s", vGet.getUri().toString() ) );
            vHttpResponse = aCommunicationClient.executeUri( vGet );
            aLogger.debug( "Response: " + new StatusLine( vHttpResponse ) );

            final int vResponseCode = vHttpResponse.getCode();

            if ( vResponseCode == HttpURLConnection.HTTP_OK )
            {
                // A 200 without this header still writes the file but returns -1.
                Header vHeader = vHttpResponse.getFirstHeader( HttpHeaders.LAST_MODIFIED );
                if ( vHeader != null )
                {
                    vLastModified = DateUtils.parseStandardDate( vHeader.getValue() ).toEpochMilli();
                }

                vEntity = vHttpResponse.getEntity();
                if ( vEntity == null )
                {
                    throw new IOException( "There's no body in the HTTP response" );
                }
                else
                {
                    try ( InputStream vInputStream = vEntity.getContent() )
                    {
                        if ( vInputStream == null )
                        {
                            throw new IOException( "Could not get Input stream from HTTP response" );
                        }
                        // REPLACE_EXISTING overwrites an earlier manifest at the destination. On a
                        // 304 this branch is skipped and the old file stays.
                        Files.copy( vInputStream, pDestPath, StandardCopyOption.REPLACE_EXISTING );
                    }
                }
            }
            else if ( vResponseCode == HttpURLConnection.HTTP_NOT_FOUND )
            {
                throw new FileNotFoundException( "Manifest could not be found (404)" );
            }
            else if ( vResponseCode != HttpURLConnection.HTTP_NOT_MODIFIED )
            {
                // Other statuses are only logged, and the method returns -1 without touching
                // pDestPath or throwing.
                aLogger.debug( "Version check against server returned unexpected status code [" + vResponseCode + "]." );
            }

        }
        catch ( URISyntaxException vURISyntaxException )
        {
            // A URL that cannot become a URI is logged and swallowed, so the caller sees -1 just
            // as for an unchanged manifest.
            aLogger.debug( "Manifest URL was incorrect: " + pURL.toString(), vURISyntaxException );
        }
        finally
        {
            // Cleanup releases the request, drains any unread body, closes the response and then
            // unbinds logging. Each step is guarded because an early failure can leave any of
            // these null.
            if ( vGet != null )
            {
                vGet.reset();
            }
            if ( vEntity != null )
            {
                EntityUtils.consumeQuietly( vEntity );
            }
            if ( vHttpResponse != null )
            {
                Closer.closeQuietly( vHttpResponse );
            }
            aLogger.removeSessionBindings();
        }
        return vLastModified;
    }

    @Override
    public void verifyManifest( File pManifestFile,
            String pManifestSha256Signature,
            Set<Path> pPublicKeys )
        throws IOException, InvalidSignatureException
    {
        String vSignatureError = null;
        Optional<Path> vTmpManifestPath = Optional.empty();
        try
        {
            vTmpManifestPath = Optional.of( removeSignatureLine( pManifestFile.toPath() ) );
            // The signature covers the manifest without its own signature line, so verification
            // runs against the stripped temporary copy.
            if ( !Signature.verify( vTmpManifestPath.get(),
                    pManifestSha256Signature,
                    pPublicKeys,
                    Signature.SignatureAlgorithm.SIGNATURE_ALGORITHM_SHA256 ) )
            {
                // A false result is recorded here rather than thrown, so that the temporary file
                // is deleted first. The InvalidSignatureException is thrown below.
                vSignatureError = "Could not verify the signature of the manifest: " + pManifestFile.getName();
            }
        }
        catch ( SignatureException | InvalidKeyException | NoSuchProviderException | NoSuchAlgorithmException
                | IOException vSignatureException )
        {
            // Crypto and I/O failures, including a manifest with no signature line, surface as
            // IOException rather than InvalidSignatureException. This lets callers tell an
            // unverifiable input from a wrong signature.
            vSignatureError = "Error occured when validating signature for the manifest file: "
                    + pManifestFile.getName() + ". Error message: " + vSignatureException.getMessage();
            aLogger.trace( "Could not verify SHA-256 signature", vSignatureException );
            throw new IOException( vSignatureError, vSignatureException );
        }
        finally
        {
            // Empty when removeSignatureLine threw, so nothing is deleted in that case.
            if ( vTmpManifestPath.isPresent() )
            {
                Files.delete( vTmpManifestPath.get() );
            }
        }

        if ( vSignatureError == null )
        {
            aLogger.info( "The SHA-256 signature was correct..." );
        }
        else
        {
            aLogger.error( "Throwing InvalidSignatureException. Wrong public key? Client too old? Man in the middle?" );
            throw new InvalidSignatureException( "Invalid signature: " + vSignatureError );
        }
    }

    /**
     * Writes a copy of the manifest without its signature line and returns the copy's path. The
     * file is read twice: first to find a line containing the marker text, then to keep only lines
     * that do not contain that whole line, so exact repeats of it are dropped too. Kept lines are
     * joined with \n and the trailing separator is removed, so kept lines a, b, c become "a\nb\nc"
     * with no final newline.
     */
    private static Path removeSignatureLine( Path pPath )
        throws IOException
    {
        StringBuilder vStringBuilder = new StringBuilder();
        try ( Stream<String> vFindSignatureLines = Files.lines( pPath ) )
        {
            // A manifest without the marker text fails here with IOException before any file is
            // written.
            String vLineToRemove = vFindSignatureLines.filter( vLine -> vLine
                    .indexOf( "manifestSha256Signature" ) != -1 ).findAny()
                    .orElseThrow( () -> new IOException( "Could not find manifest signature" ) );

            try ( Stream<String> vWriteNewFile = Files.lines( pPath ); )
            {
                vWriteNewFile.filter( vLine -> vLine.indexOf( vLineToRemove ) == -1 )
                        .forEachOrdered( vLine -> vStringBuilder.append( vLine + "\n" ) );
            }
        }
        if ( vStringBuilder.length() > 0 )
        {
            //remove last row separator
            vStringBuilder.delete( vStringBuilder.length() - 1, vStringBuilder.length() );
        }

        // The copy sits beside the original with "tmp" appended to the full name, so /data/m.xml
        // becomes /data/m.xmltmp. Files.write replaces an existing file of that name.
        Path vTmpPath = new File( pPath.toFile().getAbsolutePath() + "tmp" ).toPath();
        Files.write( vTmpPath, vStringBuilder.toString().getBytes( StandardCharsets.UTF_8 ) );

        return vTmpPath;
    }

    /**
     * Shuts down the old client before creating its replacement. Being synchronized with both
     * download methods means neither sees the client change mid-call.
     */
    final synchronized void resetCommunicationClient()
    {
        aLogger.debug( "Resetting ManifestService communication client" );
        aCommunicationClient.shutdown();
        aCommunicationClient = CommunicationClientFactory.getInstance().createCommunicationClient( new UACommunicationConfiguration( PreferenceStorageProvider.getStorageService() ) );
        aLogger.debug( "Reset of ManifestService communication client done" );
    }

    /**
     * @return the EventService
     */
    private Optional<EventService> getEventService()
    {
        // A null lookup result becomes an empty Optional, which makes the constructor skip
        // listener registration.
        return Optional.ofNullable( LookupServices.getServiceFromBundle( this.getClass(), EventService.class ) );
    }

    /**
     * Wraps a stream and, after reads and skips, tells listeners the fraction of pLength consumed
     * so far. For example, 250 bytes read of 1000 gives 0.25, and the fraction exceeds 1.0 if the
     * stream is longer than announced.
     */
    public static class ProcessInputStream
        extends InputStream
    {
        private InputStream aIS;
        private int aLength;
        private int aSumRead;
        private List<Listener> aListeners;
        private double aPercent;

        public ProcessInputStream( InputStream pInputStream, int pLength )
            throws IOException
        {
            aIS = pInputStream;
            aListeners = new ArrayList<ManifestServiceImpl.Listener>();
            aSumRead = 0;
            aLength = pLength;
        }

        @Override
        public int read( byte[] b )
            throws IOException
        {
            int readCount = aIS.read( b );
            evaluatePercent( readCount );
            return readCount;
        }

        @Override
        public int read( byte[] b, int off, int len )
            throws IOException
        {
            int readCount = aIS.read( b, off, len );
            evaluatePercent( readCount );
            return readCount;
        }

        @Override
        public long skip( long n )
            throws IOException
        {
            // Skipped bytes count as consumed, so progress advances even though no data reached
            // the caller.
            long skip = aIS.skip( n );
            evaluatePercent( skip );
            return skip;
        }

        @Override
        public int read()
            throws IOException
        {
            int read = aIS.read();
            // Only a real byte advances the count, and at end of stream this method does not
            // notify listeners.
            if ( read != -1 )
            {
                evaluatePercent( 1 );
            }
            return read;
        }

        /**
         * Returns this so that listeners can be chained onto the new stream.
         */
        public ProcessInputStream addListener( Listener pListener )
        {
            aListeners.add( pListener );
            return this;
        }

        private void evaluatePercent( long pReadCount )
        {
            // -1 marks end of stream. The total is left unchanged, but listeners are still
            // notified with the last fraction.
            if ( pReadCount != -1 )
            {
                aSumRead += pReadCount;
                // Multiplying by 1.0 forces floating-point division. Integer division would turn
                // every fraction below 1 into 0.
                aPercent = aSumRead * 1.0 / aLength;
            }
            notifyListener();
        }

        private void notifyListener()
        {
            for ( Listener vListener : aListeners )
            {
                vListener.process( aPercent );
            }
        }
    }

    public interface Listener
    {
        /**
         * Receives the consumed fraction, normally from 0.0 to 1.0, after a read or skip.
         */
        void process( double pPercent );
    }
}
