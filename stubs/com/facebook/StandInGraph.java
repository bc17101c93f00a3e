// Stand-in for the Facebook SDK (sign-in service): plain replacement written from the app's calls.
package com.facebook;

import android.content.Context;
import android.net.Uri;

import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in's own graph: the account every stand-in session signs in as, and its friends.
 * Profile pictures are small plain PNGs the stand-in writes into the app's cache directory, so
 * they load without a network. Public only for the stand-in's request dialog.
 */
public final class StandInGraph {

    /** id, name, username, picture colour (RGB). The first row is the signed-in account. */
    private static final String[][] ACCOUNTS = {
        {"100004211000001", "Robin Fielding", "robin.fielding", "3b5998"},
        {"100004211000002", "Alex Moreno", "alex.moreno", "d9534f"},
        {"100004211000003", "Jamie Clarke", "jamie.clarke", "5cb85c"},
        {"100004211000004", "Taylor Brooks", "taylor.brooks", "f0ad4e"},
    };

    private static final int PICTURE_SIZE = 50;

    private StandInGraph() {
    }

    /**
     * The signed-in user is always built locally from the first fixed row, where the real SDK's me
     * request asks the Graph API over the network.
     */
    static GraphUser me(Context context) throws JSONException, IOException {
        return user(context, ACCOUNTS[0]);
    }

    /**
     * The friends are always the three remaining fixed rows, where the real Graph API answers with
     * the account's actual friends.
     */
    static List<GraphUser> myFriends(Context context) throws JSONException, IOException {
        List<GraphUser> friends = new ArrayList<GraphUser>();
        for (int i = 1; i < ACCOUNTS.length; i++) {
            friends.add(user(context, ACCOUNTS[i]));
        }
        return friends;
    }

    /** A new id for a sent app request. */
    public static String newRequestId() {
        return String.valueOf(400000000000000L + (long) (Math.random() * 99999999999L));
    }

    private static GraphUser user(Context context, String[] account) throws JSONException, IOException {
        JSONObject json = new JSONObject();
        json.put("id", account[0]);
        json.put("name", account[1]);
        json.put("username", account[2]);
        JSONObject data = new JSONObject();
        data.put("url", pictureUrl(context, account[0], Integer.parseInt(account[3], 16)));
        json.put("picture", new JSONObject().put("data", data));
        return new JsonGraphUser(json);
    }

    private static String pictureUrl(Context context, String id, int rgb) throws IOException {
        File dir = new File(context.getCacheDir(), "facebook-standin");
        File file = new File(dir, id + ".png");
        synchronized (StandInGraph.class) {
            if (!file.exists()) {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(solidPng(PICTURE_SIZE, rgb));
                } finally {
                    out.close();
                }
            }
        }
        // Answers a file URI of the cached PNG, where the real Graph API gives a web address for
        // the picture.
        return Uri.fromFile(file).toString();
    }

    /** A square RGB PNG of one colour. */
    private static byte[] solidPng(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
        deflater.write(raw.toByteArray());
        deflater.close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        headerOut.writeInt(size);
        headerOut.writeInt(size);
        headerOut.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        out.flush();
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    private static final class JsonGraphUser implements GraphUser {
        private final JSONObject json;

        JsonGraphUser(JSONObject json) {
            this.json = json;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return json;
        }

        @Override
        public String getId() {
            return json.optString("id", null);
        }

        @Override
        public String getName() {
            return json.optString("name", null);
        }

        @Override
        public String getUsername() {
            return json.optString("username", null);
        }

        @Override
        public String toString() {
            return "GraphUser" + json;
        }
    }
}
