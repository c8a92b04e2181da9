/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.cocos.game.bluetooth;

public abstract class BluetoothBase {
}
