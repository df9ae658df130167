/*
 * Wraps a single "message" string from a JSON response and carries it across Android components as
 * a Parcelable. writeString and readString keep a null message null on the way through.
 */
package se.tortenix.smspark.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SimpleMessageResponse implements Parcelable {
	@SerializedName("message") private final String mMessage;

	public SimpleMessageResponse(String mMessage) {
		this.mMessage = mMessage;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mMessage);
	}

	public SimpleMessageResponse(Parcel in) {
		this.mMessage = in.readString();
	}

	/**
	 * Android looks up this field by name to rebuild instances from a parcel.
	 */
	public static final Parcelable.Creator<SimpleMessageResponse> CREATOR = new Parcelable.Creator<SimpleMessageResponse>() {
		@Override
		public SimpleMessageResponse createFromParcel(Parcel source) {
			return new SimpleMessageResponse(source);
		}

		@Override
		public SimpleMessageResponse[] newArray(int size) {
			return new SimpleMessageResponse[size];
		}
	};
}
