/*
 * Carries a location on a stanza, made of address parts (city, district, street, building) and a
 * longitude/latitude pair. toXML writes each non-empty string and each non-zero coordinate as a
 * child element. The nested Provider rebuilds the object by calling the setter named after each
 * child, converting coordinate text to double to fit the setter's parameter type.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.util.StringUtils;

public class LocationMessageExtension implements ExtensionElement {
	
	public static final String ELEMENTNAME = "location";
	
	public static final String NAMESPACE = "http://www.solveren.com/message-extension-location";
	
	private String city;
	
	private String district;
	
	private String street;
	
	private String building;

	/**
	 * Both coordinates default to 0.0, which toXML treats as unset.
	 */
	private double longitude;
	private double latitude;
	
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getBuilding() {
		return building;
	}

	public void setBuilding(String building) {
		this.building = building;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public String getElementName() {
		return ELEMENTNAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		StringBuffer xml = new StringBuffer();
		xml.append("<").append(ELEMENTNAME).append(" xmlns='").append(
				NAMESPACE).append("'>");
		if (city != null && city.length() > 0) {
			xml.append("<city>").append(StringUtils.escapeForXML(city)).append("</city>");
		}
		if (district != null && district.length() > 0) {
			xml.append("<district>").append(StringUtils.escapeForXML(district)).append("</district>");
		}
		if (street != null && street.length() > 0) {
			xml.append("<street>").append(StringUtils.escapeForXML(street)).append("</street>");
		}
		if (building != null && building.length() > 0) {
			xml.append("<building>").append(StringUtils.escapeForXML(building)).append("</building>");
		}
		// Only non-zero coordinates are written, so zero is left out of the XML;
		// negative values such as longitude -73.9 are sent.
		if (longitude != 0.0) {
			xml.append("<longitude>").append(longitude).append("</longitude>");
		}
		if (latitude != 0.0) {
			xml.append("<latitude>").append(latitude).append("</latitude>");
		}
		xml.append("</").append(ELEMENTNAME).append(">");
		return xml;
	}
	
	/**
	 * 解析位置信息消息。
	 */
	public static class Provider extends IntrospectionProvider.PacketExtensionIntrospectionProvider<LocationMessageExtension> {
		
		/**
		 * The introspection parser uses the implicit public no-argument constructor of
		 * LocationMessageExtension to create each instance.
		 */
		public Provider() { 
			super(LocationMessageExtension.class);
		}
		
	}

}
