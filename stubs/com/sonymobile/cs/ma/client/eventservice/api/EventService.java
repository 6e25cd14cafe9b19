// Stand-in for the client's event service API.
package com.sonymobile.cs.ma.client.eventservice.api;

public interface EventService
{
    void addEventListener( EventListener pListener, Class<? extends Event> pEventType );
}
