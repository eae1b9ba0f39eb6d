/*
 * Shows the landing screen by inflating the activity_drug_int_landing layout and does nothing
 * else.
 */
package com.torleno.druginteractionsnative.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.thomson.druginteractions.R;

public class DrugIntLandingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_int_landing);

    }
}
