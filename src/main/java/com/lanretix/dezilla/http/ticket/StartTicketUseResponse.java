/*
 * Holds the details returned when ticket use starts, filled by Gson from the JSON keys. It is
 * Parcelable so one instance can be passed between Android components. writeToParcel and the
 * Parcel constructor must handle the same values in the same order, and CREATOR calls that
 * constructor to rebuild an instance.
 */
package com.lanretix.dezilla.http.ticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class StartTicketUseResponse extends BaseResponse implements Parcelable {
    @SerializedName("ticket_catalog_nm")
    public String ticketCatalogNm;
    @SerializedName("provider")
    public String provider;
    @SerializedName("image_url")
    public String imageUrl;
    @SerializedName("description")
    public String description;
    @SerializedName("ticket_catalog_id")
    public String ticketCatalogId;
    @SerializedName("speed_upper_limit")
    public String speedUpperLimit;
    @SerializedName("time_identification_div")
    public String timeIdentificationDiv;
    @SerializedName("usage_time_range")
    public String usageTimeRange;

    @SerializedName("usage_finish_at")
    public String usageFinishAt;

    @SerializedName("billing_identification_div")
    public String billingIdentificationDiv;
    /**
     * Boxed, so a reply without price leaves it null instead of 0.
     */
    @SerializedName("price")
    public Integer price;
    @SerializedName("record_start_at")
    public String recordStartAt;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "StartTicketUseResponse{" +
                "ticketCatalogNm='" + ticketCatalogNm + '\'' +
                ", provider='" + provider + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", description='" + description + '\'' +
                ", ticketCatalogId='" + ticketCatalogId + '\'' +
                ", speedUpperLimit='" + speedUpperLimit + '\'' +
                ", timeIdentificationDiv='" + timeIdentificationDiv + '\'' +
                ", usageTimeRange='" + usageTimeRange + '\'' +
                ", billingIdentificationDiv='" + billingIdentificationDiv + '\'' +
                ", price=" + price +
                ", recordStartAt='" + recordStartAt + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes defines the Parcel layout, which the Parcel constructor reads back
        // one value for one value.
        dest.writeString(this.ticketCatalogNm);
        dest.writeString(this.provider);
        dest.writeString(this.imageUrl);
        dest.writeString(this.description);
        dest.writeString(this.ticketCatalogId);
        dest.writeString(this.speedUpperLimit);
        dest.writeString(this.timeIdentificationDiv);
        dest.writeString(this.usageTimeRange);
        dest.writeString(this.billingIdentificationDiv);
        // writeValue records a type tag with the value, which lets a null price survive the round
        // trip; the reading side must use readValue to match.
        dest.writeValue(this.price);
        dest.writeString(this.recordStartAt);
    }

    /**
     * Public no-argument constructor that Gson uses to create the instance before filling its
     * fields.
     */
    public StartTicketUseResponse() {
    }

    protected StartTicketUseResponse(Parcel in) {
        this.ticketCatalogNm = in.readString();
        this.provider = in.readString();
        this.imageUrl = in.readString();
        this.description = in.readString();
        this.ticketCatalogId = in.readString();
        this.speedUpperLimit = in.readString();
        this.timeIdentificationDiv = in.readString();
        this.usageTimeRange = in.readString();
        this.billingIdentificationDiv = in.readString();
        // Read at the same position it was written, between billingIdentificationDiv and
        // recordStartAt. readValue returns null or an Integer, and the cast accepts both.
        this.price = (Integer) in.readValue(Integer.class.getClassLoader());
        this.recordStartAt = in.readString();
    }

    /**
     * The Android framework finds this static field by name. createFromParcel defers to the
     * protected constructor, and newArray builds typed arrays.
     */
    public static final Parcelable.Creator< StartTicketUseResponse > CREATOR = new Parcelable
                                                                                       .Creator< StartTicketUseResponse >() {
        @Override
        public StartTicketUseResponse createFromParcel(Parcel source) {
            return new StartTicketUseResponse(source);
        }

        @Override
        public StartTicketUseResponse[] newArray(int size) {
            return new StartTicketUseResponse[size];
        }
    };
}
