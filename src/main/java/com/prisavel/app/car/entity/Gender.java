/*
 * Three gender values, with ordinals 0 for Female, 1 for Male and 2 for Unknown.
 */
package com.prisavel.app.car.entity;

public enum Gender {
	Female, Male, Unknown
}
