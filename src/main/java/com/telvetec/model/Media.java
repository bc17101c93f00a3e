package com.telvetec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Media implements Parcelable {

    public String mediaId;
    /**
     * The server's numeric media type kept as text: 11xx, 1301 and 1304 are images shown from
     * internalUrl, 12xx are images shown from url, 2001 a YouTube video (youtubeId). Readers parse
     * it with Integer.valueOf.
     */
    public String type;
    public String url;
    public String internalUrl;
    public String youtubeId;

    public Media() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel format: five strings. readFromParcel must consume them in this exact order. Any of
     * them may be null, which writeString records and readString gives back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaId);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(internalUrl);
        dest.writeString(youtubeId);
    }

    public Media(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        mediaId = in.readString();
        type = in.readString();
        url = in.readString();
        internalUrl = in.readString();
        youtubeId = in.readString();
    }

    /**
     * readParcelable and readArray find this when a Post carries a Media, so the field name and
     * static modifier must stay.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Media createFromParcel(Parcel source) {
            return new Media(source);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
