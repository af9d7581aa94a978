/*
 * Reads and writes the flags table of (post_id, flag) pairs through the shared open helper. Every
 * filter binds its values as '?' arguments: flagIn makes one placeholder per flag, and args turns
 * the values into strings in the same order.
 */
package com.telrarex.vkapp.data.db;

import android.database.*;
import android.database.sqlite.*;
import android.text.TextUtils;

import com.telrarex.vkapp.model.PostFlag;

import java.util.*;

import lombok.*;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class FlagDao {
    private static final String PAIR = "post_id = ? AND flag = ?";
    private final SQLiteOpenHelper helper;

    static String flagIn(List<Integer> flags) {
        // For flags [2, 4] this gives "flag IN (?,?)"; the same list must go to args.
        return "flag IN (" + TextUtils.join(",", Collections.nCopies(flags.size(), "?")) + ")";
    }

    static String[] args(Object... values) {
        return Arrays.stream(values).map(String::valueOf).toArray(String[]::new);
    }

    public void insertFlag(PostFlag flag) {
        insertFlags(Collections.singletonList(flag));
    }

    /**
     * All inserts run in one transaction, so if one throws, endTransaction without
     * setTransactionSuccessful rolls the whole batch back. INSERT OR IGNORE skips pairs already
     * stored, which the table's composite key makes unique.
     */
    public void insertFlags(List<PostFlag> flags) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (PostFlag flag : flags) {
                db.execSQL("INSERT OR IGNORE INTO flags (post_id, flag) VALUES (?, ?)", new Object[]{flag.getPostId(), flag.getValue()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteFlag(PostFlag flag) {
        helper.getWritableDatabase().delete("flags", PAIR, args(flag.getPostId(), flag.getValue()));
    }

    public boolean hasFlag(PostFlag flag) {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "flags", PAIR, args(flag.getPostId(), flag.getValue())) > 0;
    }

    public List<PostFlag> getFlags(int flag) {
        List<PostFlag> flags = new ArrayList<>();
        for (long postId : getPostIds(flag)) {
            flags.add(new PostFlag(postId, flag));
        }
        return flags;
    }

    public Set<Long> getPostIds(int flag) {
        return getPostIdsByFlags(Collections.singletonList(flag));
    }

    /**
     * A post carrying several of the flags is returned once, as a set.
     */
    public Set<Long> getPostIdsByFlags(List<Integer> flags) {
        Set<Long> ids = new HashSet<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT post_id FROM flags WHERE " + flagIn(flags), args(flags.toArray()))) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }
}
