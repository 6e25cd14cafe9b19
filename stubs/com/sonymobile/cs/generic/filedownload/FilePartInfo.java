// Stand-in for the maker's file download library: one part of a file.
package com.sonymobile.cs.generic.filedownload;

import java.net.URL;

public class FilePartInfo
{
    final URL aUrl;
    final byte[] aMD5;

    public FilePartInfo( URL pUrl, long pLength, byte[] pMD5 )
    {
        aUrl = pUrl;
        aMD5 = pMD5;
    }
}
