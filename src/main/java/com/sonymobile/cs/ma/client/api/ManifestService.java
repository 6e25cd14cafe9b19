/*
 * Declares the manifest operations: downloading one file checked against an MD5 and an optional
 * SHA-256 signature under a set of public key files, fetching a manifest conditionally, and
 * verifying a manifest's signature.
 */
package com.sonymobile.cs.ma.client.api;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.generic.security.InvalidSignatureException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Set;

public interface ManifestService
{
    void downloadFile( FileDownloaderFactory pDownloaderFactory,
            String pFileName,
            URL pSourceUrl,
            long pLength,
            File pDestFile,
            String pMD5,
            String pSha256Signature,
            Set<Path> pPublicKeyPaths,
            ProgressMonitor pProgressMonitor )
        throws IOException;

    /**
     * pIfModifiedSince is in epoch milliseconds, or -1 in the tests for no condition; they expect
     * the Last-Modified time back after a download and -1 when the server reports no change.
     */
    long downloadManifestFile( URL pURL, Path pDestPath, long pIfModifiedSince )
        throws IOException;

    void verifyManifest( File pManifestFile,
            String pManifestSha256Signature,
            Set<Path> pPublicKeys )
        throws IOException, InvalidSignatureException;
}
