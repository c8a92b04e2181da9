/*
 * Declares an abstract class with no members, state or behavior.
 */
package com.cocos.game.floating;

public abstract class ReservedFloatingSlotOne {
}
