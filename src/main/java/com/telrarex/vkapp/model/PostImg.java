/*
 * One image of a post; PostAdapter shows the preview URL when present, else url.
 */
package com.telrarex.vkapp.model;

import lombok.*;

@Data
@AllArgsConstructor
public class PostImg {
    private String url;
    private String preview;
    private int height;
}
