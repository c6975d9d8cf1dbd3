/*
 * Holds one record with the keys shown in the sample JSON below, every value kept as a String,
 * plus a numeric time that the sample does not contain.
 */
package com.prisavel.app.car.entity;

public class QueryInfo {
	/* {
		  "ErrNum": "1",
		  "DSR": "0.90",
		  "DemeritPoints": "3",
		  "PunishMoney": "200",
		  "ErrAddr": "S216-39km",
		  "ErrAction": "超速20%-50%",
          "year": "2016",
          "md": "06-15"
		}*/
	 private String errNum;
	 /**
	  * Values that look numeric, such as DSR, DemeritPoints and PunishMoney, stay strings here, so
	  * callers must parse them before comparing or doing arithmetic.
	  */
	 private String dsr;
	 private String demeritPoints;
	 private String punishMoney;
	 private String errAddr;
	 private String errAction;
	 /**
	  * The date is split over two fields: year holds the year and md holds month and day joined by
	  * a hyphen, as in the sample.
	  */
	 private String year;
	 private String md;
	 /**
	  * time is the only non-String field and has no key in the sample, so it is filled separately
	  * through setTime.
	  */
	 private long time;
	public String getErrNum() {
		return errNum;
	}
	public void setErrNum(String errNum) {
		this.errNum = errNum;
	}
	public String getDsr() {
		return dsr;
	}
	public void setDsr(String dsr) {
		this.dsr = dsr;
	}
	public String getDemeritPoints() {
		return demeritPoints;
	}
	public void setDemeritPoints(String demeritPoints) {
		this.demeritPoints = demeritPoints;
	}
	public String getPunishMoney() {
		return punishMoney;
	}
	public void setPunishMoney(String punishMoney) {
		this.punishMoney = punishMoney;
	}
	public String getErrAddr() {
		return errAddr;
	}
	public void setErrAddr(String errAddr) {
		this.errAddr = errAddr;
	}
	public String getErrAction() {
		return errAction;
	}
	public void setErrAction(String errAction) {
		this.errAction = errAction;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public String getMd() {
		return md;
	}
	public void setMd(String md) {
		this.md = md;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	 
}
