/*
 * Turns a JSON array into a list of posts or likes with Gson, using a TypeToken so the element
 * type survives erasure; malformed JSON makes Gson throw.
 */
package com.telrarex.vkapp.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telrarex.vkapp.model.*;

import java.util.List;

public class PostJsonParser {
    public static List<Post> parsePosts(String json) {
        return new Gson().fromJson(json, new TypeToken<List<Post>>() {}.getType());
    }

    public static List<PostLike> parseLikes(String json) {
        return new Gson().fromJson(json, new TypeToken<List<PostLike>>() {}.getType());
    }
}
