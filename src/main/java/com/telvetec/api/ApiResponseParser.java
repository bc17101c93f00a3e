/*
 * Turns JSON objects returned by the API into model objects for logins, users, categories, topics,
 * posts, media and notifications. The parsers nest: parseCategories, parsePost and
 * parseNotification hand nested topic objects to parseTelvetec, which calls itself for nested
 * topic lists and uses parseUser and parseMedia for embedded users and media. parsePost then
 * rewrites the post text into HTML, turning placeholders into links. Dates become short relative
 * strings through timeSinceDate. Most keys are optional and are skipped when absent, but a few are
 * read unconditionally and make the call throw JSONException when missing.
 */
package com.telvetec.api;

import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockActivity;
import com.telvetec.model.Category;
import com.telvetec.model.Login;
import com.telvetec.model.Media;
import com.telvetec.model.Notification;
import com.telvetec.model.Post;
import com.telvetec.model.Topic;
import com.telvetec.model.User;
import com.telvetec.utils.InterfaceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Parse the responses from the api, and stores the info on the corresponding data types.
 * The returned value is a model object with the parsed data
 */
public class ApiResponseParser {

    public SherlockActivity activity;

    public ApiResponseParser(SherlockActivity mActivity) {
        activity = mActivity;
    }

    public ApiResponseParser() {

    }

    /**
     * Each key is copied only when present, so absent keys leave the Login defaults. "type" must
     * hold an int-compatible value or getInt throws. The "langs" array is copied in order into an
     * Object array of the same length, each entry read as a string.
     */
    public Login parseLogin(JSONObject json) throws JSONException {
        Login login = new Login();

        if (json.has("id"))
            login.userId = json.getString("id");

        if (json.has("name"))
            login.name = json.getString("name");

        if (json.has("nick"))
            login.nick = json.getString("nick");

        if (json.has("oauth_token"))
            login.oauthToken = json.getString("oauth_token");

        if (json.has("oauth_token_secret"))
            login.oauthTokenSecret = json.getString("oauth_token_secret");

        if (json.has("type"))
            login.type = json.getInt("type");

        if (json.has("profile_img"))
            login.profileImage = json.getString("profile_img");

        if (json.has("birthday"))
            login.birthday = json.getString("birthday");

        if (json.has("gender"))
            login.gender = json.getString("gender");

        if (json.has("langs")) {
            JSONArray langs = json.getJSONArray("langs");
            login.langsArray = new Object[langs.length()];
            for (int elementNum = 0; elementNum < langs.length(); elementNum++) {

                login.langsArray[elementNum] = langs.getString(elementNum);
            }
        }

        return login;
    }

