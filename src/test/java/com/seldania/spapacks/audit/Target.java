/*
 * Test-only class for the mixin audit: it has the spot TargetMixin hooks at the head of here(), and
 * lacks the method gone() that its other hook asks for.
 */
package com.seldania.spapacks.audit;

public class Target {
    public void here() {}
}
