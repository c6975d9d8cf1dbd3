/*
 * Sends customer comments and reads comment types and a user's replies through the invoker's named
 * actions, building ValueText and Feedback lists from the JSON by hand. Both reading methods
 * return null rather than an empty list when nothing is found.
 */
package com.prisavel.app.car.service.impl;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.Feedback;
import com.prisavel.app.car.entity.ValueText;
import com.prisavel.app.car.service.LeaveMsgService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaveMsgServiceImpl implements LeaveMsgService{
	
	private ApiInvoker api;
	
	public LeaveMsgServiceImpl(ApiInvoker api){
		this.api = api;
	}
	
	@Override
	public void addComment(String type, String sex, String cnm, String tel,
			String cde, String lcnNo, String cnt, String imgUrl) {
		// The keys are the server's field names. Every field except the image URL is put even when
		// null.
		Map<String, Object> prod = new HashMap<String, Object>();
		prod.put("CType", type);
		prod.put("CSex", sex);
		prod.put("CCnm", cnm);
		prod.put("CTel", tel);
		prod.put("CCde", cde);
		prod.put("CLcnNo", lcnNo);
		prod.put("CCnt", cnt);
		if(!TextUtils.isEmpty(imgUrl))
		prod.put("CImgUrl", imgUrl);
		// The response is ignored, so the caller gets no confirmation of the save.
		api.invoke("replyBizAction.addComment",prod);
	}

	@Override
	public List<ValueText> getType() {
		JsonNode node = api.invoke("baseCodeBizAction.getCustomServiceType");
		List<ValueText> list = new ArrayList<ValueText>();
		if(node != null && node.isArray()){
			for(int i=0; i<node.size();i++){
				ValueText vt = new ValueText();
				// Each element must have "value" and "text": a missing key makes get return null,
				// and asText then throws.
				vt.setValue(node.get(i).get("value").asText()); 
				vt.setText(node.get(i).get("text").asText());
				list.add(vt);
			}
		}
		// list is never null at this point, so this only turns an empty list into null.
		if(list == null || list.size() == 0){
			list=null;
		}
		return list;
	}
	@Override
	public List<Feedback> getUserReply(Integer pageNo, Integer pageSize,String userId) {
		Map<String, Object> prod = new HashMap<String, Object>();
		prod.put("page_no", pageNo);
		prod.put("page_size", pageSize);
		prod.put("CUserId", userId);
		
		JsonNode node = api.invoke("replyBizAction.getUserReplyList",prod);
		List<Feedback> list = new ArrayList<Feedback>();
		if(node != null && node.isArray()){
			for(int i=0; i<node.size();i++){
				Feedback fb = new Feedback();
				// Unlike in getType, every field here is optional; a missing key leaves that
				// Feedback property unset.
				if(node.get(i).get("CImgUrl") != null){
					fb.setImg(node.get(i).get("CImgUrl").asText());
				}
				if(node.get(i).get("CCnm") != null){
					fb.setTitle(node.get(i).get("CCnm").asText());
				}
				if(node.get(i).get("ReplyTCrtTm") != null){
					fb.setTime(node.get(i).get("ReplyTCrtTm").asText());
				}
				if(node.get(i).get("CCnt") != null){
					fb.setContent(node.get(i).get("CCnt").asText());
				}
				if(node.get(i).get("CReplyId") != null){
					fb.setId(node.get(i).get("CReplyId").asText());
				}
				if(node.get(i).get("CommentCCnt") != null){
					fb.setCommentCCnt(node.get(i).get("CommentCCnt").asText());
				}
				
				list.add(fb);
			}
		}
		if(list == null || list.size() == 0){
			list=null;
		}
		return list;
	}



}
