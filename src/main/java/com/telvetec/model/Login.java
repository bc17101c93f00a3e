package com.telvetec.model;

/**
 * The session data the server answers to a login, a registration or a Facebook/Twitter entry.
 * ApiResponseParser.parseLogin fills it, and the activities copy it into the preferences
 * (nick, id, name, oauth_token, oauth_token_secret, type, profile_img, lang, birthday, gender).
 * A field the answer does not carry keeps its default (null or 0).
 */
public class Login {

    public String userId;
    public String name;
    public String nick;
    public String oauthToken;
    public String oauthTokenSecret;
    public int type;
    public String profileImage;
    public String birthday;
    public String gender;
    /**
     * The user's languages as strings, the first one being the preferred; null when the answer
     * has no "langs".
     */
    public Object[] langsArray;

    public Login() {
    }

    @Override
    public String toString() {
        return "Id: " + userId + " nick: " + nick + " name: " + name + " type: " + type;
    }
}
