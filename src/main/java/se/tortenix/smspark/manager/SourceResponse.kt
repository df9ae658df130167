package se.tortenix.smspark.manager

data class SourceResponse<T>(
    val value: T? = null,
    val error: Throwable? = null,
    val sourceType: SourceResponseType = SourceResponseType.NETWORK
) {

    /**
     * False both for error responses and for a null value.
     */
    fun hasValue() = value != null

    fun getData() = value

}
