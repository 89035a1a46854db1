/*
 * Stand-in for playerAnimator's IAnimatedPlayer, which its mixin adds to the client player: the
 * player's animation, applied to its model.
 */
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

public interface IAnimatedPlayer {
    default AnimationApplier playerAnimator_getAnimation() {return AnimationApplier.of(this);}
}
