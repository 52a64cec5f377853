// Stand-in for the event bus of the ad library com.smart.adlibrary, which is not served by any
// registry: the callbacks BaseFragment implements.
package com.smart.adlibrary.event;

public interface EventListener {

    void onEvent(Event event);

    void onEventAdded(Event event);

    void onEventRemoved(Event event);
}
