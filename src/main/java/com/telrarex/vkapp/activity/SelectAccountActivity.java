/*
 * Lists the device account names. On a tap it saves a profile whose email is the name and whose
 * username is the part before the first '@', then returns RESULT_OK.
 */
package com.telrarex.vkapp.activity;

import android.accounts.*;
import android.app.Activity;
import android.os.Bundle;
import android.widget.*;

import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.util.ProfileStore;

import java.util.*;

public class SelectAccountActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<>();
        for (Account account : AccountManager.get(this).getAccounts()) {
            names.add(account.name);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String email = names.get(position);
            // split keeps a name without '@' whole as the username, while a name starting with '@'
            // gives an empty username.
            new ProfileStore(this).saveProfile(new Profile(email, email.split("@")[0]));
            setResult(RESULT_OK);
            finish();
        });
        setContentView(list);
    }
}
