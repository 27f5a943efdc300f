/*
 * Game activity with music switched on before the parent's onCreate runs; its bridge messages go
 * to the game through App.sendToGame.
 */
package com.jaltalor.game;

import android.os.Bundle;

import com.jaltalor.activity.AdxActivity;

public class MainActivity extends AdxActivity implements JniBridge {

    @Override
    protected void onCreate(Bundle savedState) {
        musicEnabled = true;
        super.onCreate(savedState);
    }

    @Override
    public void sendMsg(String msg) {
        App.sendToGame(msg);
    }
}
