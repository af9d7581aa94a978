package com.telrarex.vkapp.model;

import lombok.*;

/**
 * 1 viewed, 2 like sent, 3 like cached, 4 dislike sent, 5 dislike cached, 6 favourite.
 */
@Data
public class PostFlag {
    private long postId;
    private int value;

    @Builder
    public PostFlag(long postId, int flag) {
        this.postId = postId;
        this.value = flag;
    }
}
