// Stand-in for the maker's security library: checks a Base64 signature of a file
// against PEM public keys (X.509 SubjectPublicKeyInfo) with java.security.
package com.sonymobile.cs.generic.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Set;

public final class Signature
{
    public enum SignatureAlgorithm
    {
        SIGNATURE_ALGORITHM_SHA256( "SHA256withRSA" );

        private final String aName;

        SignatureAlgorithm( String pName )
        {
            aName = pName;
        }
    }

    public static boolean verify( Path pFile,
            String pSignature,
            Set<Path> pPublicKeyPaths,
            SignatureAlgorithm pAlgorithm )
        throws SignatureException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException,
        IOException
    {
        byte[] vData = Files.readAllBytes( pFile );
        byte[] vSignature = Base64.getDecoder().decode( pSignature );
        for ( Path vKeyPath : pPublicKeyPaths )
        {
            java.security.Signature vVerifier = java.security.Signature.getInstance( pAlgorithm.aName );
            vVerifier.initVerify( readPublicKey( vKeyPath ) );
            vVerifier.update( vData );
            if ( vVerifier.verify( vSignature ) )
            {
                return true;
            }
        }
        return false;
    }

    private static PublicKey readPublicKey( Path pKeyPath )
        throws IOException, InvalidKeyException, NoSuchAlgorithmException
    {
        String vPem = Files.readString( pKeyPath, StandardCharsets.US_ASCII )
                .replaceAll( "-----(BEGIN|END) PUBLIC KEY-----", "" );
        try
        {
            return KeyFactory.getInstance( "RSA" )
                    .generatePublic( new X509EncodedKeySpec( Base64.getMimeDecoder().decode( vPem ) ) );
        }
        catch ( InvalidKeySpecException | IllegalArgumentException vException )
        {
            throw new InvalidKeyException( "Not a PEM public key: " + pKeyPath, vException );
        }
    }
}
