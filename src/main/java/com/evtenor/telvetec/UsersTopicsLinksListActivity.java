/*
 * Shows a paged list for the user passed in the "user" extra: when the "type" extra is FOLLOWING
 * or absent, the rows are topics from getFollowedBananities, otherwise users from
 * getFavoriteOfUsers. onCreate asks for page 0, and the Api answers through requestSucceded or
 * requestFailed. ParseElementsThread parses the "data" array off the main thread, then swaps in a
 * longer elements list. When the list reaches its end the adapter asks for the next page, with
 * loadingPage letting only one request be pending at a time. Stopping the activity cancels a
 * pending request, and onRestart repeats it if it never answered.
 */
package com.evtenor.telvetec;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telvetec.api.Api;
import com.telvetec.api.ApiResponseParser;
import com.telvetec.model.Topic;
import com.telvetec.model.User;
import com.telvetec.utils.InterfaceUtils;
import com.foound.widget.AmazingAdapter;
import com.squareup.picasso.Picasso;

import io.segment.android.Analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersTopicsLinksListActivity extends SherlockFragmentActivity implements Api.ApiDelegate {

  /**
   * Rows the adapter shows: Topic objects for FOLLOWING, User objects otherwise. After a page is
   * parsed this list is replaced with a new one rather than changed in place.
   */
  public ArrayList<Object> elements;
  private ListView list;
  private UsersTopicsLinksAdapter adapter;
  private User user;
  /**
   * True from the moment a page is requested until it is parsed or fails. While set,
   * onNextPageRequested asks for nothing, and onRestart uses it to tell that a request was
   * pending.
   */
  private boolean loadingPage;
  /** Whether the page asked for last has answered; a page whose request onStop cancelled has not. */
  private boolean pageAnswered;
  /**
   * Page last requested, starting at 0. It is raised by one just before each further request.
   */
  public int currentPage = 0;
  /**
   * Working list built in the background: the current elements plus the newly parsed rows.
   */
  public ArrayList<Object> provisionalElements;
  private ProgressBar loading;
  private Api api;
  private View myLoadingView;
  private SherlockFragmentActivity activity;
  /**
   * Values of the "type" extra. A missing extra reads as 0, which is FOLLOWING; any value other
   * than 0 gives the users list.
   */
  public static final int FOLLOWING = 0;
  public static final int FAVORITEOF = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Analytics.onCreate(this);

    setContentView(R.layout.b_users_topics_links_list);

    activity = this;
    elements = new ArrayList<Object>();

    api = new Api(this, this);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    adapter = new UsersTopicsLinksAdapter();

    // Loading view shown as the footer of the list while the next page is fetched.
    myLoadingView = activity.getLayoutInflater().inflate(R.layout.w_loading_view, null);

    list = (ListView) findViewById(R.id.userstopicslinks_list);

    list.setAdapter(adapter);
    list.addFooterView(myLoadingView);

    loading = (ProgressBar) findViewById(R.id.loadingelements_progressbar);

    // The user whose list is shown. It must be present, since user.userId is read at once and
    // again on every page request.
    user = getIntent().getParcelableExtra("user");

    // Set before the first request so the adapter does not ask for another page while page 0 is
    // pending.
    loadingPage = true;

    if (getIntent().getIntExtra("type", 0) == FOLLOWING) {

      setTitle(getString(R.string.following));

      api.getFollowedBananities(user.userId, currentPage);
    } else {

      setTitle(getString(R.string.favoriters_users));

      api.getFavoriteOfUsers(user.userId, currentPage);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {

    boolean ret;

    Intent i;

    switch (item.getItemId()) {
      case android.R.id.home:
        // Intent to start activity.
        i = new Intent(UsersTopicsLinksListActivity.this, TabBarActivity.class);

        // CLEAR_TOP drops any activities above an existing TabBarActivity instead of stacking a
        // new one on top, and finish then removes this screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(i);

        finish();

        ret = true;

        break;
      default:
        // If we got here, the user's action was not recognized.
        // Invoke the superclass to handle it.
        ret = super.onOptionsItemSelected(item);
        break;
    }

    return ret;
  }

  @Override
  protected void onStart() {

    super.onStart();

    Analytics.activityStart(this);
  }

  @Override
  protected void onStop() {

    super.onStop();

    Analytics.activityStop(this);

    // Any pending request is cancelled once the activity is no longer visible; onRestart asks
    // for its page again.
    api.cancelNetworkRequest();
  }

  @Override
  protected void onRestart() {

    super.onRestart();

    // Only a page still pending when onStop cancelled it is asked for again. For example, if page
    // 2 was requested and the activity stopped before it answered, page 2 is requested anew here.
    // A page that answered but is still being parsed has pageAnswered set, so it is not fetched
    // twice.
    if (loadingPage && !pageAnswered) {
      if (getIntent().getIntExtra("type", 0) == FOLLOWING) {
        api.getFollowedBananities(user.userId, currentPage);
      } else {
        api.getFavoriteOfUsers(user.userId, currentPage);
      }
    }
  }

  /**
   * Parses one page in the background and merges it with the rows already shown. It returns false
   * for an empty page, which tells the adapter there are no more pages.
   */
  public class ParseElementsThread extends AsyncTask<Void, Void, Boolean> {

    JSONArray json;

    public ParseElementsThread(JSONArray json) {
      this.json = json;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      ApiResponseParser parser = new ApiResponseParser();
      // The current rows are copied first, so the visible list is not changed from the background
      // thread; the copy then replaces elements in onPostExecute.
      provisionalElements = new ArrayList<Object>();
      provisionalElements.addAll(elements);
      JSONObject element;

      if (json.length() > 0) {

        for (int i = 0; i < json.length(); i++) {
          try {
            element = json.getJSONObject(i);
            if (getIntent().getIntExtra("type", 0) == FOLLOWING) {
              provisionalElements.add(parser.parseTelvetec(element));
            } else {
              provisionalElements.add(parser.parseUser(element));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        return true;
      } else
        return false;
    }

    /**
     * Runs on the main thread: it ends the loading state and publishes the new list. On an empty
     * page, elements only receives a copy of the same rows, so only notifyNoMorePages is called.
     */
    protected void onPostExecute(Boolean moreElements) {
      loadingPage = false;
      elements = new ArrayList<Object>();
      elements.addAll(provisionalElements);
      if (moreElements) {
        adapter.notifyDataSetChanged();
        adapter.notifyMayHaveMorePages();
      } else {
        adapter.notifyNoMorePages();
      }
    }
  }

  @Override
  public void requestSucceded(JSONObject json, Api.ApiReturnType apiReturnType) {

    // Other Api answers that reach this delegate, such as those for follow toggles, are ignored
    // here.
    if (apiReturnType == Api.ApiReturnType.kBTYFollowedBananities || apiReturnType == Api.ApiReturnType.kBTYFavoriteOfUsers) {

      loading.setVisibility(View.GONE);
      // The page is marked answered before parsing, so onRestart does not fetch it again if the
      // activity stops mid-parse. loadingPage stays true until onPostExecute.
      pageAnswered = true;
      try {

        JSONArray data = json.getJSONArray("data");

        new ParseElementsThread(data).execute();

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void requestFailed(int code, Api.ApiReturnType action) {

    // A failed page ends the loading: the spinners go and the error shows.
    if (action == Api.ApiReturnType.kBTYFollowedBananities || action == Api.ApiReturnType.kBTYFavoriteOfUsers) {
      loadingPage = false;
      loading.setVisibility(View.GONE);
      list.removeFooterView(myLoadingView);
      Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
    }
  }

  public class UsersTopicsLinksAdapter extends AmazingAdapter {

    @Override
    public int getCount() {

      return elements.size();
    }

    @Override
    public Object getItem(int position) {

      return elements.get(position);
    }

    @Override
    public long getItemId(int position) {

      return 0;
    }

    @Override
    protected void onNextPageRequested(int page) {

      // Requests that arrive while a page is pending are ignored, so scrolling cannot stack
      // several page requests.
      if (!loadingPage) {
        // Your logic of loading the next page. If there could be more pages, call notifyMayHaveMorePages()
        // otherwise notifyNoMorePages().
        Log.d("TELVETEC", "Load page: " + currentPage);

        loadingPage = true;
        // Cleared so that, if the activity stops before this page answers, onRestart fetches it
        // again.
        pageAnswered = false;
        // Raised before the call, so after page 0 has loaded the next request asks for page 1.
        currentPage++;

        if (getIntent().getIntExtra("type", 0) == FOLLOWING) {
          api.getFollowedBananities(user.userId, currentPage);
        } else {
          api.getFavoriteOfUsers(user.userId, currentPage);
        }
      }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

      // A fresh row is inflated for every position and convertView is not reused, so no toggle or
      // image state carries over from another row. That is why the user toggle only needs setting
      // when it is checked.
      View v = activity.getLayoutInflater().inflate(R.layout.b_tag, null);

      final TextView title = (TextView) v.findViewById(R.id.tag_text);
      final ImageView image = (ImageView) v.findViewById(R.id.tag_image);
      TextView sponsor = (TextView) v.findViewById(R.id.sponsored_text);
      ToggleButton follow = (ToggleButton) v.findViewById(R.id.smallfollow_button);

      sponsor.setVisibility(View.GONE);

      if (getIntent().getIntExtra("type", 0) == FOLLOWING) {
        final Topic topic = (Topic) getItem(position);

        title.setText("#" + topic.title);
        // CENTER suits the placeholder; once Picasso loads the picture, the callback switches to
        // CENTER_CROP to fill the view.
        image.setScaleType(ImageView.ScaleType.CENTER);

        Picasso.with(activity).load(Api.getTelvetecPictureURL(topic.pictureName, InterfaceUtils.SMALL))
            .placeholder(R.drawable.b_preload_image).into(image, new com.squareup.picasso.Callback() {
              public void onSuccess() {

                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
              }

              @Override
              public void onError() {

              }
            });

        // following holds 1 for followed, 0 for not followed and 2 for blocked. A blocked topic
        // gets a red background and a disabled toggle, and any other value leaves the toggle as
        // inflated.
        if (topic.following == 1) {
          follow.setChecked(true);
        } else if (topic.following == 0) {
          follow.setChecked(false);
        } else if (topic.following == 2) {

          follow.setBackgroundDrawable(getResources().getDrawable(R.drawable.b_telvetec_blocked_red));
          follow.setEnabled(false);
        }

        // The listener is attached after the initial setChecked, so showing the row sends no
        // follow request. Later changes update the same Topic held in elements, then call
        // setFollowing.
        follow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            topic.following = isChecked ? 1 : 0;

            api.setFollowing(isChecked ? 1 : 0, topic.topicId, 0);
          }
        });

        v.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {

            Intent intent = new Intent(activity, TopicActivity.class);
            intent.putExtra("telvetec", topic);
            activity.startActivity(intent);
          }
        });
      } else {
        // This local user shadows the activity's user field: it is the row's user, not the one
        // whose list is shown.
        final User user = (User) getItem(position);

        follow.setBackgroundDrawable(activity.getResources().getDrawable(
            R.drawable.smallfavoritebananity_toggle_background));

        image.setBackgroundColor(activity.getResources().getColor(R.color.blue_followuser));
        title.setText("@" + user.nick);
        image.setScaleType(ImageView.ScaleType.CENTER);

        Picasso.with(activity).load(Api.getUserPictureURL(user.pictureName, InterfaceUtils.SMALL))
            .placeholder(R.drawable.u_preload_image).into(image, new com.squareup.picasso.Callback() {
              public void onSuccess() {

                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
              }

              @Override
              public void onError() {

              }
            });

        if (user.following) {
          follow.setChecked(true);
        }

        // As with topics, the listener comes after the initial state, so only a tap changes
        // user.following and calls setRelationWithUser.
        follow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            user.following = isChecked;
            api.setRelationWithUser(isChecked ? 1 : 0, user.userId, 0);
          }
        });

        v.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {

            Intent intent = new Intent(activity, UserProfileActivity.class);
            // The profile screen receives the nick only, not the userId.
            intent.putExtra("selectedUserNick", user.nick);
            activity.startActivity(intent);
          }
        });
      }
      return v;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
  }
}
