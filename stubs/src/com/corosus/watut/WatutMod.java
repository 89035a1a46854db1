/*
 * Stand-in for WATUT's WatutMod: the client's manager of players' statuses.
 */
package com.corosus.watut;

public final class WatutMod {
    private static final PlayerStatusManagerClient CLIENT = new PlayerStatusManagerClient();

    private WatutMod() {}

    public static PlayerStatusManagerClient getPlayerStatusManagerClient() {return CLIENT;}
}
