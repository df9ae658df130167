/*
 * Describes a charging option read from JSON, with every field nullable.
 */
package se.tortenix.smspark.api.model

import com.google.gson.annotations.SerializedName

data class EVCOption(
    var id: String?,
    var name: String?,
    var type: String?,
    @SerializedName("effect_watt") var effectWatt: Int?,
    var status: EVCOptionStatus?
) {
    /**
     * Sets only name and status; the rest stay null.
     */
    constructor(name: String, status: EVCOptionStatus?) : this(null, name, null, null, status)
}
