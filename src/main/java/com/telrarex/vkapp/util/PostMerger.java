/*
 * Reorders a copy of a post list using the favourite ids read from PostDao; the caller's list is
 * left unchanged.
 */
package com.telrarex.vkapp.util;

import com.telrarex.vkapp.data.db.PostDao;
import com.telrarex.vkapp.model.Post;

import java.util.*;

public class PostMerger {
    // The favourites (flag 6) first, in their order, then the other posts.
    public static List<Post> merge(List<Post> posts, PostDao postDao) {
        Set<Long> favoriteIds = new HashSet<>();
        for (Post favorite : postDao.getByFlag(6)) {
            favoriteIds.add(favorite.getId());
        }
        List<Post> merged = new ArrayList<>(posts);
        // false sorts before true and List.sort is stable, so [A, B, C] with C a favourite becomes
        // [C, A, B].
        merged.sort(Comparator.comparing(post -> !favoriteIds.contains(post.getId())));
        return merged;
    }
}
