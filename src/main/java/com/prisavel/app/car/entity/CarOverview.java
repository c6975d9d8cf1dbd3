/*
 * Holds fleet-wide totals: counts of all, faulted and maintenance vehicles as ints, and summed
 * mileage, oil and gas as floats. All of them are zero until set.
 */
package com.prisavel.app.car.entity;

public class CarOverview {
	private int totalCars;
	private int faultCars;
	private int maintainCars;
	
	/**
	 * The totals are floats, which give about seven significant digits: 123456789 stored here
	 * reads back as 123456792.
	 */
	private float totalMileage;
	private float totalOils;
	private float totalGas;
	public int getTotalCars() {
		return totalCars;
	}
	public void setTotalCars(int totalCars) {
		this.totalCars = totalCars;
	}
	public int getFaultCars() {
		return faultCars;
	}
	public void setFaultCars(int faultCars) {
		this.faultCars = faultCars;
	}
	public int getMaintainCars() {
		return maintainCars;
	}
	public void setMaintainCars(int maintainCars) {
		this.maintainCars = maintainCars;
	}
	public float getTotalMileage() {
		return totalMileage;
	}
	public void setTotalMileage(float totalMileage) {
		this.totalMileage = totalMileage;
	}
	public float getTotalOils() {
		return totalOils;
	}
	public void setTotalOils(float totalOils) {
		this.totalOils = totalOils;
	}
	public float getTotalGas() {
		return totalGas;
	}
	public void setTotalGas(float totalGas) {
		this.totalGas = totalGas;
	}
}
