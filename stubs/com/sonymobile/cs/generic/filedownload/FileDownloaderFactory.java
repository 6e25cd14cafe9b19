// Stand-in for the maker's file download library.
package com.sonymobile.cs.generic.filedownload;

import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.swup.network.httpclient.api.CommunicationClient;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;

public class FileDownloaderFactory
{
    public FileDownloader createFileDownloader( CommunicationClient pCommunicationClient,
            DownloadableFileInfo pFileInfo,
            File pDestFile,
            ProgressMonitor pProgressMonitor,
            Set<Path> pPublicKeyPaths )
    {
        return new FileDownloader( pCommunicationClient, pFileInfo, pDestFile, pPublicKeyPaths );
    }
}
