/*
 * Represents a user profile with identity strings, counters and relationship flags, and moves it
 * across Android Parcel boundaries. The strings are written first, then the six ints, then the
 * four booleans as single bytes, and readFromParcel reads them in exactly that sequence. In both
 * methods pictureName sits between description and email, unlike in the field declarations.
 * toString shows only the id and nick.
 */
package com.telvetec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    public String userId;
    public String name;
    public String nick;
    public String description;
    public String email;
    public String birthday;
    public String city;
    public String country;
    public String pictureName;
    public int numFavoritedMe;
    public int numMyfavorites;
    public int numFollows;
    public int feeling;
    public boolean followsMe;
    public boolean nickUsed;
    public boolean following;
    public int badge;
    public int whispererSettings;
    public boolean checked;

    /**
     * For userId u1 and nick ann this returns "Id: u1 nick: ann".
     */
    @Override
    public String toString(){
        return "Id: "+userId+" nick: "+ nick;
    }

    public User() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(nick);
        dest.writeString(description);
        dest.writeString(pictureName);
        dest.writeString(email);
        dest.writeString(birthday);
        dest.writeString(city);
        dest.writeString(country);

        dest.writeInt(numFavoritedMe);
        dest.writeInt(numMyfavorites);
        dest.writeInt(numFollows);
        dest.writeInt(feeling);
        dest.writeInt(badge);
        dest.writeInt(whispererSettings);

        // Each flag becomes one byte, 1 for true or 0 for false. The reader maps only 1 back to
        // true, so any other byte reads as false.
        dest.writeByte((byte) (followsMe ? 1 : 0));
        dest.writeByte((byte) (nickUsed ? 1 : 0));
        dest.writeByte((byte) (following ? 1 : 0));
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    public User(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads must stay in the writer's order. Adding a field on one side only misaligns every value
     * after it, for example making ints be read from string data.
     */
    private void readFromParcel(Parcel in) {
        userId = in.readString();
        name = in.readString();
        nick = in.readString();
        description = in.readString();
        pictureName = in.readString();
        email = in.readString();
        birthday = in.readString();
        city = in.readString();
        country = in.readString();

        numFavoritedMe = in.readInt();
        numMyfavorites = in.readInt();
        numFollows = in.readInt();
        feeling = in.readInt();
        badge = in.readInt();
        whispererSettings = in.readInt();

        followsMe = in.readByte() == 1;
        nickUsed = in.readByte() == 1;
        following = in.readByte() == 1;
        checked = in.readByte() == 1;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
