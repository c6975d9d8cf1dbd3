/*
 * Saves the outcome of an XMPP resource bind to SharedPreferences. BindStanzaFilter lets through
 * only Bind stanzas of type result. processPacket, used behind that filter, stores the bound JID.
 * If the stanza has a "keys" extension in the messagehelper namespace, it also stores the
 * cipherKey and macKey values. ExtendedBindIQProvider builds that extension from a keys element
 * inside the bind.
 */
package com.prisavel.app.car.xmpp;

import android.content.Context;
import android.content.SharedPreferences;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Bind;

public class BindPacketListener implements org.jivesoftware.smack.StanzaListener {

    private static final String NS_MESSAGEHELPER = "http://www.prisavel.com/ns/messagehelper";
    private static final String SP_KEYS = "messageHelperKeys";

    private final Context context;

    public BindPacketListener(Context context) {
        this.context = context;
    }

    @Override
    public void processPacket(org.jivesoftware.smack.packet.Stanza packet) throws SmackException.NotConnectedException {
        // This unchecked cast depends on the listener being registered with BindStanzaFilter,
        // which admits only Bind instances.
        org.jivesoftware.smack.packet.Bind bind = (org.jivesoftware.smack.packet.Bind)packet;
        org.jivesoftware.smack.packet.DefaultExtensionElement extKeys = (org.jivesoftware.smack.packet.DefaultExtensionElement)bind.getExtension("keys", NS_MESSAGEHELPER);

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sp = context.getSharedPreferences(SP_KEYS, 0);
        String jid = bind.getJid();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("jid", jid);

        // With no keys extension, only jid is rewritten, and any earlier cipherKey and macKey
        // entries stay as they were.
        if (extKeys != null) {
            String cipherKey = extKeys.getValue("cipherKey");
            String macKey = extKeys.getValue("macKey");
            editor.putString("cipherKey", cipherKey).putString("macKey", macKey);
        }

        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }


    public static class BindStanzaFilter implements org.jivesoftware.smack.filter.StanzaFilter {
        @Override
        public boolean accept(org.jivesoftware.smack.packet.Stanza packet) {
            if (!(packet instanceof org.jivesoftware.smack.packet.Bind)) {
                return false;
            }

            org.jivesoftware.smack.packet.Bind bind = (Bind) packet;
            // Only result IQs pass, so outgoing set requests are not stored.
            return bind.getType() == org.jivesoftware.smack.packet.IQ.Type.result;
        }
    }
}
