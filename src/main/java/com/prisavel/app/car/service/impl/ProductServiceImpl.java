/*
 * Talks to the shop web server directly over plain HTTP GET for product search and adding to the
 * cart, and goes through the ApiInvoker only for the cart count. Both GET methods build the query
 * string by hand, set 15-second connect and 30-second read timeouts, and read the body as UTF-8
 * only on status 200. searchProduct maps the "data" object's list into Product objects, and
 * joinCar reduces the reply to an integer error code.
 */
package com.prisavel.app.car.service.impl;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prisavel.app.car.Const;
import com.prisavel.app.car.api.ApiInvoker;
import com.prisavel.app.car.entity.Product;
import com.prisavel.app.car.service.ProductService;
import com.prisavel.app.car.util.JsonGetUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ProductServiceImpl implements ProductService {
	
	private ApiInvoker api;
	
	public ProductServiceImpl(ApiInvoker api) {
		this.api = api;
	}

	@Override
	public List<Product> searchProduct(String keyword, String orderBy, Integer orderSeq, Integer pageNo, Integer pagesize, String sessionID) {
		StringBuilder sb = new StringBuilder();
		sb.append(Const.HTML_URL_IP).append("/shop/?act=search");
		sb.append("&keyword=");
		if (keyword != null) {
			try {
				// Only the keyword is URL-encoded; the other values are appended as they are, and
				// null ones appear as the text "null".
				keyword = URLEncoder.encode(keyword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		sb.append(keyword);
		sb.append("&order_seq=");
		sb.append(orderSeq);
		sb.append("&page_no=");
		sb.append(pageNo);
		sb.append("&app=");
		sb.append("yes");
		sb.append("&order_by=");
		sb.append(orderBy);
		sb.append("&page_size=");
		sb.append(pagesize);
		sb.append("&order_seq=");
		sb.append(orderSeq);
		sb.append("&sessionID=");
		sb.append(sessionID);
		
		String Result = "";
		HttpGet httpRequest = new HttpGet(sb.toString());
		// the session id stays out of the log
		Log.d(ProductServiceImpl.class.getName(), "----url="+sb.substring(0, sb.lastIndexOf("&sessionID=")));
		List<Product> list = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
			
			httpRequest.addHeader("Accept", "text/html");
			httpRequest.addHeader("Accept-Encoding", "deflate");
			httpRequest.addHeader("Cache-Control", "no-cache");
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				Result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
			} 
		} catch (Exception e) {
			return list;
		}
		if (Result != null && !"".equals(Result)) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode node = mapper.readTree(Result);
				JsonNode JO = node.get("data");
				if (JO != null) {
					JsonNode JO1 = JO.get("pages");
					JsonNode JO2 = JO.get("list");
					if (JO1!= null && JO2!= null && JO2.isArray()) {
						list = new ArrayList<Product>();
						for (int i = 0; i < JO2.size(); i++) {
							Product product = new Product();
							product.setGoodsId(JsonGetUtils.getAsString(JO2.get(i), "goods_id", ""));
							product.setGoodsName(JsonGetUtils.getAsString(JO2.get(i), "goods_name", ""));
							product.setGoodsPrice(JsonGetUtils.getAsFloat(JO2.get(i), "goods_sale_price", 0));
							product.setGoodsImage(JsonGetUtils.getAsString(JO2.get(i), "goods_app_images", ""));
							// total_count comes from the shared pages object, so every product in
							// the list carries the same overall hit count.
							product.setTotal(JsonGetUtils.getAsInt(JO1, "total_count", 0));
							list.add(product);
						}
						return list;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	public int joinCar(String itemId, String sessionID, String quantity, String biId) {
		// Stays 0 when the request throws, the status isn't 200, or reading error_code fails,
		// since the outer catch absorbs those exceptions.
		int errorCode = 0;
		StringBuilder sb = new StringBuilder();
		sb.append(Const.HTML_URL_IP).append("/shop/newapi/index.php?method=item.cart.add&item_id=");
		sb.append(itemId);
		sb.append("&sessionID=");
		sb.append(sessionID);
		sb.append("&quantity=");
		sb.append(quantity);
		sb.append("&bl_id=");
		sb.append(biId);
		HttpGet httpRequest = new HttpGet(sb.toString());
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
			
			httpRequest.addHeader("Accept", "text/html");
			httpRequest.addHeader("Accept-Encoding", "deflate");
			httpRequest.addHeader("Cache-Control", "no-cache");
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				String Result = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
				if (Result != null && !"".equals(Result)) {
					try {
						ObjectMapper mapper = new ObjectMapper();
						JsonNode node = mapper.readTree(Result);
						JsonNode JO = node.get("error_code");
						// A body without error_code, or with a value that isn't a whole number,
						// throws here and leaves errorCode at 0.
						errorCode = Integer.valueOf(JO.asText());
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					// An empty 200 body is reported as 200, which callers can tell apart from a
					// parsed error_code.
					errorCode = 200;
				}
			} 
		} catch (Exception e) {
			
		}
		return errorCode;
	}

	@Override
	public long cartCount() {
		// Reads "count" from the invoker's reply, giving 0 when it is absent.
		return JsonGetUtils.getAsInt(this.api.invoke("telematicsBizAction.queryShoppingCartCount"), "count", 0);
	}

}