    /**
     * Accepts either the user object itself or a wrapper holding it under "data". When several
     * alternative keys exist, the first present one wins: "id" before "usr_id", and "profile_img",
     * "image", "usr_img", "img" for the picture in that order.
     */
    public User parseUser(JSONObject json) throws JSONException {

        JSONObject jsonData;

        if (json.has("data"))
            jsonData = json.getJSONObject("data");
        else
            jsonData = json;

        User user = new User();

        if (jsonData.has("id"))
            user.userId = jsonData.getString("id");

        else if (jsonData.has("usr_id"))
            user.userId = jsonData.getString("usr_id");

        // Unlike the other keys, "nick" is read without a has() check, so a user object without it
        // makes the whole parse throw.
        user.nick = jsonData.getString("nick");

        if (jsonData.has("about_me"))
            user.description = jsonData.getString("about_me");

        if (jsonData.has("used_nick"))
            user.nickUsed = jsonData.getBoolean("used_nick");

        if (jsonData.has("name"))
            user.name = jsonData.getString("name");

        if (jsonData.has("mail"))
            user.email = jsonData.getString("mail");

        if (jsonData.has("profile_img"))
            user.pictureName = jsonData.getString("profile_img");

        else if (jsonData.has("image"))
            user.pictureName = jsonData.getString("image");

        else if (jsonData.has("usr_img"))
            user.pictureName = jsonData.getString("usr_img");

        else if (jsonData.has("img"))
            user.pictureName = jsonData.getString("img");

        if (jsonData.has("nfollowers"))
            user.numFavoritedMe = jsonData.getInt("nfollowers");

        if (jsonData.has("nfollowing"))
            user.numMyfavorites = jsonData.getInt("nfollowing");

        if (jsonData.has("followsme"))
            user.followsMe = jsonData.getBoolean("followsme");

        if (jsonData.has("nbtyfollows"))
            user.numFollows = jsonData.getInt("nbtyfollows");

        if (jsonData.has("badge_type"))
            user.badge = jsonData.getInt("badge_type");

        if (jsonData.has("allowed_whispers"))
            user.whispererSettings = jsonData.getInt("allowed_whispers");

        // Only the first present key among "feeling", "following", "favorite" and "is_favorite" is
        // used. The first three are read as an int into feeling, while "is_favorite" may set
        // following instead.
        if (jsonData.has("feeling"))
            user.feeling = jsonData.getInt("feeling");

        else if (jsonData.has("following"))
            user.feeling = jsonData.getInt("following");

        else if (jsonData.has("favorite"))
            user.feeling = jsonData.getInt("favorite");

        else if (jsonData.has("is_favorite")) {
            // "is_favorite" is tried as a boolean first. A value such as 1 fails getBoolean, so
            // the catch reads it again as an int into feeling. A value that is neither type still
            // throws from getInt.
            try {
                user.following = jsonData.getBoolean("is_favorite");
            } catch (JSONException e) {
                user.feeling = jsonData.getInt("is_favorite");
                e.printStackTrace();
            }
        }

        if (jsonData.has("checked"))
            user.checked = jsonData.getBoolean("checked");

        return user;
    }

    /**
     * Every category element must carry "id", "name", "img" and a "bties" array, or
     * getString/getJSONArray throws and no categories are returned. Each entry of "bties" is
     * parsed as a topic and appended to the category in array order.
     */
    public List<Category> parseCategories(JSONArray json) throws JSONException {
        List<Category> categories = new ArrayList<Category>();

        for (int elementNum = 0; elementNum < json.length(); elementNum++) {
            JSONObject currentCategory = json.getJSONObject(elementNum);
            Category newCategory = new Category();

            newCategory.categoryId = currentCategory.getString("id");
            newCategory.name = currentCategory.getString("name");
            newCategory.img = currentCategory.getString("img");

            JSONArray bananities = currentCategory.getJSONArray("bties");
            for (int numTelvetec = 0; numTelvetec < bananities.length(); numTelvetec++) {
                JSONObject currentTelvetec = bananities.getJSONObject(numTelvetec);

                // The freshly constructed Topic is immediately replaced by the object
                // parseTelvetec returns.
                Topic newTelvetec = new Topic();
                newTelvetec = parseTelvetec(currentTelvetec);
                newCategory.bananities.add(newTelvetec);
            }

            categories.add(newCategory);
        }

        return categories;
    }

    /**
     * Only "date" is read from the object unwrapped from "data". The id and every other field come
     * from the object passed in, whose "id" is required there.
     */
    public Notification parseNotification(JSONObject jsonData) throws JSONException {
        JSONObject json;

        if (jsonData.has("data"))
            json = jsonData.getJSONObject("data");
        else
            json = jsonData;

        Notification notification = new Notification();
        notification.notificationId = jsonData.getString("id");

        if (jsonData.has("comment_id"))
            notification.postId = jsonData.getString("comment_id");

        if (jsonData.has("usr_id"))
            notification.userId = jsonData.getString("usr_id");

        if (jsonData.has("text"))
            notification.text = jsonData.getString("text");

        if (jsonData.has("usr_nick"))
            notification.userNick = jsonData.getString("usr_nick");

        if (jsonData.has("usr_img"))
            notification.userImg = jsonData.getString("usr_img");

        if (jsonData.has("read"))
            notification.read = jsonData.getBoolean("read");

        if (jsonData.has("bty")) {
            // topicId is copied from the parsed topic, so it stays null when the nested "bty"
            // object has no "id".
            notification.topic = parseTelvetec(jsonData.getJSONObject("bty"));
            notification.topicId = notification.topic.topicId;
        }

        if (jsonData.has("type")) {
            notification.type = jsonData.getInt("type");
        }

        // The stored date is the relative form from timeSinceDate, for example "3h", not the
        // original timestamp.
        if (json.has("date")) {
            String date = json.getString("date");
            date = timeSinceDate(date);
            notification.date = date;
        }

        return notification;
    }

