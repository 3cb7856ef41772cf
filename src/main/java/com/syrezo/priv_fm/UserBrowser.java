/*
 * Shows suggested users one per page in a ViewPager. onCreate starts LoadData, which posts the
 * "suggested" request in the background. On the main thread LoadData stores the returned array,
 * sets MAX_VIEWS to its length and installs a fresh UserPagerAdapter. Each page inflates its own
 * layout and adds a UserInfo and a UserProfile fragment built from that user's JSON. It also shows
 * the neighbouring users' avatars as left and right buttons that flip the pager. Until data
 * arrives, onResume may install an adapter with MAX_VIEWS 0, so the pager shows no pages.
 */
package com.syrezo.priv_fm;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBrowser extends Fragment {
    private MainActivity      context;
    /**
     * Both avatar fields are rewritten on every instantiateItem call, so they point at the views
     * of the page built last, not necessarily the page on screen.
     */
    public  ImageView         imageUserLeftAvatar;
    public  ImageView         imageUserRightAvatar;
    /**
     * Holds one JSON object per page, with the index equal to the pager position; it stays null
     * until LoadData succeeds.
     */
    public  JSONArray         array;
    public  TextView          textviewName;
    ViewPager                 mViewPager;
    Bitmap                    avatarLeft;
    Bitmap                    avatarRight;
    /**
     * Page count reported by getCount; after a successful load it equals array.length().
     */
    public int                MAX_VIEWS   = 0;
    Handler                   handler     = new Handler();
    private boolean           dataLoaded  = false;
    public  Bitmap            avatar      = null;

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = (MainActivity) getActivity();
        dataLoaded = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run before LoadData finishes; this adapter then reports 0 pages and is
        // replaced once data arrives.
        if (mViewPager.getAdapter() == null) {
            mViewPager.setAdapter(new UserPagerAdapter());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context            = (MainActivity) getActivity();

        // Started here, before onCreateView inflates the pager; onPostExecute later installs the
        // adapter on mViewPager.
        new LoadData().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_browser, null);

        mViewPager      = (ViewPager) view.findViewById(R.id.view_pager_user_browser);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With getItemPosition returning POSITION_NONE, this notify makes the pager destroy and
        // rebuild every existing page under the new configuration.
        mViewPager.getAdapter().notifyDataSetChanged();
    }


    class UserPagerAdapter extends PagerAdapter {

        /**
         * Reporting every page as gone is what makes notifyDataSetChanged rebuild all pages
         * instead of keeping their old views.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return MAX_VIEWS;
        }

        /**
         * Each page's key object is its root view, returned from instantiateItem, so identity
         * comparison matches a page to its view.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The support PagerAdapter's ViewGroup overload forwards to this one. Builds the page for
         * array[position] and fills its avatars from array[position - 1] and array[position + 1].
         */
        public Object instantiateItem(View container, final int position) {
            // Runs for every page built, so the spinner goes once the first page exists.
            context.hideProgressBar();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View fragmentViewContainer = inflater.inflate(R.layout.user_browser_fragment_content, null);

            imageUserLeftAvatar = (ImageView) fragmentViewContainer.findViewById(R.id.imageview_user_browser_left);
            imageUserRightAvatar = (ImageView) fragmentViewContainer.findViewById(R.id.imageview_user_browser_right);

            // Two fresh fragments per page; both get their arguments from the same user record.
            UserProfile                 fragment = new UserProfile();
            UserInfo                    fragmentUserInfo   = new UserInfo();
            JSONObject                  user;

            try {
                user = array.getJSONObject(position);
                Bundle bFragment = new Bundle();
                // UserProfile receives the whole record as a JSON string under user_json.
                bFragment.putString("user_json", user.toString());
                fragment.setArguments(bFragment);

                Bundle bundleInfo = new Bundle();
                // Set first, so a record missing a key below still hands UserInfo what was read.
                fragmentUserInfo.setArguments(bundleInfo);
                bundleInfo.putString("user_first_name", user.getString("user_first_name"));

                String country = user.getString("user_country");
                // JSONObject.getString turns a JSON null into the text "null", so both values are
                // checked for it. city keeps a trailing ", " so UserInfo can join it to country
                // directly: "Paris" and "France" give "Paris, France", and a null city gives just
                // "France".
                if (country == null || country.equals("null")) country = "";
                String city = user.getString("user_city");
                if (city == null || city.equals("null")) city = ""; else city += ", ";
                bundleInfo.putString("user_country", country);
                bundleInfo.putString("user_city", city);
                bundleInfo.putString("user_distance", user.getString("user_distance"));
                // No description is taken from the record; UserInfo shows an empty text.
                bundleInfo.putString("user_description", "");

            } catch (JSONException e) {
                // A missing key stops filling bundleInfo at that key; the page is still built and
                // both fragments are still added.
                Log.d("xxx UserBrowser JSONException", e.toString());
            }

            String imagePath;

            // Tablets load the medium avatar URL and other devices the small one; the key is read
            // from the neighbour records, not the current one.
            if (context.isTablet()) {
                imagePath = "user_avatar_url_medium";
            }
            else {
                imagePath = "user_avatar_url_small";
            }

            // The first page has no left neighbour and the last page has no right one, so the
            // missing side is hidden. With MAX_VIEWS 1, position 0 takes this branch, the lookup
            // of index 1 throws before the right avatar is shown, and the error is only logged.
            if (position == 0) {
                try {
                    imageUserLeftAvatar.setVisibility(View.INVISIBLE);
                    imageUserRightAvatar.setVisibility(View.INVISIBLE);
                    JSONObject newUserRight = array.getJSONObject(position + 1);
                    imageUserRightAvatar.setVisibility(View.VISIBLE);
                    Picasso.with(context).load(newUserRight.getString(imagePath)).into(imageUserRightAvatar);
                } catch (Exception e) {
                    Log.d("xxx UserBrowser WalkthroughPageChangeListener:0", e.toString());
                }
            }
            else if(position == MAX_VIEWS - 1) {
                // Last page, e.g. position 5 of 6: only array[4] is loaded, into the left avatar,
                // and the right one stays hidden.
                try {
                    imageUserLeftAvatar.setVisibility(View.VISIBLE);
                    imageUserRightAvatar.setVisibility(View.INVISIBLE);
                    JSONObject newUser = array.getJSONObject(position - 1);
                    Picasso.with(context).load(newUser.getString(imagePath)).into(imageUserLeftAvatar);
                } catch (Exception e) {
                    Log.d("xxx UserBrowser WalkthroughPageChangeListener:n", e.toString());
                }
            }
            else {
                // Middle page, e.g. position 3 of 6: the left avatar shows array[2] and the right
                // shows array[4].
                try {
                    imageUserLeftAvatar.setVisibility(View.VISIBLE);
                    imageUserRightAvatar.setVisibility(View.VISIBLE);
                    JSONObject newUserLeft = array.getJSONObject(position - 1);
                    JSONObject newUserRight = array.getJSONObject(position + 1);
                    Picasso.with(context).load(newUserRight.getString(imagePath)).into(imageUserRightAvatar);
                    Picasso.with(context).load(newUserLeft.getString(imagePath)).into(imageUserLeftAvatar);
                } catch (Exception e) {
                    Log.d("xxx UserBrowser WalkthroughPageChangeListener", e.toString());
                }

            }

            imageUserLeftAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured per page, so a tap moves one step from the page that
                    // owns the avatar, with smooth scrolling.
                    mViewPager.setCurrentItem(position - 1, true);
                }
            });

            imageUserRightAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position + 1, true);
                }
            });

            // Pending transactions are flushed before the two adds. commitAllowingStateLoss lets
            // the adds run even after state has been saved, and they can then be lost on restore.
            // Each page's containers get ids of their own, so its fragments land in this page.
            View containerUserInfo = fragmentViewContainer.findViewById(R.id.user_browser_fragment_user_info);
            containerUserInfo.setId(ViewCompat.generateViewId());
            View containerProfile = fragmentViewContainer.findViewById(R.id.user_browser_fragment);
            containerProfile.setId(ViewCompat.generateViewId());
            // The tag carries the page's two fragments, user info first and then profile, so
            // destroyItem can find and remove them.
            fragmentViewContainer.setTag(new Fragment[] {fragmentUserInfo, fragment});
            getFragmentManager().executePendingTransactions();
            getFragmentManager().beginTransaction().add(containerUserInfo.getId(), fragmentUserInfo).commitAllowingStateLoss();
            getFragmentManager().beginTransaction().add(containerProfile.getId(), fragment).commitAllowingStateLoss();

            ((ViewPager) container).addView(fragmentViewContainer, 0);

            return fragmentViewContainer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The page's two fragments go with it, so they do not pile up in the fragment manager.
            for (Fragment pageFragment : (Fragment[]) ((View) object).getTag()) {
                getFragmentManager().beginTransaction().remove(pageFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Fetches the suggested users in the background. onPostExecute runs on the main thread. A null
     * response or a missing "data" array leaves the pager unchanged and hides the progress bar.
     */
    public class LoadData extends AsyncTask<Integer, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(Integer... params) {
            JSONArray data = null;
            try {
                // context is the MainActivity captured in onCreate; the request runs on the task's
                // worker thread.
                JSONObject result = API.request(context, "suggested", "POST");
                if (result != null) {
                    data = result.getJSONArray("data");
                }
            } catch (JSONException e) {
                Log.d("xxx UserBrowser LoadData doInBackground", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            if (data != null) {
                array           = data;
                // Sets the page count the new adapter reports; for example, 12 users give 12
                // pages.
                MAX_VIEWS       = array.length();

                context.hideProgressBar();

                // A new adapter rather than notifyDataSetChanged, so the pager drops pages built
                // from the empty adapter and starts over with the loaded array.
                mViewPager.setAdapter(new UserPagerAdapter());
            }
            else context.hideProgressBar();
        }
    }

}
