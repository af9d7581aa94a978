/*
 * Opens posts.db at schema version 1 and hands out one PostDao and one FlagDao, with the PostDao
 * holding that same FlagDao.
 */
package com.telrarex.vkapp.data.db;

import android.content.Context;
import android.database.sqlite.*;

public class PostDatabase extends SQLiteOpenHelper {
    private final FlagDao flagDao = new FlagDao(this);
    private final PostDao postDao = new PostDao(this, flagDao);

    public PostDatabase(Context context) {
        super(context, "posts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE posts (id INTEGER PRIMARY KEY, data TEXT)");
        // The composite key makes each (post_id, flag) pair unique, which FlagDao's INSERT OR
        // IGNORE relies on.
        db.execSQL("CREATE TABLE flags (post_id INTEGER, flag INTEGER, PRIMARY KEY (post_id, flag))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only the first version of the schema.
    }

    public PostDao postDao() {
        return postDao;
    }

    public FlagDao flagDao() {
        return flagDao;
    }
}
