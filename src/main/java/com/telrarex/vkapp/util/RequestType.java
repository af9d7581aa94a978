/*
 * Lists the five request kinds: complaint, getting posts, likes, dislikes and comments.
 */
package com.telrarex.vkapp.util;

public enum RequestType {
    COMPLAINT_POST,
    GET_POSTS,
    ADD_LIKES,
    ADD_DISLIKES,
    COMMENTS
}
