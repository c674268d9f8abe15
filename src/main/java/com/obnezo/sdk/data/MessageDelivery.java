/*
 * Records how a message reached one recipient's mobile number, by IP, by SMS or not at all, and
 * when that last changed. Instances are identified by mobileNumber alone, and the list helpers
 * rely on that. One filter keeps distinct numbers that use a given channel, and the other collects
 * deliveries for a list of numbers. getPrimaryDeliveryVia ranks channels by index. As a
 * Parcelable, the class writes and reads its three fields in the same order.
 */
package com.obnezo.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;

public final class MessageDelivery implements Parcelable {

    public enum DeliveryVia {
        UNKNOWN(0, "unknown"),
        NOT_ALLOWED(1, "not_allowed"),
        SMS(2, "sms"),
        IP(3, "ip");

        /**
         * Ranks channels for getPrimaryDeliveryVia, where a higher index wins: IP, then SMS, then
         * NOT_ALLOWED, then UNKNOWN.
         */
        private int index;
        private String value;

        DeliveryVia(int index, String value) {
            this.index = index;
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        public String getValue() {
            return value;
        }
    }

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public String mobileNumber;
    public DeliveryVia deliveryVia;
    public long modifiedOn;

    // constructor /////////////////////////////////////////////////////////////////////////////////
    public MessageDelivery() {
    }

    public MessageDelivery(String mobileNumber, DeliveryVia deliveryVia, long modifiedOn) {
        this.mobileNumber = mobileNumber;
        this.deliveryVia = deliveryVia;
        this.modifiedOn = modifiedOn;
    }

    // overrides ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return "MessageDelivery[mobileNumber=" + mobileNumber + ", deliveryVia=" + deliveryVia + ", modifiedOn=" + modifiedOn + "]";
    }

    // helpers /////////////////////////////////////////////////////////////////////////////////////
    public static final DeliveryVia getDeliveryVia(String type) {
        // Unlike the other string lookups in this package, a miss or null returns UNKNOWN instead
        // of null: "ip" gives IP, but "IP" gives UNKNOWN.
        DeliveryVia unknownVia = DeliveryVia.UNKNOWN;
        DeliveryVia[] all = DeliveryVia.values();
        for (DeliveryVia via : all) {
            if (via.getValue().equals(type)) {
                unknownVia = via;
                break;
            }
        }
        return unknownVia;
    }

    public MessageDelivery copy() {
        return new MessageDelivery(mobileNumber, deliveryVia, modifiedOn);
    }

    public String getDeliveryViaString() {
        return deliveryVia.getValue();
    }

    public boolean contains(DeliveryVia deliveryVia) {
        return this.deliveryVia == deliveryVia;
    }

    @Override
    public boolean equals(Object o) {
        // Only mobileNumber is compared, which matches hashCode. Null and objects that are not a
        // MessageDelivery fall back to identity and yield false.
        if (o == null || !(o instanceof MessageDelivery)) {
            return super.equals(o);
        }
        MessageDelivery mdo = (MessageDelivery) o;
        return mdo.mobileNumber.equals(mobileNumber);
    }

    @Override
    public int hashCode() {
        return mobileNumber.hashCode();
    }

    public static final DeliveryVia getPrimaryDeliveryVia(List<MessageDelivery> deliveries) {
        // Keeps the highest-index channel seen, so [SMS, NOT_ALLOWED, IP] gives IP. An empty list,
        // or one holding only UNKNOWN entries, gives UNKNOWN.
        DeliveryVia unknownVia = DeliveryVia.UNKNOWN;
        for (MessageDelivery md : deliveries) {
            if (md.deliveryVia.getIndex() > unknownVia.getIndex()) {
                unknownVia = md.deliveryVia;
            }
        }
        return unknownVia;
    }

    public static final List<MessageDelivery> filter(List<MessageDelivery> deliveryList, List<MessageDelivery> distinctDeliveries, DeliveryVia deliveryVia) {
        // Adds to the caller's distinctDeliveries and returns that same list. contains uses the
        // number-based equals, so the first delivery for each number wins and numbers already in
        // the list are skipped.
        for (MessageDelivery md : deliveryList) {
            if (md.deliveryVia == deliveryVia && !distinctDeliveries.contains(md)) {
                distinctDeliveries.add(md);
            }
        }
        return distinctDeliveries;
    }

    public static final List<MessageDelivery> filter(HashMap<String, MessageDelivery> deliveryMap, List<MessageDelivery> distinctDeliveries, List<String> seenNumbers) {
        // Adds entries in the order of seenNumbers and skips numbers missing from the map. There
        // is no duplicate check, so a number listed twice is added twice.
        for (String number : seenNumbers) {
            MessageDelivery md = deliveryMap.get(number);
            if (md != null) {
                distinctDeliveries.add(md);
            }
        }
        return distinctDeliveries;
    }

    // android parcelable implementation ///////////////////////////////////////////////////////////
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a string, then the enum, then a long; the private Parcel constructor reads them back
     * in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mobileNumber);
        dest.writeSerializable(deliveryVia);
        dest.writeLong(modifiedOn);
    }

    private MessageDelivery(Parcel source) {
        mobileNumber = source.readString();
        deliveryVia = (DeliveryVia) source.readSerializable();
        modifiedOn = source.readLong();
    }

    public static final Parcelable.Creator<MessageDelivery> CREATOR = new Parcelable.Creator<MessageDelivery>() {
        @Override
        public MessageDelivery createFromParcel(Parcel source) {
            return new MessageDelivery(source);
        }

        @Override
        public MessageDelivery[] newArray(int size) {
            return new MessageDelivery[size];
        }
    };
}
