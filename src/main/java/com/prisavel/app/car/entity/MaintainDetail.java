/*
 * Jackson-mapped description of one maintenance plan: its type text, mileage and count under
 * snake_case keys, and the list of MaintainItem entries read from "item_list".
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MaintainDetail {
    @JsonProperty(value = "maintain_type")
    private String maintainType;

    /**
     * Primitive ints, so mileage and times read as 0 when their keys are absent, unlike the Float
     * mileages in Maintain.
     */
    @JsonProperty(value = "maintain_mileage")
    private int maintainMileage;

    @JsonProperty(value = "maintain_times")
    private int maintainTimes;

    public String getMaintainType() {
        return maintainType;
    }

    public void setMaintainType(String maintainType) {
        this.maintainType = maintainType;
    }

    public int getMaintainMileage() {
        return maintainMileage;
    }

    public void setMaintainMileage(int maintainMileage) {
        this.maintainMileage = maintainMileage;
    }

    public int getMaintainTimes() {
        return maintainTimes;
    }

    public void setMaintainTimes(int maintainTimes) {
        this.maintainTimes = maintainTimes;
    }

    public List<MaintainItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<MaintainItem> itemList) {
        this.itemList = itemList;
    }

    /**
     * Stays null if "item_list" is missing; it is not replaced with an empty list.
     */
    @JsonProperty(value = "item_list")
    private List<MaintainItem> itemList;
}
