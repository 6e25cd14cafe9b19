/*
 * Tests ManifestServiceImpl against a local HTTP server that serves one nine-byte body with a
 * fixed Last-Modified time and answers 304 to a conditional request at or after that time.
 * Manifest and file downloads both use this body. Signature tests make a fresh RSA key pair, sign
 * a manifest, and write the public key as a PEM file in the per-test temporary directory.
 */
package cs.ma.client.manifest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sonymobile.cs.generic.filedownload.DownloadableFileInfo;
import com.sonymobile.cs.generic.filedownload.FileDownloader;
import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.generic.security.InvalidSignatureException;
import com.sonymobile.swup.network.httpclient.api.CommunicationClient;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.apache.hc.client5.http.utils.DateUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestServiceImplTest
{
    /**
     * A whole number of seconds, so it survives the one-second resolution of HTTP dates and comes
     * back unchanged from the Last-Modified header.
     */
    private static final long LAST_MODIFIED = 1_700_000_000_000L;
    private static final byte[] BODY = "version=1".getBytes( StandardCharsets.UTF_8 );
    private static HttpServer aServer;
    private final ManifestServiceImpl aService = new ManifestServiceImpl();
    @TempDir
    Path aTempDir;
    private Path aManifest;
    private String aSignature;

    @BeforeAll
    static void startServer()
        throws IOException
    {
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server address.
        aServer = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        aServer.createContext( "/manifest", pExchange -> {
            String vSince = pExchange.getRequestHeaders().getFirst( "If-Modified-Since" );
            // A request dated at or after LAST_MODIFIED gets 304 with no body (length -1); a
            // missing header or an earlier date gets the full body.
            if ( vSince != null && DateUtils.parseStandardDate( vSince ).toEpochMilli() >= LAST_MODIFIED )
            {
                pExchange.sendResponseHeaders( 304, -1 );
            }
            else
            {
                pExchange.getResponseHeaders().add( "Last-Modified",
                        DateUtils.formatStandardDate( Instant.ofEpochMilli( LAST_MODIFIED ) ) );
                pExchange.sendResponseHeaders( 200, BODY.length );
                pExchange.getResponseBody().write( BODY );
            }
            pExchange.close();
        } );
        aServer.start();
    }

    @AfterAll
    static void stopServer()
    {
        aServer.stop( 0 );
    }

    private static URL url( String pPath )
        throws IOException
    {
        return new URL( "http://127.0.0.1:" + aServer.getAddress().getPort() + pPath );
    }

    @Test
    void downloadsManifestUnlessNotModifiedAndThrowsOn404()
        throws Exception
    {
        Path vDest = aTempDir.resolve( "manifest" );
        // With -1 no condition is sent, so the server answers 200 and the service should write the
        // body and return LAST_MODIFIED.
        assertEquals( LAST_MODIFIED, aService.downloadManifestFile( url( "/manifest" ), vDest, -1 ) );
        assertEquals( "version=1", Files.readString( vDest ) );

        // Overwriting the file lets the check below prove that the 304 path returns -1 and leaves
        // vDest untouched.
        Files.writeString( vDest, "local" );
        assertEquals( -1, aService.downloadManifestFile( url( "/manifest" ), vDest, LAST_MODIFIED ) );
        assertEquals( "local", Files.readString( vDest ) );

        // No context is registered for /missing, so HttpServer answers 404, which the service must
        // report as FileNotFoundException.
        assertThrows( FileNotFoundException.class, () -> aService.downloadManifestFile( url( "/missing" ), vDest, -1 ) );
    }

    @Test
    void downloadsAgainAfterClientReset()
        throws Exception
    {
        aService.resetCommunicationClient();
        assertEquals( LAST_MODIFIED, aService.downloadManifestFile( url( "/manifest" ), aTempDir.resolve( "m" ), -1 ) );
    }

    @Test
    void processInputStreamReportsFractionRead()
        throws IOException
    {
        List<Double> vReported = new ArrayList<>();
        // Over 4 bytes, read() takes 1 byte (0.25), read(byte[1]) one more (0.5), and
        // read(byte[4], 0, 4) gets only the last 2 (4/4 = 1.0), so each read form reports the
        // cumulative fraction once.
        InputStream vIn = new ManifestServiceImpl.ProcessInputStream( new ByteArrayInputStream( new byte[4] ), 4 )
                .addListener( vReported::add );
        vIn.read();
        vIn.read( new byte[1] );
        vIn.read( new byte[4], 0, 4 );
        assertEquals( List.of( 0.25, 0.5, 1.0 ), vReported );
    }

    private File downloadFile( FileDownloaderFactory pFactory, String pMD5 )
        throws IOException
    {
        File vDest = aTempDir.resolve( "a.bin" ).toFile();
        // Passes no signature, an empty key set and a null progress monitor, so the outcome turns
        // on the MD5 alone.
        aService.downloadFile( pFactory, "a.bin", url( "/manifest" ), BODY.length, vDest, pMD5, null, Set.of(), null );
        return vDest;
    }

    @Test
    void downloadsFileWithRightMD5()
        throws Exception
    {
        String vMD5 = HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( BODY ) );
        assertEquals( "version=1", Files.readString( downloadFile( new FileDownloaderFactory(), vMD5 ).toPath() ) );
    }

    @Test
    void downloadFileFailsOnWrongMD5OrNoDownloader()
    {
        // "00" is one byte and cannot equal the 16-byte MD5 of the body, so the download must
        // fail.
        assertThrows( IOException.class, () -> downloadFile( new FileDownloaderFactory(), "00" ) );

        // A factory that yields no downloader; the service must turn this into an IOException
        // whose message names the file.
        FileDownloaderFactory vNullFactory = new FileDownloaderFactory()
        {
            @Override
            public FileDownloader createFileDownloader( CommunicationClient pClient,
                    DownloadableFileInfo pInfo,
                    File pDestFile,
                    ProgressMonitor pMonitor,
                    Set<Path> pKeys )
            {
                return null;
            }
        };
        IOException vError = assertThrows( IOException.class, () -> downloadFile( vNullFactory, "00" ) );
        assertTrue( vError.getMessage().contains( "a.bin" ) );
    }

    private Set<Path> signManifest()
        throws Exception
    {
        KeyPairGenerator vGenerator = KeyPairGenerator.getInstance( "RSA" );
        vGenerator.initialize( 2048 );
        KeyPair vKeys = vGenerator.generateKeyPair();
        Signature vSigner = Signature.getInstance( "SHA256withRSA" );
        vSigner.initSign( vKeys.getPrivate() );
        aManifest = aTempDir.resolve( "manifest" );
        // The signed bytes are the manifest without its manifestSha256Signature line and without
        // the final newline, so verification passes only if verifyManifest rebuilds exactly these
        // bytes.
        vSigner.update( "version=1\nfile=a.bin".getBytes( StandardCharsets.UTF_8 ) );
        aSignature = Base64.getEncoder().encodeToString( vSigner.sign() );
        Files.writeString( aManifest, "version=1\nmanifestSha256Signature=" + aSignature + "\nfile=a.bin\n" );
        Path vKey = aTempDir.resolve( "key.pem" );
        // Written as PEM: the X.509-encoded public key in MIME Base64 lines between the BEGIN and
        // END PUBLIC KEY markers.
        Files.writeString( vKey, "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString( vKeys.getPublic().getEncoded() ) + "\n-----END PUBLIC KEY-----\n" );
        return Set.of( vKey );
    }

    @Test
    void verifiesManifestSignatureAndRemovesTemporaryFile()
        throws Exception
    {
        Set<Path> vKeys = signManifest();
        aService.verifyManifest( aManifest.toFile(), aSignature, vKeys );
        // verifyManifest is expected to leave no file at the manifest path with "tmp" appended.
        assertFalse( Files.exists( Path.of( aManifest + "tmp" ) ) );
    }

    @Test
    void verifyManifestRejectsChangedOrUnsignedManifest()
        throws Exception
    {
        Set<Path> vKeys = signManifest();
        // Changing a.bin to b.bin alters the signed content, so the unchanged signature must be
        // rejected.
        Files.writeString( aManifest, Files.readString( aManifest ).replace( "a.bin", "b.bin" ) );
        assertThrows( InvalidSignatureException.class, () -> aService.verifyManifest( aManifest.toFile(), aSignature, vKeys ) );

        Files.writeString( aManifest, "version=1\nfile=a.bin\n" );
        // A manifest without a signature line must give IOException; InvalidSignatureException
        // extends Exception, not IOException, so the two failures are told apart.
        assertThrows( IOException.class, () -> aService.verifyManifest( aManifest.toFile(), aSignature, vKeys ) );
    }
}
