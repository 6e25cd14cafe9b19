// Stand-in for the client's event service API.
package com.sonymobile.cs.ma.client.eventservice.api.communication;

import com.sonymobile.cs.ma.client.eventservice.api.Event;

public class CheckServerConnectionEvent
    implements Event
{
}