    /**
     * Builds a Post from the object or its "data" wrapper. It fills plain fields first, then
     * media, mentioned topics and mentioned users. Those three are needed before the final pass
     * that HTML-encodes the comment and swaps their placeholders for links.
     */
    public Post parsePost(JSONObject jsonData) throws JSONException {
        JSONObject json;

        if (jsonData.has("data"))
            json = jsonData.getJSONObject("data");
        else
            json = jsonData;

        Post post = new Post();

        // postId prefers "comment_id" and falls back to "id", while cardId always takes "id" when
        // present. So for a plain card both hold the same value.
        if (json.has("comment_id"))
            post.postId = json.getString("comment_id");

        else if (json.has("id"))
            post.postId = json.getString("id");

        if (json.has("id"))
            post.cardId = json.getString("id");

        if (json.has("type"))
            post.type = json.getInt("type");

        if (json.has("text"))
            post.comment = json.getString("text");

        if (json.has("nick"))
            post.authorNickName = json.getString("nick");

        if (json.has("usr_id"))
            post.authorId = json.getString("usr_id");

        if (json.has("nick"))
            post.authorNickName = json.getString("nick");

        if (json.has("usr_is_favorite"))
            post.userIsFavorite = json.getInt("usr_is_favorite");

        if (json.has("main_media"))
            post.mainMediaId = json.getString("main_media");

        // Only the image name is sent; Api builds the full URL at the small size given by
        // InterfaceUtils.SMALL.
        if (json.has("usr_img"))
            post.authorPicture = Api
                    .getUserPictureURL(json.getString("usr_img"), InterfaceUtils.SMALL);

        // "last_date" takes priority over "date", so the relative time reflects the latest
        // activity when the server sends both.
        if (json.has("last_date")) {
            String date = json.getString("last_date");
            post.time = timeSinceDate(date);
        }

        else if (json.has("date")) {
            String date = json.getString("date");
            post.time = timeSinceDate(date);
        }

        if (json.has("voted"))
            post.voted = json.getBoolean("voted");

        // The reply and vote counts are optional inside "aggregated_data"; a missing count keeps
        // the Post default.
        if (json.has("aggregated_data")) {
            if (json.getJSONObject("aggregated_data").has("nreplies"))
                post.numberOfReplies = json.getJSONObject("aggregated_data").getInt("nreplies");

            if (json.getJSONObject("aggregated_data").has("nvotes"))
                post.numberOfVotes = json.getJSONObject("aggregated_data").getInt("nvotes");
        }

        if (json.has("bty")) {
            Topic telvetec = new Topic();
            telvetec = parseTelvetec(json.getJSONObject("bty"));
            post.topic = telvetec;
        }

        if (json.has("text_media")) {
            JSONObject textMedia = json.getJSONObject("text_media");
            // names() is null for an empty object, which carries no media.
            JSONArray mediaIds = textMedia.length() > 0 ? textMedia.names() : new JSONArray();
            // The array is sized to the number of media keys and filled in the order names()
            // returns them. Each Media gets its id from the key, since the nested object does not
            // carry it.
            post.mediaArray = new Object[mediaIds.length()];

            for (int elementNum = 0; elementNum < mediaIds.length(); elementNum++) {
                String mediaId = mediaIds.getString(elementNum);

                JSONObject mediaElement = textMedia.getJSONObject(mediaId);

                Media media = parseMedia(mediaElement);
                media.mediaId = mediaId;

                post.mediaArray[elementNum] = media;

                // The main media is found by comparing ids without case. When "main_media" was
                // absent, mainMediaId is null, equalsIgnoreCase returns false and mainMedia stays
                // unset.
                if (media.mediaId.equalsIgnoreCase(post.mainMediaId)) {
                    post.mainMedia = media;
                }
            }
        }

        if (json.has("last_user"))
            post.lastUser = parseUser(json.getJSONObject("last_user"));

        if (json.has("last_action_type"))
            post.lastActionType = json.getInt("last_action_type");

        // "bties" maps a placeholder key to a topic object. The key is stored on each parsed Topic
        // so the later link pass knows which text to replace.
        if (json.has("bties")) {
            JSONObject bties = json.getJSONObject("bties");
            @SuppressWarnings("unchecked")
            Iterator<String> keys = bties.keys();
            Topic telvetec = new Topic();
            post.mentionedBananities = new Object[bties.length()];

            int index = 0;
            while (keys.hasNext()) {
                String key = keys.next();
                telvetec = parseTelvetec(bties.getJSONObject(key));

                telvetec.key = key;

                post.mentionedBananities[index] = telvetec;
                index++;
            }
        }

        // "mentions_full" maps keys to user objects; each is parsed with parseUser, which requires
        // "nick".
        if (json.has("mentions_full")) {
            JSONObject mentions = json.getJSONObject("mentions_full");
            @SuppressWarnings("unchecked")
            Iterator<String> keys = mentions.keys();
            User user;
            post.mentionedUsers = new Object[mentions.length()];

            int index = 0;
            while (keys.hasNext()) {
                user = new User();
                String key = keys.next();
                user = parseUser(mentions.getJSONObject(key));
                post.mentionedUsers[index] = user;
                index++;
            }
        }

        // This runs after "mentions_full", so when both keys exist the "usr_list" users replace
        // the earlier mentionedUsers array.
        if (json.has("usr_list")) {
            User user;
            JSONArray users = json.getJSONArray("usr_list");
            post.mentionedUsers = new Object[users.length()];
            for (int i = 0; i < users.length(); i++) {
                user = parseUser(users.getJSONObject(i));
                post.mentionedUsers[i] = user;
            }
        }

        // The comment is HTML-encoded before any links are inserted, so the inserted tags stay
        // intact. Placeholders are therefore matched in their encoded form below.
        post.comment = TextUtils.htmlEncode(post.comment);

        if (post.mentionedBananities != null) {
            // Add link to mentioned bananities
            for (int i = 0; i < post.mentionedBananities.length; i++) {
                Topic mentionedTelvetec = (Topic) post.mentionedBananities[i];

                String link = "'" + TextUtils.htmlEncode("bty://bananityactivity?name="
                        + mentionedTelvetec.title + "&id=" + mentionedTelvetec.topicId) + "'";
                post.comment = post.comment.replace(TextUtils.htmlEncode(mentionedTelvetec.key),
                        "<b><a href=" + link + ">" + "#"
                                + TextUtils.htmlEncode(String.valueOf(mentionedTelvetec.title))
                                + "</a></b>");
            }
        }

        if (post.mentionedUsers != null) {
            // Add link to mentioned users
            for (int i = 0; i < post.mentionedUsers.length; i++) {
                User mentionedUser = (User) post.mentionedUsers[i];

                String link = "'" + TextUtils.htmlEncode("bty://useractivity?name="
                        + mentionedUser.nick + "&id=" + mentionedUser.userId) + "'";
                // Users are matched by the pattern "@" + userId + ";". For userId "42" and nick
                // "ann", each "@42;" in the text becomes a bold link labelled "@ann".
                post.comment = post.comment.replace(
                        TextUtils.htmlEncode("@" + mentionedUser.userId + ";"),
                        "<b><a href=" + link + ">" + "@"
                                + TextUtils.htmlEncode(String.valueOf(mentionedUser.nick))
                                + "</a></b>");

            }
        }

        if (post.mediaArray != null) {
            // Add link to media
            for (Object element : post.mediaArray) {
                Media media = (Media) element;

                String url = TextUtils.htmlEncode(String.valueOf(media.url));
                // Each media id in the text is replaced by a bold link whose visible text is the
                // encoded URL itself.
                post.comment = post.comment.replace(TextUtils.htmlEncode(media.mediaId),
                        "<b><a href='" + url + "'>" + url + "</a></b>");

            }
        }

        // modify newline to a break
        post.comment = post.comment.replaceAll("(\r\n|\n\r|\r|\n)", "<br />");

        return post;
    }

