/*
 * Stand-in for Player Animation Library's IAnimatedPlayer, which its mixin adds to the client
 * player: the player's animation manager.
 */
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.PlayerAnimManager;

public interface IAnimatedPlayer {
    default PlayerAnimManager playerAnimLib$getAnimManager() {return PlayerAnimManager.of(this);}
}
