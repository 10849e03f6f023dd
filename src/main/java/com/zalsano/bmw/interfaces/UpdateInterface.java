/*
 * Single no-argument callback; the tests record it after a login and a goal deletion.
 */
package com.zalsano.bmw.interfaces;

public interface UpdateInterface {
    void update();
}
