/*
 * Jackson-mapped maintenance item with its fee, name, description and recommended goods, all kept
 * as strings, the fee included.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaintainItem {
    @JsonProperty(value = "item_fee")
    private String itemFee;
    @JsonProperty(value = "item_name")
    private String itemName;
    @JsonProperty(value = "item_desc")
    private String itemDesc;
    @JsonProperty(value = "recom_good")
    private String recomGood;

    public String getItemFee() {
        return itemFee;
    }

    public void setItemFee(String itemFee) {
        this.itemFee = itemFee;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String getRecomGood() {
        return recomGood;
    }

    /**
     * Flattens the value to one line by replacing every newline with a space, e.g. "oil\nfilter"
     * becomes "oil filter"; null and text without a newline are stored unchanged, and carriage
     * returns are left in place.
     */
    public void setRecomGood(String recomGood) {
        if(recomGood!=null && recomGood.contains("\n")){
            this.recomGood = recomGood.replaceAll("\n"," ");
        }else{
            this.recomGood = recomGood;
        }
    }
}
