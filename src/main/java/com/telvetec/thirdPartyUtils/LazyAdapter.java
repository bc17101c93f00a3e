/*
 * Feeds a list view from a list of Friend: getCount and getItem read that list, and getView fills
 * one row per position. Rows are inflated once and then reused; a ViewHolder kept in the row's tag
 * saves repeated view lookups, and ImageLoader fetches each picture in the background.
 */
package com.telvetec.thirdPartyUtils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtenor.telvetec.R;
import com.telvetec.model.Friend;
import com.telvetec.utils.InterfaceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of InviteFriendsActivity's friends list: each shows the friend's name and picture, the
 * picture loading lazily with ImageLoader while a placeholder is shown.
 */
public class LazyAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Friend> friends;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;

    /**
     * A null list gives an empty list.
     */
    public LazyAdapter(Activity activity, List<Friend> friends) {
        this.activity = activity;
        this.friends = (friends != null) ? friends : new ArrayList<Friend>();
        this.inflater = LayoutInflater.from(activity);
        // ImageLoader is given the application context, so it holds no reference to the activity.
        this.imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // attachToRoot is false: the parent supplies layout params, and the list view adds the
            // row itself.
            row = inflater.inflate(R.layout.item_friend, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) row.findViewById(R.id.friend_name);
            holder.picture = (ImageView) row.findViewById(R.id.friend_picture);
            // The font is set only on inflation, because a reused row keeps it.
            InterfaceUtils.setRobotoRegular(activity.getAssets(), holder.name);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Friend friend = friends.get(position);

        holder.name.setText(friend.name);
        // On a reused row this replaces the earlier picture request; a null url leaves the
        // placeholder.
        imageLoader.DisplayImage(friend.pictureUrl, holder.picture, R.drawable.u_preload_image);

        return row;
    }

    private static class ViewHolder {
        TextView name;
        ImageView picture;
    }
}
