/*
 * Represents a topic with its text fields, counters, owning User and four lists of related topics
 * and users, and moves it across Android Parcel boundaries. writeToParcel and readFromParcel share
 * one field order that differs from the declaration order (topicId comes before key), so both
 * sides must change together. The lists use typed-list calls that rely on Topic.CREATOR and
 * User.CREATOR, which lets a Topic contain nested Topics.
 */
package com.telvetec.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Topic implements Parcelable {

    public String key;
    public String topicId;
    public String title;
    public String description;
    public String uri;
    public String pictureName;
    public int feeling;
    public int nfollows;
    public int following;
    public int sponsor;
    public User master;
    public List<Topic> mentionedBananities;
    public List<User> mentionedUsers;
    public List<Topic> otherAlias;
    public List<Topic> relatedBananities;


    public Topic() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(topicId);
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(pictureName);
        dest.writeString(uri);
        dest.writeInt(feeling);
        dest.writeInt(nfollows);
        dest.writeInt(following);
        dest.writeInt(sponsor);
        dest.writeParcelable(master, flags);
        // writeTypedList records the length, or -1 for a null list, and then each element without
        // its class name. The reader must therefore pass the matching CREATOR.
        dest.writeTypedList(mentionedBananities);
        dest.writeTypedList(mentionedUsers);
        dest.writeTypedList(otherAlias);
        dest.writeTypedList(relatedBananities);
    }

    public Topic(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        topicId = in.readString();
        key = in.readString();
        title = in.readString();
        description = in.readString();
        pictureName = in.readString();
        uri = in.readString();
        feeling = in.readInt();
        nfollows = in.readInt();
        following = in.readInt();
        sponsor = in.readInt();
        master = in.readParcelable(User.class.getClassLoader());
        // createTypedArrayList returns null when the written length was -1, so a null list comes
        // back null rather than empty.
        mentionedBananities = in.createTypedArrayList(Topic.CREATOR);
        mentionedUsers = in.createTypedArrayList(User.CREATOR);
        otherAlias = in.createTypedArrayList(Topic.CREATOR);
        relatedBananities = in.createTypedArrayList(Topic.CREATOR);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Topic createFromParcel(Parcel source) {
            return new Topic(source);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
}