    /**
     * "url" and "type" are required. The type string is converted with Integer.valueOf, so a
     * non-numeric type throws NumberFormatException rather than JSONException. internal_url is
     * read once before the switch. Most cases only repeat that read, so the cases that change the
     * result are the one blanking it and the default.
     */
    public Media parseMedia(JSONObject json) throws JSONException {
        Media media = new Media();

        media.url = json.getString("url");
        media.type = json.getString("type");

        if (json.has("internal_url"))
            media.internalUrl = json.getString("internal_url");

        switch (Integer.valueOf(media.type)) {
            case 1201:
                if (json.has("internal_url"))
                    media.internalUrl = json.getString("internal_url");

                break;

            // For type 1301 a missing internal_url becomes the empty string instead of staying
            // null.
            case 1301:
                if (json.has("internal_url"))
                    media.internalUrl = json.getString("internal_url");
                else
                    media.internalUrl = "";

                break;
            case 1200:
                if (json.has("internal_url"))
                    media.internalUrl = json.getString("internal_url");

                break;
            case 1202:
                if (json.has("internal_url"))
                    media.internalUrl = json.getString("internal_url");

                break;
            case 1101:
                if (json.has("internal_url"))
                    media.internalUrl = json.getString("internal_url");

                break;
            case 1100:
                if (json.has("internal_url"))
                    media.internalUrl = json.getString("internal_url");

                break;
            case 1102:
                if (json.has("internal_url"))
                    media.internalUrl = json.getString("internal_url");

                break;
            case 1304:
                if (json.has("internal_url"))
                    media.internalUrl = json.getString("internal_url");

                break;
            // Video media needs a "youtube" object with an "id", otherwise this throws. Its
            // internalUrl keeps whatever was read before the switch.
            case 2001: // video
                media.youtubeId = json.getJSONObject("youtube").getString("id");

                break;
            default:
                // Any type not listed ends with an empty internalUrl, overwriting a value read
                // before the switch.
                media.internalUrl = "";

        }

        return media;
    }

