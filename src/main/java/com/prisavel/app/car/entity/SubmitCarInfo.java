/*
 * Holds the values sent when a user binds a vehicle: the user id, device code, plate, type,
 * length, load and remark. Getters and setters expose them without any checks.
 */
package com.prisavel.app.car.entity;

//对象提交用户绑定车辆的参数

public class SubmitCarInfo {
		private String CUserId;
		private String CDevCde;
		private String CLcnNo;
		private String CType;
		private String CLength;
		/**
		 * NWeight is a boxed Float, so it can stay null when no load is given, whereas the length
		 * is kept as free text.
		 */
		private Float NWeight;
        private String CRmk;
       //用户id
		public String getCUserId() {
			return CUserId;
		}
		public void setCUserId(String cUserId) {
			CUserId = cUserId;
		}
		//车辆编号 
		public String getCDevCde() {
			return CDevCde;
		}
		public void setCDevCde(String cDevCde) {
			CDevCde = cDevCde;
		}
		//车牌
		public String getCLcnNo() {
			return CLcnNo;
		}
		public void setCLcnNo(String cLcnNo) {
			CLcnNo = cLcnNo;
		}

		//类型
		public String getCType() {
			return CType;
		}
		public void setCType(String cType) {
			CType = cType;
		}

		//车长
		public String getCLength() {
			return CLength;
		}
		public void setCLength(String cLength) {
			CLength = cLength;
		}

		//载重
		public Float getNWeight() {
			return NWeight;
		}
		public void setNWeight(Float nWeight) {
			NWeight = nWeight;
		}

		//备注
		public String getCRmk() {
			return CRmk;
		}
		public void setCRmk(String cRmk) {
			CRmk = cRmk;
		}
}
