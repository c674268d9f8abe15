/*
 * Represents one message attachment of one of four kinds, data, reference, place or sticker, told
 * apart by the type field. Each static factory sets the type through the package-private
 * constructor and fills only the fields its kind uses, leaving the rest null or 0. The enums carry
 * lowercase strings. getType and getReference turn strings into constants and return null when
 * nothing matches, while getTypeString and getReferenceString turn constants into strings.
 * extractYoutubeId pulls a video id out of a link.
 */
package com.obnezo.sdk.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageAttachment {

    public enum AttachmentType {
        DATA("data"),
        REFERENCE("reference"),
        PLACE("place"),
        STICKER("sticker");

        private String value;

        AttachmentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ReferenceSource {
        YOUTUBE("youtube"),
        UNKNOWN("unknown");

        private String value;

        ReferenceSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    // constants ///////////////////////////////////////////////////////////////////////////////////
    public static final String TAG = "idtm_MessageAttachment";

    // fields //////////////////////////////////////////////////////////////////////////////////////
    public AttachmentType type;
    public String caption;
    public String mimeType; // nullable
    public String url; //nullable
    public String thumbnailUrl; //nullable
    /**
     * Only newDataAttachment sets this; attachments of other kinds keep 0.
     */
    public int size;
    public ReferenceSource reference; //nullable
    /**
     * Only newPlaceAttachment sets this, and only newStickerAttachment sets asset.
     */
    public String placeId;
    public String asset;

    /**
     * This constructor is package-private, so code outside this package creates attachments only
     * through the static factories.
     */
    MessageAttachment(AttachmentType type) {
        this.type = type;
    }

    private MessageAttachment(
            AttachmentType type, // not null
            String caption, // nullable
            int size,
            String mimeType, // nullable
            String url, //nullable
            String thumbnailUrl, //nullable
            ReferenceSource reference, //nullable
            String placeId,
            String asset
    ) {
        this.type = type;
        this.caption = caption;
        this.size = size;
        this.mimeType = mimeType;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.reference = reference;
        this.placeId = placeId;
        this.asset = asset;
    }

    // helpers /////////////////////////////////////////////////////////////////////////////////////
    public static final MessageAttachment newReferenceAttachment(
            String caption, // nullable
            String mimeType, // nullable
            String url, //nullable
            String thumbnailUrl, //nullable
            ReferenceSource reference //nullable
    ) {
        // Reference attachments keep size at 0 and leave placeId and asset null.
        MessageAttachment ma = new MessageAttachment(AttachmentType.REFERENCE);
        ma.caption = caption;
        ma.mimeType = mimeType;
        ma.url = url;
        ma.thumbnailUrl = thumbnailUrl;
        ma.reference = reference;
        return ma;
    }

    public static final MessageAttachment newPlaceAttachment(
            String url, //nullable
            String thumbnailUrl,
            String placeId
    ) {
        // Place attachments have no caption, mimeType or reference, and their size stays 0.
        MessageAttachment ma = new MessageAttachment(AttachmentType.PLACE);
        ma.url = url;
        ma.thumbnailUrl = thumbnailUrl;
        ma.placeId = placeId;
        return ma;
    }

    public static final MessageAttachment newDataAttachment(
            String caption, // nullable
            String mimeType, // nullable
            String url, //nullable
            String thumbnailUrl, //nullable
            int size
    ) {
        MessageAttachment ma = new MessageAttachment(AttachmentType.DATA);
        ma.caption = caption;
        ma.mimeType = mimeType;
        ma.url = url;
        ma.thumbnailUrl = thumbnailUrl;
        ma.size = size;
        return ma;
    }

    public static final MessageAttachment newStickerAttachment(
            String caption,
            String mimeType,
            String url,
            String thumbnailUrl,
            String asset
    ) {
        MessageAttachment ma = new MessageAttachment(AttachmentType.STICKER);
        ma.caption = caption;
        ma.mimeType = mimeType;
        ma.asset = asset;
        ma.url = url;
        ma.thumbnailUrl = thumbnailUrl;
        return ma;
    }

    public static final AttachmentType getType(String value) {
        AttachmentType[] all = AttachmentType.values();
        for (AttachmentType type : all) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getTypeString() {
        // Expects type to be set, which every factory does. getReferenceString below returns null
        // when reference is unset.
        return type.getValue();
    }

    // youtube
    public static String extractYoutubeId(String url) {
        String pattern = ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);
        if (matcher.matches())
            return matcher.group(1);
        else
            return null;
    }

    /**
     * Unknown strings and null give null rather than UNKNOWN.
     */
    public static final ReferenceSource getReference(String value) {
        ReferenceSource[] all = ReferenceSource.values();
        for (ReferenceSource type : all) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getReferenceString() {
        return reference == null ? null : reference.getValue();
    }

    // override ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append("MessageAttachment[");
        buf.append("type=").append(type);
        buf.append(", caption=").append(caption);
        buf.append(", mimeType=").append(mimeType);
        buf.append(", url=").append(url);
        buf.append(", thumbnailUrl=").append(thumbnailUrl);
        buf.append(", size=").append(size);
        // reference and placeId are printed only when set, and asset is never printed.
        if (reference != null) {
            buf.append(", reference=").append(reference);
        }
        if (placeId != null) {
            buf.append(", placeid=").append(placeId);
        }
        buf.append("]");
        return buf.toString();
    }
    
}
