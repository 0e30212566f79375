/*
 * Maps the ticket summary reply through Gson into accounts, each holding a phone number and a list
 * of tickets, with labels nested one level further. Tickets and Label are Parcelable so they can
 * be passed between Android components. Each writes its fields to a Parcel in one fixed order, and
 * its Parcel constructor reads them back in exactly that order, with CREATOR rebuilding instances
 * from the stream. Account and the outer response are not Parcelable, so only single tickets or
 * labels travel that way.
 */
package com.lanretix.dezilla.http.ticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetUserInfoResponse extends BaseResponse {
    /**
     * Returns the list Gson filled, as a raw List; it is null when the reply had no accounts key.
     */
    public List getAccounts() {
        return accounts;
    }

    @Override
    public String toString() {
        return "GetUserInfoResponse{" +
                "accounts=" + accounts +
                '}';
    }

    /**
     * Gson fills each element through its au_phone_number and tickets keys.
     */
    @SerializedName("accounts")
    List< Account > accounts;

    /**
     * One entry of the accounts array: the number it belongs to and its tickets.
     */
    public static class Account {
        @SerializedName("au_phone_number")
        String auPhoneNumber;

        /**
         * Returns a raw List of Tickets, which is null when the account had no tickets key.
         */
        public List getTickets() {
            return tickets;
        }

        @SerializedName("tickets")
        List< Tickets > tickets;

        /**
         * A single ticket as the server describes it. The ints setNumber and price stay 0 when
         * their keys are absent, while absent strings and labels stay null.
         */
        public static class Tickets implements Parcelable {
            @SerializedName("ticket_catalog_id")
            String ticketCatalogId;
            @SerializedName("ticket_catalog_nm")
            String ticketCatalogNm;
            @SerializedName("display_state")
            String displayState;
            @SerializedName("purchase_distribution_div")
            String purchaseDistributionDiv;
            @SerializedName("set_identification_div")
            String setIdentificationDiv;
            @SerializedName("set_number")
            int setNumber;
            @SerializedName("location_identification_div")
            String locationIdentificationDiv;
            @SerializedName("provider")
            String provider;
            @SerializedName("image_url")
            String imageUrl;
            @SerializedName("description")
            public String description;
            @SerializedName("ticket_catalog_tariff_id")
            String ticketCatalogTariffId;
            @SerializedName("speed_upper_limit")
            String speedUpperLimit;
            @SerializedName("time_identification_div")
            String timeIdentificationDiv;
            @SerializedName("usage_time_range")
            String usageTimeRange;
            @SerializedName("usage_finish_at")
            String usageFinishAt;
            @SerializedName("billing_identification_div")
            String billingIdentificationDiv;
            @SerializedName("price")
            int price;
            @SerializedName("ticket_id")
            String ticketId;
            @SerializedName("status")
            String status;
            @SerializedName("labels")
            List< Label > labels;
            @SerializedName("record_start_at")
            String recordStartAt;

            public String getStatus() {
                return status;
            }

            public String getTicketId() {
                return ticketId;
            }

            /**
             * A label attached to a ticket, written to a Parcel as three strings in declaration
             * order.
             */
            public static class Label implements Parcelable {
                @SerializedName("label_id")
                String labelId;
                @SerializedName("label_nm")
                String labelNm;
                @SerializedName("notification_label_nm")
                String notificationLabelNm;

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public String toString() {
                    return "Label{" +
                            "labelId='" + labelId + '\'' +
                            ", labelNm='" + labelNm + '\'' +
                            ", notificationLabelNm='" + notificationLabelNm + '\'' +
                            '}';
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeString(this.labelId);
                    dest.writeString(this.labelNm);
                    dest.writeString(this.notificationLabelNm);
                }

                /**
                 * Public no-argument constructor, used when a label is built without a Parcel.
                 */
                public Label() {}

                /**
                 * Reads the three strings in the same order writeToParcel wrote them; changing
                 * only one of the two orders would swap the values.
                 */
                protected Label(Parcel in) {
                    this.labelId = in.readString();
                    this.labelNm = in.readString();
                    this.notificationLabelNm = in.readString();
                }

                /**
                 * The framework looks up this static CREATOR field by name to rebuild labels,
                 * including the entries of a ticket's label list.
                 */
                public static final Creator< Label > CREATOR = new Creator< Label >() {
                    @Override
                    public Label createFromParcel(Parcel source) {
                        return new Label(source);
                    }

                    @Override
                    public Label[] newArray(int size) {
                        return new Label[ size ];
                    }
                };
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public String toString() {
                return "Tickets{" +
                        "ticketCatalogId='" + ticketCatalogId + '\'' +
                        ", ticketCatalogNm='" + ticketCatalogNm + '\'' +
                        ", displayState='" + displayState + '\'' +
                        ", purchaseDistributionDiv='" + purchaseDistributionDiv + '\'' +
                        ", setIdentificationDiv='" + setIdentificationDiv + '\'' +
                        ", setNumber=" + setNumber +
                        ", locationIdentificationDiv='" + locationIdentificationDiv + '\'' +
                        ", provider='" + provider + '\'' +
                        ", imageUrl='" + imageUrl + '\'' +
                        ", description='" + description + '\'' +
                        ", ticketCatalogTariffId='" + ticketCatalogTariffId + '\'' +
                        ", speedUpperLimit='" + speedUpperLimit + '\'' +
                        ", timeIdentificationDiv='" + timeIdentificationDiv + '\'' +
                        ", usageTimeRange='" + usageTimeRange + '\'' +
                        ", usageFinishAt='" + usageFinishAt + '\'' +
                        ", billingIdentificationDiv='" + billingIdentificationDiv + '\'' +
                        ", price=" + price +
                        ", ticket_id=" + ticketId +
                        ", status=" + status +
                        ", labels=" + labels +
                        ", record_start_at='" + recordStartAt + '\'' +
                        '}';
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // This write order is the Parcel layout: the Parcel constructor reads the same 21
                // values in the same sequence. A field that is added or moved must change in both
                // places together.
                dest.writeString(this.ticketCatalogId);
                dest.writeString(this.ticketCatalogNm);
                dest.writeString(this.displayState);
                dest.writeString(this.purchaseDistributionDiv);
                dest.writeString(this.setIdentificationDiv);
                dest.writeInt(this.setNumber);
                dest.writeString(this.locationIdentificationDiv);
                dest.writeString(this.provider);
                dest.writeString(this.imageUrl);
                dest.writeString(this.description);
                dest.writeString(this.ticketCatalogTariffId);
                dest.writeString(this.speedUpperLimit);
                dest.writeString(this.timeIdentificationDiv);
                dest.writeString(this.usageTimeRange);
                dest.writeString(this.usageFinishAt);
                dest.writeString(this.billingIdentificationDiv);
                dest.writeInt(this.price);
                dest.writeString(this.ticketId);
                dest.writeString(this.status);
                // writeList stores each Label as a Parcelable value through its own writeToParcel.
                dest.writeList(this.labels);
                dest.writeString(this.recordStartAt);
            }

            /**
             * Public no-argument constructor for building a ticket without a Parcel; Gson also
             * uses it when deserializing.
             */
            public Tickets() {
            }

            protected Tickets(Parcel in) {
                this.ticketCatalogId = in.readString();
                this.ticketCatalogNm = in.readString();
                this.displayState = in.readString();
                this.purchaseDistributionDiv = in.readString();
                this.setIdentificationDiv = in.readString();
                this.setNumber = in.readInt();
                this.locationIdentificationDiv = in.readString();
                this.provider = in.readString();
                this.imageUrl = in.readString();
                this.description = in.readString();
                this.ticketCatalogTariffId = in.readString();
                this.speedUpperLimit = in.readString();
                this.timeIdentificationDiv = in.readString();
                this.usageTimeRange = in.readString();
                this.usageFinishAt = in.readString();
                this.billingIdentificationDiv = in.readString();
                this.price = in.readInt();
                this.ticketId = in.readString();
                this.status = in.readString();
                // A new list is always created before reading, so labels is never null after
                // unparceling; a null list that was written comes back empty.
                this.labels = new ArrayList< Label >();
                // Label's class loader is passed so the Parcel can create Label entries by class
                // name.
                in.readList(this.labels, Label.class.getClassLoader());
                this.recordStartAt = in.readString();
            }

            /**
             * Required static CREATOR; newArray lets the framework build typed Tickets arrays when
             * several tickets are read back.
             */
            public static final Creator< Tickets > CREATOR = new Creator< Tickets >() {
                @Override
                public Tickets createFromParcel(Parcel source) {
                    return new Tickets(source);
                }

                @Override
                public Tickets[] newArray(int size) {
                    return new Tickets[ size ];
                }
            };
        }

        /**
         * The tickets list is printed under the name ticketCatalogs, and that is the label that
         * appears in logs.
         */
        @Override
        public String toString() {
            return "Account{" +
                    "auPhoneNumber='" + auPhoneNumber + '\'' +
                    ", ticketCatalogs=" + tickets +
                    '}';
        }
    }
}
