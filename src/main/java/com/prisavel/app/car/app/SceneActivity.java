/*
 * Shows the scene screen under the inherited header and routes three tappable views: gold passes
 * the shop URL from Const to the inherited gotoWeb, store starts ServiceSearchingActivity, and
 * water tap starts Main2Activity.
 */
package com.prisavel.app.car.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prisavel.app.car.Const;
import com.solveren.enen.R;

public class SceneActivity extends HeaderActivity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, because they look up views
        // in this inflated layout.
        setContentView(R.layout.activity_scene);
        setTitle(R.string.scene);

        // set listeners
        findViewById(R.id.gold).setOnClickListener(this);
        findViewById(R.id.water_tap).setOnClickListener(this);
        findViewById(R.id.store).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views whose id matches none of these cases fall through and do nothing.
        switch(v.getId()){
            case R.id.gold:
                gotoWeb(R.string.main_0, Const.getShopUrl(), 1);
                break;
            case R.id.store:
                startActivity(new Intent(this, ServiceSearchingActivity.class));
                break;
            case R.id.water_tap:
                startActivity(new Intent(this, Main2Activity.class));
                break;

        }
    }
}
