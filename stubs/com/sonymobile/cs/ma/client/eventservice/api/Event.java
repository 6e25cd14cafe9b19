// Stand-in for the client's event service API.
package com.sonymobile.cs.ma.client.eventservice.api;

public interface Event
{
}
