package se.tortenix.smspark.event

import se.tortenix.smspark.api.model.ApiError

// The message is accepted but not kept.
class ApiErrorEvent2(val apiError: ApiError?, message: String?)
