package com.mitanor.goodlucky;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher: loads the engine, hands itself to the sign-in, social and payment code, and adds
 * the FacebookSignIn fragment, which gets the activity results.
 */
public class GoodLucky extends FragmentActivity {
    private FacebookSignIn mSignIn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("game");
        FacebookSignIn.setContext(this);
        GameSocial.init(this);
        GamePaymen.init(this);
        mSignIn = new FacebookSignIn();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, mSignIn).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSignIn.onActivityResult(requestCode, resultCode, data);
    }
}
