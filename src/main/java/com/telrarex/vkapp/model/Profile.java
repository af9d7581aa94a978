/*
 * The signed-in user as ProfileStore keeps it: email and username strings.
 */
package com.telrarex.vkapp.model;

import lombok.*;

@Data
@AllArgsConstructor
public class Profile {
    private String email;
    private String username;
}
