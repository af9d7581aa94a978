/*
 * Reads and writes Post objects in the posts table. Every read goes through query, which parses
 * the data column with Gson, and every write goes through write. Lists come newest id first. Flag
 * filters reuse FlagDao's placeholder helpers, and saving flags is passed on to the FlagDao.
 */
package com.telrarex.vkapp.data.db;

import android.content.ContentValues;
import android.database.*;
import android.database.sqlite.*;

import com.google.gson.Gson;
import com.telrarex.vkapp.model.*;

import java.util.*;

import lombok.*;

/**
 * Each post is stored as its JSON under its id.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class PostDao {
    /**
     * Gson skips the transient group field, so stored posts come back without it.
     */
    private final Gson gson = new Gson();
    private final SQLiteOpenHelper helper;
    private final FlagDao flagDao;

    public List<Post> getPosts() {
        return query("SELECT data FROM posts ORDER BY id DESC");
    }

    public Post getPost(long id) {
        List<Post> posts = query("SELECT data FROM posts WHERE id = ?", String.valueOf(id));
        // null when no row has the id.
        return posts.isEmpty() ? null : posts.get(0);
    }

    public List<Post> getByFlag(int flag) {
        return getByFlags(Collections.singletonList(flag));
    }

    public List<Post> getByFlags(List<Integer> flags) {
        return query("SELECT data FROM posts WHERE id IN (SELECT post_id FROM flags WHERE " + FlagDao.flagIn(flags) + ") ORDER BY id DESC",
                FlagDao.args(flags.toArray()));
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "posts");
    }

    public long getLastPostId() {
        // IFNULL makes an empty table give 0 instead of null.
        return DatabaseUtils.longForQuery(helper.getReadableDatabase(), "SELECT IFNULL(MAX(id), 0) FROM posts", null);
    }

    // Returns how many of the posts were not stored yet.
    public int insertPosts(List<Post> posts) {
        int inserted = 0;
        for (Post post : posts) {
            // With CONFLICT_IGNORE an id already present returns -1 and is not counted: 10 posts
            // of which 7 are stored give 3.
            if (write(post, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                inserted++;
            }
        }
        return inserted;
    }

    public void deletePosts(Set<Long> ids) {
        for (long id : ids) {
            // One delete per id, each outside any transaction.
            helper.getWritableDatabase().delete("posts", "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public void updateLikes(PostLike like) {
        // The post must already be stored; its whole JSON is rewritten with the new count under
        // CONFLICT_REPLACE.
        Post post = getPost(like.getId());
        post.setLike(like.getLike());
        write(post, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateComments(PostComment comment) {
        Post post = getPost(comment.getId());
        post.setComments(comment.getComments());
        write(post, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveFlags(List<PostFlag> flags) {
        flagDao.insertFlags(flags);
    }

    private long write(Post post, int conflict) {
        ContentValues values = new ContentValues();
        values.put("id", post.getId());
        values.put("data", gson.toJson(post));
        return helper.getWritableDatabase().insertWithOnConflict("posts", null, values, conflict);
    }

    private List<Post> query(String sql, String... args) {
        List<Post> posts = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                posts.add(gson.fromJson(cursor.getString(0), Post.class));
            }
        }
        return posts;
    }
}
