package com.telvetec.model;

/**
 * A friend found on a social network (Facebook friend or mutual Twitter follow), as listed by
 * InviteFriendsActivity through LazyAdapter. The social utils fill the fields from the network's
 * answer: friendId is the network's own user id, name the display name and pictureUrl the full
 * address of the profile picture (may be null when the network gives none).
 */
public class Friend {

    public String friendId;
    public String name;
    public String pictureUrl;

    public Friend() {
    }
}
