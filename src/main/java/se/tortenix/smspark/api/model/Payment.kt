package se.tortenix.smspark.api.model

/**
 * The account's payment status (GET /account/payment). A null payable counts as payment required.
 */
data class Payment(
        var description: String? = null,
        var payable: Boolean? = null
)
