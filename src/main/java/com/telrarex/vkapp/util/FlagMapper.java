/*
 * Turns each flag into a PostLike for its post with a like count of 1, whatever the flag's value.
 */
package com.telrarex.vkapp.util;

import com.telrarex.vkapp.model.*;

import java.util.*;

public class FlagMapper {
    public static List<PostLike> toLikes(List<PostFlag> flags) {
        List<PostLike> likes = new ArrayList<>();
        for (PostFlag flag : flags) {
            likes.add(new PostLike(flag.getPostId(), 1));
        }
        return likes;
    }
}
