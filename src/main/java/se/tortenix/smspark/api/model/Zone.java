/*
 * Holds one parking zone as Gson reads it from JSON, with each annotated field filled from the key
 * named in its annotation, and lets Android pass it between components as a Parcelable. Identity
 * is the zone code plus a set of descriptive fields, used alike by equals and hashCode, while
 * compareTo orders zones for display by location flag, favorite flag and code. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order. Only the fields written
 * there survive a parcel round trip; positions, polygons, EVC options, the long-term list, polygon
 * color and the EVC flag come back null or false.
 */
package se.tortenix.smspark.api.model;

import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Zone implements Comparable<Zone>, Parcelable {
    /**
     * Sentinel for "not given" in the int fields it initializes below. Because the class has a
     * no-argument constructor, Gson runs these initializers, so a key missing from the JSON leaves
     * -1 rather than 0.
     */
    public static final int UNDEFINED = -1;

    @SerializedName("city")
    private String mCity;
    @SerializedName("company")
    private String mCompany;
    /**
     * Each inner list is one line of rate text; getRateDescription substitutes an empty list when
     * this is null.
     */
    @SerializedName("ratedesc")
    private List<List<String>> mRateDescription;
    @SerializedName("long_term")
    private List<LongTerm> longTermList;
    @SerializedName("day_price")
    private int mDayPrice = UNDEFINED;
    @SerializedName("week_price")
    private int mWeekPrice = UNDEFINED;
    @SerializedName("two_week_price")
    private int mTwoWeekPrice = UNDEFINED;
    @SerializedName("month_price")
    private int mMonthPrice = UNDEFINED;
    @SerializedName("season_price")
    private int mSeasonalPrice = UNDEFINED;
    /**
     * Final, yet Gson still sets it by reflection after the no-argument constructor has put 0
     * here. It is the leading field in equals, hashCode and compareTo.
     */
    @SerializedName("zonecode")
    private final int mZoneCode;
    @SerializedName("parent_zonecode")
    private int mParentZoneCode = UNDEFINED;
    @SerializedName("location")
    private String mLocation;
    @SerializedName("label_requirement")
    private boolean mLabelRequired;
    /**
     * These three fields carry no SerializedName annotation. They are filled only by setters, constructors
     * and the parcel.
     */
    private boolean mIsFavorite;
    private boolean mIsFromLocation;
    @SerializedName("occupants")
    private int mOccupants = UNDEFINED;
    @SerializedName("maximum_occupants")
    private int mMaximumOccupants = UNDEFINED;
    private int mLastUsedTimestamp;

    @SerializedName("positions")
    private List<Position> mPositions;
    @SerializedName("polygon_color")
    private String mPolygonColor;
    @SerializedName("polygons")
    private List<RawPolygon> mRawPolygons;

    @SerializedName("evcs")
    private boolean mHasEVC;

    @SerializedName("distance")
    @Deprecated
    private int mDistanceInMeters;

    @SerializedName("evcs_options")
    private List<EVCOption> mEVCOptions;

    @SerializedName("easypark_zonecode")
    private int mEasyParkZoneCode = UNDEFINED;
    @SerializedName("easypark_migrated")
    private boolean mIsMigrated;

    @SerializedName("easypark_migration_link")
    private String mEasyParkMigrationLinkString;

    public Zone(int zoneCode) {
        this.mZoneCode = zoneCode;
    }

    public String getCity() {
        return mCity;
    }

    public String getCompany() {
        return mCompany;
    }

    public int getDayPrice() {
        return mDayPrice;
    }

    public List<EVCOption> getEVCOptions() {
        return mEVCOptions;
    }

    /**
     * Returns null when the JSON had no link; otherwise the string is parsed as is.
     */
    public Uri getEasyParkMigrationLink() {
        if (mEasyParkMigrationLinkString != null) {
            return Uri.parse(mEasyParkMigrationLinkString);
        }
        return null;
    }

    public int getEasyParkZoneCode() {
        return mEasyParkZoneCode;
    }

    public int getLastUsedTimestamp() {
        return mLastUsedTimestamp;
    }

    public String getLocation() {
        return mLocation;
    }

    public List<LongTerm> getLongTermList() {
        return longTermList;
    }

    public int getMaximumOccupants() {
        return mMaximumOccupants;
    }

    public int getMonthPrice() {
        return mMonthPrice;
    }

    public int getOccupants() {
        return mOccupants;
    }

    public int getParentZoneCode() {
        return mParentZoneCode;
    }

    /**
     * The JSON holds the hex digits without "#", so "FF0000" becomes parseColor("#FF0000"). Null
     * yields 0, a fully transparent color. A string parseColor does not recognise makes it throw
     * IllegalArgumentException.
     */
    public int getPolygonColor() {
        if (mPolygonColor == null) {
            return 0;
        }
        return Color.parseColor("#" + mPolygonColor);
    }

    public List<Position> getPositions() {
        return mPositions;
    }

    /**
     * When the field is null a new empty list is returned on each call, so anything added to it is
     * not kept on the zone.
     */
    public List<List<String>> getRateDescription() {
        if (mRateDescription != null) {
            return mRateDescription;
        }
        return new ArrayList<List<String>>();
    }

    public List<RawPolygon> getRawPolygons() {
        return mRawPolygons;
    }

    public int getSeasonalPrice() {
        return mSeasonalPrice;
    }

    public int getTwoWeekPrice() {
        return mTwoWeekPrice;
    }

    public int getWeekPrice() {
        return mWeekPrice;
    }

    public int getZoneCode() {
        return mZoneCode;
    }

    public boolean hasEVC() {
        return mHasEVC;
    }

    /**
     * Compares the raw values with no UNDEFINED check: with both left at -1, -1 >= -1 gives true.
     */
    public boolean isAlmostFull() {
        return mOccupants >= mMaximumOccupants;
    }

    /**
     * Looks only at the options list, not at mHasEVC, so the two can disagree.
     */
    public boolean isEVCZone() {
        return (mEVCOptions != null)
                && (mEVCOptions.size() > 0);
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    @Deprecated
    public boolean isFromLocation() {
        return mIsFromLocation;
    }

    public boolean isLabelRequired() {
        return mLabelRequired;
    }

    public boolean isMigrated() {
        return mIsMigrated;
    }

    /**
     * Covers the band from 90% up to just below full. With a maximum of 50 the threshold is 45.0,
     * so occupants 45 to 49 give true, while 50 is almost full and gives false.
     */
    public boolean isSomewhatFull() {
        return mOccupants >= 0.9F * mMaximumOccupants
                && !isAlmostFull();
    }

    public void setEVCOptions(List<EVCOption> evcOptions) {
        mEVCOptions = evcOptions;
    }

    @Deprecated
    public void setIsFavorite(boolean isFavorite) {
        this.mIsFavorite = isFavorite;
    }

    @Deprecated
    public void setIsFromLocation(boolean isFromLocation) {
        mIsFromLocation = isFromLocation;
    }

    public void setLastUsedTimestamp(int lastUsedTimestamp) {
        this.mLastUsedTimestamp = lastUsedTimestamp;
    }

    public void setLongTermList(List<LongTerm> longTermList) {
        this.longTermList = longTermList;
    }

    public void setMaximumOccupants(int maximumOccupants) {
        this.mMaximumOccupants = maximumOccupants;
    }

    public void setOccupants(int occupants) {
        this.mOccupants = occupants;
    }

    public void setParentZoneCode(int parentZoneCode) {
        this.mParentZoneCode = parentZoneCode;
    }

    /**
     * Requires the exact Zone class, so subclass instances never match. Prices, occupancy,
     * favorite and location flags, positions and polygons are left out, so two zones differing
     * only in these are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other == null) || (Zone.class != other.getClass())) {
            return false;
        }
        Zone that = (Zone) other;
        if (this.mZoneCode != that.mZoneCode) {
            return false;
        }
        if (this.mLabelRequired != that.mLabelRequired) {
            return false;
        }
        if (this.mLocation != null ? !this.mLocation.equals(that.mLocation) : that.mLocation != null) {
            return false;
        }
        if (this.mCity != null ? !this.mCity.equals(that.mCity) : that.mCity != null) {
            return false;
        }
        if (this.mCompany != null ? !this.mCompany.equals(that.mCompany) : that.mCompany != null) {
            return false;
        }
        if (this.longTermList != null ? !this.longTermList.equals(that.longTermList) : that.longTermList != null) {
            return false;
        }
        if (this.mEVCOptions != null ? !this.mEVCOptions.equals(that.mEVCOptions) : that.mEVCOptions != null) {
            return false;
        }
        if (this.mIsMigrated != that.mIsMigrated) {
            return false;
        }
        if (this.mEasyParkZoneCode != that.mEasyParkZoneCode) {
            return false;
        }
        if (this.mEasyParkMigrationLinkString != null
                ? !this.mEasyParkMigrationLinkString.equals(that.mEasyParkMigrationLinkString)
                : that.mEasyParkMigrationLinkString != null) {
            return false;
        }
        return this.mRateDescription != null
                ? this.mRateDescription.equals(that.mRateDescription)
                : that.mRateDescription == null;

    }

    /**
     * Folds in the same eleven fields that equals compares, using the usual 31-multiplier scheme.
     * Any field added to or removed from equals must change here too, or equal zones could hash
     * differently.
     */
    @Override
    public int hashCode() {
        int result = mZoneCode;
        result = 31 * result + (mLocation != null ? mLocation.hashCode() : 0);
        result = 31 * result + (mCity != null ? mCity.hashCode() : 0);
        result = 31 * result + (mCompany != null ? mCompany.hashCode() : 0);
        result = 31 * result + (mRateDescription != null ? mRateDescription.hashCode() : 0);
        result = 31 * result + (longTermList != null ? longTermList.hashCode() : 0);
        result = 31 * result + (mEVCOptions != null ? mEVCOptions.hashCode() : 0);
        result = 31 * result + (mLabelRequired ? 1 : 0);
        result = 31 * result + (mIsMigrated ? 1 : 0);
        result = 31 * result + mEasyParkZoneCode;
        result = 31 * result + (mEasyParkMigrationLinkString != null ? mEasyParkMigrationLinkString.hashCode() : 0);

        return result;
    }

    /**
     * Android finds this static field by name to rebuild zones from a parcel, handing each one to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel in) {
            return new Zone(in);
        }

        @Override
        public Zone[] newArray(int size) {
            return new Zone[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each value written here must be read back in the same order and with the same type by
     * Zone(Parcel); inserting a field in one place only shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mZoneCode);
        dest.writeString(this.mLocation);
        dest.writeString(this.mCity);
        dest.writeString(this.mCompany);
        // Writes the nested lists generically; the reader must supply a class loader that can
        // resolve the element types.
        dest.writeList(this.mRateDescription);
        dest.writeInt(this.mDayPrice);
        dest.writeInt(this.mWeekPrice);
        dest.writeInt(this.mTwoWeekPrice);
        dest.writeInt(this.mMonthPrice);
        dest.writeInt(this.mSeasonalPrice);
        // Parcel has no boolean writer used here, so each flag is stored as a byte, 1 or 0, and
        // read back as "not zero".
        dest.writeByte(this.mLabelRequired ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsFavorite ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsFromLocation ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mOccupants);
        dest.writeInt(this.mMaximumOccupants);
        dest.writeInt(this.mLastUsedTimestamp);
        dest.writeInt(this.mParentZoneCode);
        dest.writeByte(this.mIsMigrated ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mEasyParkZoneCode);
        dest.writeString(this.mEasyParkMigrationLinkString);
    }

    /**
     * Zones flagged as from-location sort first, then favorites, then all others, with ascending
     * zone code inside each group. For example, a from-location zone 10 comes before a favorite
     * zone 5, which comes before a plain zone 1.
     */
    @Override
    public int compareTo(Zone otherZoneObject) {
        if (this.mIsFromLocation) {
            if (!otherZoneObject.mIsFromLocation) {
                return -1;
            }
            return (this.mZoneCode - otherZoneObject.mZoneCode);
        }

        if (otherZoneObject.isFromLocation()) {
            return 1;
        }

        if (this.mIsFavorite) {
            if (!otherZoneObject.mIsFavorite) {
                return -1;
            }
            return (this.mZoneCode - otherZoneObject.mZoneCode);
        }

        if (otherZoneObject.isFavorite()) {
            return 1;
        }
        return (this.mZoneCode - otherZoneObject.mZoneCode);
    }

    /**
     * Zone code starts at 0 here; Gson uses this constructor and then overwrites fields present in
     * the JSON.
     */
    public Zone() {
        mZoneCode = 0;
    }

    /**
     * labelRequired and isFavorite are boxed and unboxed on assignment, so null for either throws
     * NullPointerException. Occupants, parent zone code, EVC options, the long-term list and
     * polygon color keep their defaults.
     */
    public Zone(int zoneCode,
                String location,
                String city,
                String company,
                List<List<String>> rateDescriptions,
                int dayPrice,
                int weekPrice,
                int twoWeekPrice,
                int monthPrice,
                int seasonalPrice,
                Boolean labelRequired,
                Boolean isFavorite,
                List<Position> positions,
                List<RawPolygon> polygons,
                int maximumOccupants,
                int lastUsedTimestamp,
                int evc,
                boolean isMigrated,
                int easyParkZoneCode,
                String easyParkMigrationLink) {
        mZoneCode = zoneCode;
        mLocation = location;
        mCity = city;
        mCompany = company;
        mRateDescription = rateDescriptions;
        mDayPrice = dayPrice;
        mWeekPrice = weekPrice;
        mTwoWeekPrice = twoWeekPrice;
        mMonthPrice = monthPrice;
        mSeasonalPrice = seasonalPrice;
        mLabelRequired = labelRequired;
        mIsFavorite = isFavorite;
        mPositions = positions;
        mRawPolygons = polygons;
        mMaximumOccupants = maximumOccupants;
        mLastUsedTimestamp = lastUsedTimestamp;
        // 1 marks a zone with EV charging
        mHasEVC = evc == 1;
        mIsMigrated = isMigrated;
        mEasyParkZoneCode = easyParkZoneCode;
        mEasyParkMigrationLinkString = easyParkMigrationLink;
    }

    /**
     * Mirrors writeToParcel field by field. After it, mRateDescription is never null, since an
     * empty list is created before reading.
     */
    protected Zone(Parcel in) {
        this.mZoneCode = in.readInt();
        this.mLocation = in.readString();
        this.mCity = in.readString();
        this.mCompany = in.readString();
        // readList appends into the list it is given rather than creating one, so the list must
        // exist first.
        this.mRateDescription = new ArrayList<List<String>>();
        in.readList(this.mRateDescription, List.class.getClassLoader());
        this.mDayPrice = in.readInt();
        this.mWeekPrice = in.readInt();
        this.mTwoWeekPrice = in.readInt();
        this.mMonthPrice = in.readInt();
        this.mSeasonalPrice = in.readInt();
        this.mLabelRequired = in.readByte() != 0;
        this.mIsFavorite = in.readByte() != 0;
        this.mIsFromLocation = in.readByte() != 0;
        this.mOccupants = in.readInt();
        this.mMaximumOccupants = in.readInt();
        this.mLastUsedTimestamp = in.readInt();
        this.mParentZoneCode = in.readInt();
        this.mIsMigrated = in.readByte() != 0;
        this.mEasyParkZoneCode = in.readInt();
        this.mEasyParkMigrationLinkString = in.readString();
    }
}
