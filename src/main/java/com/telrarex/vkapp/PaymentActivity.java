/*
 * Offers one purchase button whose product id is the caller's app_id extra plus ".ads_off". A
 * successful purchase turns ads off in the preferences and closes the screen; otherwise a toast
 * says it is unpaid.
 */
package com.telrarex.vkapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.*;

import com.android.vending.billing.StoreBilling;
import com.telrarex.vkapp.util.AdSettings;

public class PaymentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button buy = new Button(this);
        buy.setText(R.string.payment_buy);
        buy.setOnClickListener(view -> {
            if (StoreBilling.purchase(this, getIntent().getStringExtra("app_id") + ".ads_off")) {
                new AdSettings(this).disableAds();
                finish();
            } else {
                Toast.makeText(this, R.string.payment_unpaid, Toast.LENGTH_SHORT).show();
            }
        });
        setContentView(buy);
    }
}
