// Stand-in for the maker's byte utilities.
package com.sonymobile.cs.generic.bytes;

import java.util.HexFormat;

public final class ByteUtils
{
    public static byte[] decodeHex( String pHex )
    {
        return HexFormat.of().parseHex( pHex );
    }
}
