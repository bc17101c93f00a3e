/*
 * Carries one post card across Android Parcel boundaries: its author, counters and vote state, a
 * nested Topic, Media and User, and three untyped arrays. writeToParcel writes strings and
 * primitives first, then the three nested Parcelables, then the arrays. readFromParcel must read
 * them back in that same order, so a new field has to go in at matching positions on both sides.
 * toString prints only the three identifying fields.
 */
package com.telvetec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Post implements Parcelable {

    public String cardId;
    public int type;
    public String postId;
    public String authorNickName;
    public String authorId;
    public String authorPicture;
    public String mainMediaId;
    public String comment;
    public String time;
    public int numberOfReplies;
    public int numberOfVotes;
    public int userIsFavorite;
    public int lastActionType;
    public boolean voted;
    public Media mainMedia;
    public User lastUser;

    /**
     * These untyped arrays are parcelled with writeArray, which writes each element with its own
     * type tag. Every element must therefore be of a type that Parcel can write.
     */
    public Object []mediaArray;
    public Object [] mentionedBananities;
    public Object [] mentionedUsers;

    public Topic topic;

    public Post() {
    }

    /**
     * Debug text, for example "id: c1 commentId: p9 authorNickName: ann". Any null field prints as
     * null.
     */
    public String toString(){
        return "id: "+ cardId+" commentId: "+ postId+" authorNickName: "+authorNickName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardId);
        dest.writeInt(type);
        dest.writeString(postId);
        dest.writeString(authorNickName);
        dest.writeString(authorId);
        dest.writeString(authorPicture);
        dest.writeString(mainMediaId);
        dest.writeString(comment);
        dest.writeString(time);
        dest.writeInt(numberOfReplies);
        dest.writeInt(numberOfVotes);
        dest.writeInt(userIsFavorite);
        dest.writeInt(lastActionType);
        dest.writeByte((byte) (voted ? 1 : 0));

        dest.writeParcelable(topic,flags);
        dest.writeParcelable(mainMedia,flags);
        dest.writeParcelable(lastUser,flags);

        dest.writeArray(mediaArray);
        dest.writeArray(mentionedBananities);
        dest.writeArray(mentionedUsers);
    }

    public Post(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Mirrors writeToParcel field for field. A single mismatched read shifts every value read
     * after it.
     */
    private void readFromParcel(Parcel in) {
        cardId = in.readString();
        type = in.readInt();
        postId = in.readString();
        authorNickName = in.readString();
        authorId = in.readString();
        authorPicture = in.readString();
        mainMediaId = in.readString();
        comment = in.readString();
        time = in.readString();
        numberOfReplies = in.readInt();
        numberOfVotes = in.readInt();
        userIsFavorite = in.readInt();
        lastActionType = in.readInt();
        voted = in.readByte() == 1;

        topic = in.readParcelable(Topic.class.getClassLoader());
        mainMedia = in.readParcelable(Media.class.getClassLoader());
        lastUser = in.readParcelable(User.class.getClassLoader());

        // readArray rebuilds each array from the element type tags that writeArray wrote. The
        // loader passed here is used to resolve any Parcelable elements.
        mediaArray = in.readArray(Media.class.getClassLoader());
        mentionedBananities = in.readArray(Media.class.getClassLoader());
        mentionedUsers = in.readArray(Media.class.getClassLoader());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
