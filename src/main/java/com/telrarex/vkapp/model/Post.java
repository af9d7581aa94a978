package com.telrarex.vkapp.model;

import java.util.List;

import lombok.*;

/**
 * text may hold <br> and <b> marks; group holds the ids of the viewed posts folded into this one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Post {
    private long id;
    private String text;
    private String imgUrl;
    private List<PostImg> images;
    private int like;
    private int comments;
    private transient List<Long> group;

    public Post(Post post) {
        this(post.id, post.text, post.imgUrl, post.images, post.like, post.comments, post.group);
    }
}