    /**
     * Builds a Topic and recurses for nested "bties" and "other_alias" arrays, so nesting depth
     * follows the JSON. The title prefers "alias" over "name", and following prefers "following"
     * over "follow".
     */
    public Topic parseTelvetec(JSONObject json) throws JSONException {

        Topic telvetec = new Topic();

        if (json.has("id"))
            telvetec.topicId = json.getString("id");

        if (json.has("alias"))
            telvetec.title = json.getString("alias");

        else if (json.has("name"))
            telvetec.title = json.getString("name");

        if (json.has("img"))
            telvetec.pictureName = json.getString("img");

        if (json.has("uri"))
            telvetec.uri = json.getString("uri");

        if (json.has("feeling"))
            telvetec.feeling = json.getInt("feeling");

        if (json.has("nfollows"))
            telvetec.nfollows = json.getInt("nfollows");

        if (json.has("following"))
            telvetec.following = json.getInt("following");

        else if (json.has("follow"))
            telvetec.following = json.getInt("follow");

        if (json.has("sponsor"))
            telvetec.sponsor = json.getInt("sponsor");

        // The topic master is parsed as a full user, so "master_info" must contain "nick" or the
        // topic parse fails.
        if (json.has("master_info"))
            telvetec.master = parseUser(json.getJSONObject("master_info"));

        if (json.has("media")) {
            Media media = new Media();

            media = parseMedia(json.getJSONObject("media"));
            // A media object with a "url" overrides the picture name set from "img". parseMedia is
            // still called first, so its own required keys apply even when "url" is present.
            if (json.getJSONObject("media").has("url"))
                telvetec.pictureName = media.url;
        }

        if (json.has("bties")) {
            ArrayList<Topic> relatedBananities = new ArrayList<Topic>();
            JSONArray bties = json.getJSONArray("bties");
            for (int elementNum = 0; elementNum < bties.length(); elementNum++) {
                Topic tag = parseTelvetec(bties.getJSONObject(elementNum));
                relatedBananities.add(tag);
            }
            telvetec.relatedBananities = relatedBananities;
        }

        if (json.has("other_alias")) {
            ArrayList<Topic> otherAlias = new ArrayList<Topic>();
            JSONArray bties = json.getJSONArray("other_alias");
            for (int elementNum = 0; elementNum < bties.length(); elementNum++) {
                Topic tag = parseTelvetec(bties.getJSONObject(elementNum));
                otherAlias.add(tag);
            }
            telvetec.otherAlias = otherAlias;
        }

        // Placeholders in the description are replaced as plain text, unlike parsePost, which
        // encodes and links them. The order is media ids to URLs, then user ids to "@nick", then
        // topic keys to "#title".
        if (json.has("description")) {
            String description = json.getString("description");

            if (json.has("text_media")) {
                JSONObject textMedia = json.getJSONObject("text_media");
                JSONArray mediaIds = textMedia.names();

                for (int elementNum = 0; elementNum < mediaIds.length(); elementNum++) {
                    String mediaId = mediaIds.getString(elementNum);

                    JSONObject mediaElement = textMedia.getJSONObject(mediaId);

                    Media media = parseMedia(mediaElement);
                    media.mediaId = mediaId;

                    // String.replace swaps every occurrence of the media id in the description for
                    // the media URL.
                    description = description.replace(media.mediaId, media.url);
                }
            }

            if (json.has("mentions")) {

                JSONObject mentions = json.getJSONObject("mentions");
                JSONArray mentionsIds = mentions.names();

                for (int elementNum = 0; elementNum < mentionsIds.length(); elementNum++) {
                    String userId = mentionsIds.getString(elementNum);

                    // "mentions" maps a user id straight to a nick. For {"42":"ann"} every "42" in
                    // the description becomes "@ann", including any "42" inside other text.
                    String nick = mentions.getString(userId);
                    description = description.replace(userId, "@" + nick);
                }
            }

            if (json.has("text_bties")) {
                JSONObject topics = json.getJSONObject("text_bties");

                Iterator<String> iterator = topics.keys();
                while (iterator.hasNext()) {
                    String topicId = iterator.next();
                    // Each "text_bties" entry is parsed as a full topic only to obtain its title,
                    // which replaces the key prefixed with "#".
                    Topic topic = parseTelvetec(topics.getJSONObject(topicId));

                    String topicName = topic.title;
                    description = description.replace(topicId, "#" + topicName);
                }
            }

            telvetec.description = description;
        }

        return telvetec;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" and returns the elapsed time in the largest fitting unit,
     * truncated. Years count as 365 days and months as 30 days.
     */
    public String timeSinceDate(String date) {
        String time;
        Date newDate = new Date();

        SimpleDateFormat parserSDF;

        try {
            parserSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // On a parse failure the stack trace is printed and newDate keeps the moment it was
            // created. The result then depends only on the zone offset applied below.
            newDate = parserSDF.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar todayDate = Calendar.getInstance(Locale.getDefault());

        // The current time is shifted back by the default zone's offset now, daylight saving
        // included only while it is in effect, before it is compared with the parsed date.
        long todayMilis = todayDate.getTimeInMillis()
                - todayDate.getTimeZone().getOffset(todayDate.getTimeInMillis());
        long postMilis = newDate.getTime();

        // The difference is in whole seconds and is zero or negative when the date is not in the
        // past, which the "now" branch covers.
        long interval = (todayMilis - postMilis) / 1000;

        // The checks run from the largest unit down, so the first match wins. For an interval of
        // 90000 seconds the week test fails, the day test passes, and 90000 / 86400 = 1 gives
        // "1d". For 3599 seconds the result is "59m", and 30 seconds gives "30s".
        if (interval >= 60 * 60 * 24 * 365) // 1year
            time = interval / (60 * 60 * 24 * 365) + "y";

        else if (interval >= 60 * 60 * 24 * 30) // 1 month
            time = interval / (60 * 60 * 24 * 30) + "M";

        else if (interval >= 60 * 60 * 24 * 7) // 1week
            time = interval / (60 * 60 * 24 * 7) + "w";

        else if (interval >= 60 * 60 * 24) // 1 day
            time = interval / (60 * 60 * 24) + "d";

        else if (interval >= 60 * 60) // 1 hour
            time = interval / (60 * 60) + "h";

        else if (interval >= 60) // 1 minute
            time = interval / 60 + "m";

        else if (interval <= 0)
            time = "now";

        else
            time = interval + "s";

        return time;
    }

}
