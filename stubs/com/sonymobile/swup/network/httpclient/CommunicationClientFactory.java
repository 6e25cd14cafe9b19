// Stand-in for the maker's HTTP communication client: each client is an httpclient5
// CloseableHttpClient with its defaults.
package com.sonymobile.swup.network.httpclient;

import com.sonymobile.swup.network.httpclient.api.CommunicationClient;

import java.io.IOException;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.io.CloseMode;

import swup.ma.client.updateapplicationhandler.UACommunicationConfiguration;

public final class CommunicationClientFactory
{
    public static CommunicationClientFactory getInstance()
    {
        return new CommunicationClientFactory();
    }

    public CommunicationClient createCommunicationClient( UACommunicationConfiguration pConfiguration )
    {
        CloseableHttpClient vHttpClient = HttpClients.createDefault();
        return new CommunicationClient()
        {
            @Override
            public ClassicHttpResponse executeUri( ClassicHttpRequest pRequest )
                throws IOException
            {
                return vHttpClient.executeOpen( null, pRequest, null );
            }

            @Override
            public void shutdown()
            {
                vHttpClient.close( CloseMode.GRACEFUL );
            }
        };
    }
}
