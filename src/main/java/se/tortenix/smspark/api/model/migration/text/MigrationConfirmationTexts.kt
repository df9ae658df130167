/*
 * Holds six confirmation-screen strings that Gson fills from JSON and that Android can pass as a
 * Parcelable, writing and reading them in one fixed order.
 */
package se.tortenix.smspark.api.model.migration.text

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MigrationConfirmationTexts (
    @SerializedName("header")
    val header: String? = null,

    @SerializedName("text1")
    val text1: String? = null,

    @SerializedName("text2")
    val text2: String? = null,

    @SerializedName("text3")
    val text3: String? = null,

    @SerializedName("buttonEP")
    val buttonEP: String? = null,

    @SerializedName("buttonSMSPark")
    val buttonSMSPark: String? = null
) : Parcelable {

    /**
     * createFromParcel reads these strings back by position, so both orders must change together
     * or the fields shift.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(header)
        parcel.writeString(text1)
        parcel.writeString(text2)
        parcel.writeString(text3)
        parcel.writeString(buttonEP)
        parcel.writeString(buttonSMSPark)
    }

    /**
     * Zero marks that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this creator by the CREATOR name.
     */
    companion object CREATOR : Parcelable.Creator<MigrationConfirmationTexts> {
        override fun createFromParcel(parcel: Parcel): MigrationConfirmationTexts {
            return MigrationConfirmationTexts(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Returns an array of nulls, so a size of 3 gives three empty slots.
         */
        override fun newArray(size: Int): Array<MigrationConfirmationTexts?> {
            return arrayOfNulls(size)
        }
    }

}
