/*
 * Jackson-mapped maintenance type with its name, a boxed Float mileage and a list of MaintainItem
 * entries.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MaintainType {
    @JsonProperty(value = "maintain_type")
    private String maintainType;
    @JsonProperty(value = "maintain_mileage")
    private Float maintainMileage;

    public String getMaintainType() {
        return maintainType;
    }

    public void setMaintainType(String maintainType) {
        this.maintainType = maintainType;
    }

    public List<MaintainItem> getItemList() {
        return ItemList;
    }

    public void setItemList(List<MaintainItem> itemList) {
        ItemList = itemList;
    }

    public Float getMaintainMileage() {
        return maintainMileage;
    }

    public void setMaintainMileage(Float maintainMileage) {
        this.maintainMileage = maintainMileage;
    }

    /**
     * Read from "Item_list" with a capital I, not the "item_list" used by MaintainDetail; Jackson
     * matches keys case-sensitively by default, so the JSON must use this exact spelling.
     */
    @JsonProperty(value = "Item_list")
    private List<MaintainItem> ItemList;
}
