// Stand-in for the maker's file download library: gets the parts in order into the
// file, checking each part's MD5 and, when given, the file's signature.
package com.sonymobile.cs.generic.filedownload;

import com.sonymobile.cs.generic.security.Signature;
import com.sonymobile.swup.network.httpclient.api.CommunicationClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Set;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class FileDownloader
{
    private final CommunicationClient aCommunicationClient;
    private final DownloadableFileInfo aFileInfo;
    private final File aDestFile;
    private final Set<Path> aPublicKeyPaths;

    FileDownloader( CommunicationClient pCommunicationClient,
            DownloadableFileInfo pFileInfo,
            File pDestFile,
            Set<Path> pPublicKeyPaths )
    {
        aCommunicationClient = pCommunicationClient;
        aFileInfo = pFileInfo;
        aDestFile = pDestFile;
        aPublicKeyPaths = pPublicKeyPaths;
    }

    public void download()
        throws IOException
    {
        try
        {
            try ( OutputStream vOut = Files.newOutputStream( aDestFile.toPath() ) )
            {
                for ( FilePartInfo vPart : aFileInfo.aParts )
                {
                    byte[] vBytes;
                    try ( ClassicHttpResponse vResponse = aCommunicationClient.executeUri( new HttpGet( vPart.aUrl.toURI() ) ) )
                    {
                        if ( vResponse.getCode() != HttpURLConnection.HTTP_OK )
                        {
                            throw new IOException( "Download of " + vPart.aUrl + " failed: " + vResponse.getCode() );
                        }
                        vBytes = EntityUtils.toByteArray( vResponse.getEntity() );
                    }
                    if ( !MessageDigest.isEqual( vPart.aMD5, MessageDigest.getInstance( "MD5" ).digest( vBytes ) ) )
                    {
                        throw new IOException( "MD5 mismatch for " + vPart.aUrl );
                    }
                    vOut.write( vBytes );
                }
            }
            if ( aFileInfo.aSha256Signature != null && !Signature.verify( aDestFile.toPath(),
                    aFileInfo.aSha256Signature,
                    aPublicKeyPaths,
                    Signature.SignatureAlgorithm.SIGNATURE_ALGORITHM_SHA256 ) )
            {
                throw new IOException( "Invalid SHA-256 signature of " + aFileInfo.aFileName );
            }
        }
        catch ( URISyntaxException | GeneralSecurityException vException )
        {
            throw new IOException( vException );
        }
    }
}
