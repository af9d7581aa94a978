/*
 * Feeds the post list to a ListView. One ad banner row is inserted after the third post when
 * banners are wanted, there are at least three posts and ads are not disabled in AdSettings. Post
 * rows pass likes, favourites, reports and viewed marks to PostActivity and open CommentsActivity
 * for comments. They update the shared posts list and their own views in place.
 */
package com.telrarex.vkapp.adapter;

import android.content.Intent;
import android.text.Html;
import android.view.*;
import android.widget.*;

import com.google.android.gms.ads.*;
import com.telrarex.common.app.ImageLoader;
import com.telrarex.vkapp.*;
import com.telrarex.vkapp.model.*;
import com.telrarex.vkapp.util.AdSettings;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PostAdapter extends BaseAdapter {
    private final PostActivity activity;
    private final List<Post> posts;
    private final ImageLoader imageLoader;
    private final boolean showAdBanner;
    private final boolean ukrainianUser;
    private final boolean compactView;
    private final int adType;

    /**
     * Checked on every call, so disabling ads drops the banner at the next getCount or getItem.
     */
    private boolean hasBanner() {
        return showAdBanner && posts.size() >= 3 && !new AdSettings(activity).isAdsDisabled();
    }

    @Override
    public int getCount() {
        return posts.size() + (hasBanner() ? 1 : 0);
    }

    // null for the banner row after the 3rd post
    @Override
    public Post getItem(int position) {
        // With a banner, positions past 3 shift back by one. With 5 posts the count is 6: position
        // 3 is the banner, 4 maps to posts[3] and 5 to posts[4].
        return hasBanner() && position == 3 ? null
                : posts.get(hasBanner() && position > 3 ? position - 1 : position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled banner views and post rows apart, so convertView below
        // matches the row's kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) == null ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Post post = getItem(position);
        if (post == null) {
            if (convertView == null) {
                AdView banner = new AdView(activity);
                // adType 7 picks the standard banner and any other value the large one; the ad
                // loads once when the view is built and is reused afterwards.
                banner.setAdSize(adType == 7 ? AdSize.BANNER : AdSize.LARGE_BANNER);
                banner.setAdUnitId(activity.getString(R.string.admob_banner_key));
                banner.loadAd(new AdRequest.Builder().build());
                convertView = banner;
            }
            return convertView;
        }
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.post_row, parent, false);
        activity.addPendingView(post.getId());
        TextView group = row.findViewById(R.id.post_group);
        group.setVisibility(post.getGroup() == null ? View.GONE : View.VISIBLE);
        // Group posts show how many viewed posts they fold; other rows hide the label.
        group.setText(post.getGroup() == null ? "" : activity.getString(R.string.post_group_viewed, post.getGroup().size()));
        TextView text = row.findViewById(R.id.post_text);
        text.setText(Html.fromHtml(post.getText(), Html.FROM_HTML_MODE_LEGACY));
        // Compact view caps the text at 5 lines until it is tapped.
        text.setMaxLines(compactView ? 5 : Integer.MAX_VALUE);
        text.setOnClickListener(view -> text.setMaxLines(Integer.MAX_VALUE));
        ImageView image = row.findViewById(R.id.post_image);
        // Clears the recycled row's old picture before the loader's asynchronous result arrives.
        image.setImageDrawable(null);
        // The image hosts are blocked in Ukraine, so no images are shown there.
        boolean hasImage = !ukrainianUser && post.getImages() != null && !post.getImages().isEmpty();
        image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        if (hasImage) {
            PostImg img = post.getImages().get(0);
            imageLoader.displayImage(img.getPreview() != null ? img.getPreview() : img.getUrl(), image);
        }
        TextView likes = row.findViewById(R.id.post_likes);
        likes.setText(String.valueOf(post.getLike()));
        row.findViewById(R.id.post_like).setOnClickListener(view -> {
            // likePost returns the change to add to the shown count.
            post.setLike(post.getLike() + activity.likePost(post.getId()));
            likes.setText(String.valueOf(post.getLike()));
        });
        row.findViewById(R.id.post_dislike).setOnClickListener(view -> {
            post.setLike(post.getLike() + activity.dislikePost(post.getId()));
            likes.setText(String.valueOf(post.getLike()));
        });
        ToggleButton favorite = row.findViewById(R.id.post_favorite);
        favorite.setChecked(activity.isFavorite(post.getId()));
        // The button shows whatever state toggleFavorite returns, not the state the click toggled
        // it to.
        favorite.setOnClickListener(view -> favorite.setChecked(activity.toggleFavorite(post.getId())));
        TextView comments = row.findViewById(R.id.post_comments);
        comments.setText(activity.getString(R.string.btn_comments, post.getComments()));
        // CommentsActivity finishes with the post id and its comment count as the result for this
        // request code.
        comments.setOnClickListener(view -> activity.startActivityForResult(
                new Intent(activity, CommentsActivity.class).putExtra("post_id", post.getId()), 20171806));
        row.findViewById(R.id.post_report).setOnClickListener(view -> {
            if (activity.reportPost(post.getId())) {
                // A report the activity accepts removes the post from the shared list and redraws.
                posts.remove(post);
                notifyDataSetChanged();
            }
        });
        row.setOnLongClickListener(view -> {
            // Saves the ids of every post from the top down to this one; a long click on the third
            // post passes the first three ids.
            activity.saveViewedPosts(posts.subList(0, posts.indexOf(post) + 1).stream().map(Post::getId).collect(Collectors.toList()));
            return true;
        });
        return row;
    }
}
