/*
 * Static helpers that turn key/value pairs into a flat JSON object string and send it as a custom
 * message through the XmppService registered with the application. The service reference is looked
 * up once, when the class loads.
 */
package com.prisavel.app.car.xmpp;

import android.text.TextUtils;

import com.prisavel.app.car.app.AndroidApplication;

import java.util.Map;
import java.util.TreeMap;

public class XmppHelp {

    /**
     * This is resolved once, at class initialization, so the application must already provide the
     * service by then.
     */
    private static XmppService xmppService = AndroidApplication.getApplication().getService(XmppService.class);
    private XmppHelp(){
        // The constructor throws even if it is invoked reflectively, which keeps the class
        // static-only.
        throw new AssertionError("not allow instance");
    }



    public static void sendLeaveMessageToXmpp(String serviceUserJid,String serviceRoleName){
        if(!TextUtils.isEmpty(serviceUserJid)&&!TextUtils.isEmpty(serviceRoleName)){
            // A TreeMap sorts the keys, so the payload is always {"seatName":"x","type":"leave"}.
            Map<String,String> params=new TreeMap<>();
            params.put("seatName",serviceRoleName);
            params.put("type","leave");
            xmppService.sendCustomMessage(serviceUserJid, getMsg(params));
        }
    }


    public static void sendWelcomeMessageToXmpp(String serviceUserJid,Map<String,String> params){
        // If the JID is empty or params is null, nothing is sent.
        if(!TextUtils.isEmpty(serviceUserJid)&&params!=null) {
            xmppService.sendCustomMessage(serviceUserJid, getMsg(params));
        }
    }


    /**
     * Each entry becomes "key":"value" in the map's iteration order, so {a=1, b=2} gives
     * {"a":"1","b":"2"} and an empty map gives "{}".
     */
    private static String getMsg(Map<String, String> params){
        if(params==null){
            return "";
        }
        boolean isStrat=false;
        StringBuilder sb=new StringBuilder();
        sb.append("{");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The flag adds a comma before every entry except the first.
            if(isStrat){
                sb.append(",");
            }
            isStrat=true;
            sb.append("\""+entry.getKey()+"\"");
            sb.append(":");
            sb.append("\""+entry.getValue()+"\"");
        }
        sb.append("}");
        return sb.toString();

    }




}
