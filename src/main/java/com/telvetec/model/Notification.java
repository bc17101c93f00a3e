/*
 * Carries one notification's fields and its Topic across Android Parcel boundaries. A Parcel is
 * read back in sequence with no field names, so writeToParcel and readFromParcel must list the
 * fields in exactly the same order and types. CREATOR is what the framework calls to rebuild
 * instances from a Parcel.
 */
package com.telvetec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Notification implements Parcelable {

    public String date;
    public String notificationId;
    public String userNick;
    public String userImg;
    public String message;
    public String topicId;
    public String postId;
    public String text;
    public String userId;
    public int type;
    public boolean read;

    public Topic topic;

    public Notification() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(notificationId);
        dest.writeString(postId);
        dest.writeString(userId);
        dest.writeString(userNick);
        dest.writeString(userImg);
        dest.writeString(message);
        dest.writeString(topicId);
        dest.writeString(date);
        dest.writeString(text);
        dest.writeInt(type);
        // The boolean is stored as one byte, 1 for true and 0 for false, and readFromParcel treats
        // only 1 as true.
        dest.writeByte((byte) (read ? 1 : 0));
        // Topic is written as a nested Parcelable together with its class name, so a null topic is
        // read back as null.
        dest.writeParcelable(topic, flags);
    }

    public Notification(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        notificationId = in.readString();
        postId = in.readString();
        userId = in.readString();
        userNick = in.readString();
        userImg = in.readString();
        message = in.readString();
        topicId = in.readString();
        date = in.readString();
        text = in.readString();
        type = in.readInt();
        read = in.readByte() == 1;
        // Passes Topic's class loader so the nested object's class can be resolved while
        // unparcelling.
        topic = in.readParcelable(Topic.class.getClassLoader());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
