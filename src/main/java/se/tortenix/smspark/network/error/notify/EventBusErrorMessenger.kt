/*
 * Reports an API error with its URL by posting two events: an ApiErrorEvent on the bus from
 * BusProvider, then an ApiErrorEvent2 on the default greenrobot EventBus.
 */
package se.tortenix.smspark.network.error.notify

import org.greenrobot.eventbus.EventBus
import se.tortenix.smspark.BusProvider
import se.tortenix.smspark.api.model.ApiError
import se.tortenix.smspark.event.ApiErrorEvent
import se.tortenix.smspark.event.ApiErrorEvent2

class EventBusErrorMessenger : ErrorMessenger {

    override fun report(apiError: ApiError, url: String) {
        postAppEvent(ApiErrorEvent(apiError, url))
        postBusEvent(ApiErrorEvent2(apiError, url))
    }

    private fun postAppEvent(apiError: ApiErrorEvent) {
        BusProvider.getBus().post(apiError)
    }

    private fun postBusEvent(message: ApiErrorEvent2) {
        EventBus.getDefault().post(message)
    }
}
