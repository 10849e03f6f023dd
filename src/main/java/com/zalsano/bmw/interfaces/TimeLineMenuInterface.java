/*
 * Callbacks for a timeline item's popup menu: edit, delete and flag.
 */
package com.zalsano.bmw.interfaces;

public interface TimeLineMenuInterface {
    void edit(int itemId);

    void delete(int itemId);

    void flag();
}
