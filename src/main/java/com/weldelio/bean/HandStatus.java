/*
 * Plain enum of four hand states, with NONE available in place of null.
 */
package com.weldelio.bean;

public enum HandStatus {
    DOUBLE, LEFT, RIGHT, NONE
}
