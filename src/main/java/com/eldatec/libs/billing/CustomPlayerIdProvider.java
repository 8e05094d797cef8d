package com.eldatec.libs.billing;

/** Gives the game's player id, sent with each receipt for verification. */
public interface CustomPlayerIdProvider {
    String onCustomPlayerIdRequested();
}
