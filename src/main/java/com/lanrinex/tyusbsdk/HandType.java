/*
 * Which hand a device measures; sendMeasureWaitCommand sends 0 for LEFT_HAND and 1 for RIGHT_HAND.
 */
package com.lanrinex.tyusbsdk;

/**
 * 测量的手
 */
public enum HandType {
    LEFT_HAND,
    RIGHT_HAND
}
