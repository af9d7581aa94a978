/*
 * Carries a post id with the like count that PostDao.updateLikes stores.
 */
package com.telrarex.vkapp.model;

import lombok.*;

@Data
@AllArgsConstructor
public class PostLike {
    private long id;
    private int like;
}
