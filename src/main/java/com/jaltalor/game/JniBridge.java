package com.jaltalor.game;

/** The activity's way back to the game. */
public interface JniBridge {
    void sendMsg(String msg);
}
