// Stand-in for the maker's file download library: a file made of parts.
package com.sonymobile.cs.generic.filedownload;

import java.util.List;

public class DownloadableFileInfo
{
    public enum ChecksumType
    {
        CHECKSUM_TYPE_MD5
    }

    String aFileName;
    List<FilePartInfo> aParts;
    byte[] aMD5;
    String aSha256Signature;

    public static class DownloadableFileInfoBuilder
    {
        private final DownloadableFileInfo aInfo = new DownloadableFileInfo();

        public DownloadableFileInfoBuilder( String pFileName, List<FilePartInfo> pParts, ChecksumType pChecksumType )
        {
            aInfo.aFileName = pFileName;
            aInfo.aParts = pParts;
        }

        public DownloadableFileInfoBuilder md5( byte[] pMD5 )
        {
            aInfo.aMD5 = pMD5;
            return this;
        }

        public DownloadableFileInfoBuilder sha256Signature( String pSha256Signature )
        {
            aInfo.aSha256Signature = pSha256Signature;
            return this;
        }

        public DownloadableFileInfo build()
        {
            return aInfo;
        }
    }
}
