// Stand-in for the event bus of the ad library com.smart.adlibrary, which is not served by any
// registry: an event passed to EventListener.
package com.smart.adlibrary.event;

public class Event {
}
