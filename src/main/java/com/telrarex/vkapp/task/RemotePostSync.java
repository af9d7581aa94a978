/*
 * Parses the first string passed to execute as a JSON post array off the main thread and stores
 * the posts. It then reports to the listener, on the main thread, how many were newly stored.
 */
package com.telrarex.vkapp.task;

import android.os.AsyncTask;

import com.telrarex.vkapp.data.db.PostDao;
import com.telrarex.vkapp.util.PostJsonParser;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class RemotePostSync extends AsyncTask<String, Void, Integer> {
    public interface ResultListener {
        void onResult(Integer count);
    }

    private final PostDao postDao;
    private final ResultListener listener;

    @Override
    protected Integer doInBackground(String... responses) {
        return postDao.insertPosts(PostJsonParser.parsePosts(responses[0]));
    }

    @Override
    protected void onPostExecute(Integer count) {
        listener.onResult(count);
    }
}
