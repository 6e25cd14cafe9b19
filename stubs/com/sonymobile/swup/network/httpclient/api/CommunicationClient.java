// Stand-in for the maker's HTTP communication client API. executeUri returns the
// open response: the caller reads and closes it.
package com.sonymobile.swup.network.httpclient.api;

import java.io.IOException;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;

public interface CommunicationClient
{
    ClassicHttpResponse executeUri( ClassicHttpRequest pRequest )
        throws IOException;

    void shutdown();
}
