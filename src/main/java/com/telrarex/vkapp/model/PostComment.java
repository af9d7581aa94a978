/*
 * Carries a post id with its new comment count for PostDao.updateComments.
 */
package com.telrarex.vkapp.model;

import lombok.*;

@Data
@AllArgsConstructor
public class PostComment {
    private long id;
    private int comments;
}
