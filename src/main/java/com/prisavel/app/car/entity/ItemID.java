/*
 * Serializable so a list of goods id strings can be passed as one object. The list's own
 * implementation must also be serializable, or Java serialization throws NotSerializableException.
 */
package com.prisavel.app.car.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Goods ids chosen for a fault or report item, passed between screens.
 */
public class ItemID implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set. The list is kept by reference, not copied.
     */
    private List<String> itemId;

    public List<String> getItemId() {
        return itemId;
    }

    public void setItemId(List<String> itemId) {
        this.itemId = itemId;
    }
}
