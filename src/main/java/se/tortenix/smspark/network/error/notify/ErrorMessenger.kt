package se.tortenix.smspark.network.error.notify

import se.tortenix.smspark.api.model.ApiError

/**
 * Interface for forwarding errors called "messengers".
 */
interface ErrorMessenger {
    /**
     * Send [ApiError] instance to a given target and attach an URL to it.
     */
    fun report(apiError: ApiError, url: String)
}
