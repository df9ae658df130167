/*
 * Gson-mapped pair of an optional title and body text.
 */
package se.tortenix.smspark.model

import com.google.gson.annotations.SerializedName

data class Paragraph(
    @SerializedName("title")
    var title: String? = null,

    @SerializedName("text")
    var text: String? = null)
