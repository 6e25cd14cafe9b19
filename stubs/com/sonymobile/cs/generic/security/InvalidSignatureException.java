// Stand-in for the maker's security library.
package com.sonymobile.cs.generic.security;

public class InvalidSignatureException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidSignatureException( String pMessage )
    {
        super( pMessage );
    }
}
