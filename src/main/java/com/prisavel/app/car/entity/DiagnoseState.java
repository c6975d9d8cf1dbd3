/*
 * Five diagnosis states, Unknown through Deleted; ordinal() follows the order in which they are
 * declared.
 */
package com.prisavel.app.car.entity;

public enum DiagnoseState {
    Unknown,Diagnosing,Read,UnRead,Deleted
}
