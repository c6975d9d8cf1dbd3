/*
 * Names who sent a chat message and decides, for the current viewer, which of three direction
 * codes a message shows with. Each constant stores its number as a string in direct, and both
 * getMessageDirectForService overloads compare against and return these strings.
 */
package com.prisavel.app.car.entity;

public enum MessageDirect {
    /** 来自客服 */
    FromService(2),
    /** 来自机主 */
    FromCustomer(1),
    /** 来自不是我的客服 */
    FromServiceNotMe(3);

    public String direct;

    public static MessageDirect getDirectFromService() {
        return FromService;
    }

    public static MessageDirect getDirectFromCustomer() {
        return FromCustomer;
    }

    public static MessageDirect getDirectFromServiceNotMe() {
        return FromServiceNotMe;
    }

	/**
	 * Converts the number once so that comparisons with message direct strings can use equals;
	 * FromCustomer's 1 becomes "1".
	 */
	private MessageDirect(int value) {
		this.direct = String.valueOf(value);
	}
	
	/**
	 * A customer message (direct "1") returns "1", and a non-service viewer sees every other
	 * message as "2". For a service viewer with serviceSelfId 42: senderId 0 with adminid "42"
	 * gives "2", senderId 0 with adminid "7" gives "3", senderId 42 gives "2", and any other
	 * non-zero senderId gives "3". A null message returns null.
	 */
	public static String getMessageDirectForService(boolean isService,int serviceSelfId,ServiceChatMessage message){
		if(message == null){
			return null;
		}else{
			if(getDirectFromCustomer().direct.equals(message.getDirect())){
				return getDirectFromCustomer().direct;
			}else{
				if(isService){
					if(message.getSenderId() == 0 && String.valueOf(serviceSelfId).equals(message.getAdminid())){
						return getDirectFromService().direct;
					}else if(message.getSenderId() == 0 && !String.valueOf(serviceSelfId).equals(message.getAdminid())){
						return getDirectFromServiceNotMe().direct;
					} else {
						if(message.getSenderId()!=0 && message.getSenderId()==serviceSelfId){
							return getDirectFromService().direct;
						}else{
							return getDirectFromServiceNotMe().direct;
						}
					}
				}else{
					return getDirectFromService().direct;
				}
			}
		}
	}
    
	
	/**
	 * Same as the three-argument form, except that the sender and adminid checks run only when
	 * isGroup is true; in a non-group chat a service viewer sees every non-customer message as
	 * "2".
	 */
	public static String getMessageDirectForService(boolean isService,boolean isGroup,int serviceSelfId,ServiceChatMessage message){
		if(message == null){
			return null;
		}else{
			if(getDirectFromCustomer().direct.equals(message.getDirect())){
				return getDirectFromCustomer().direct;
			}else{
				if(isService){
					if(isGroup){
						if(message.getSenderId() == 0 && String.valueOf(serviceSelfId).equals(message.getAdminid())){
							return getDirectFromService().direct;
						}else if(message.getSenderId() == 0 && !String.valueOf(serviceSelfId).equals(message.getAdminid())){
							return getDirectFromServiceNotMe().direct;
						}else{
							if(message.getSenderId()!=0 && message.getSenderId()==serviceSelfId){
								return getDirectFromService().direct;
							}else{
								return getDirectFromServiceNotMe().direct;
							}
						}
					}else{
						return getDirectFromService().direct;
					}
				}else{
					return getDirectFromService().direct;
				}
			}
		}
	}
}
