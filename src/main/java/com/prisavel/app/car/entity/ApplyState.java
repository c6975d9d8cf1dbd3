/*
 * States an apply request can take; BindApply parcels them by name.
 */
package com.prisavel.app.car.entity;

public enum ApplyState {
	
	Applying, Rejected, Agreed, Read, Unknown;

}
