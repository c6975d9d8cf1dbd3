/*
 * Parses the child of a bind IQ into a Smack Bind and also captures a custom "keys" element. A
 * pull loop advances event by event. A resource element produces a set-type Bind, and a jid
 * element produces a result-type Bind. Each text child of keys becomes a name/value pair on a
 * DefaultExtensionElement. When the end tag at initialDepth is reached, the extension is attached
 * and the Bind is returned.
 */
package com.prisavel.app.car.xmpp;

import org.jivesoftware.smack.SmackException;
import org.xmlpull.v1.XmlPullParser;

public class ExtendedBindIQProvider extends org.jivesoftware.smack.provider.IQProvider<org.jivesoftware.smack.packet.Bind> {

    @Override
    public org.jivesoftware.smack.packet.Bind parse(org.xmlpull.v1.XmlPullParser parser, int initialDepth) throws org.xmlpull.v1.XmlPullParserException, java.io.IOException, SmackException {
        org.jivesoftware.smack.packet.Bind bind = null;
        org.jivesoftware.smack.packet.DefaultExtensionElement extension = null;
        boolean extensionStarted = false;

        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if ("resource".equals(name)) {
                        // nextText moves the parser to the matching END_TAG, so that end tag never
                        // reaches the END_TAG case below.
                        String resource = parser.nextText();
                        bind = org.jivesoftware.smack.packet.Bind.newSet(resource);
                    } else if ("jid".equals(name)) {
                        String jid = parser.nextText();
                        bind = org.jivesoftware.smack.packet.Bind.newResult(jid);
                    } else if ("keys".equals(name)) {
                        extensionStarted = true;
                        // The element's own name and namespace are used, so a later
                        // getExtension("keys", namespace) lookup matches what the XML carried.
                        extension = new org.jivesoftware.smack.packet.DefaultExtensionElement(parser.getName(), parser.getNamespace());
                    } else {
                        // Unknown elements outside keys are skipped without nextText, so their end
                        // tags do reach the END_TAG case.
                        if (extensionStarted) {
                            String extName = name;
                            // Each child such as cipherKey is read as plain text, and the element
                            // name becomes the value's key.
                            String extValue = parser.nextText();
                            extension.setValue(extName, extValue);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Children of keys are consumed by nextText, so the first END_TAG seen after
                    // keys opens is the closing tag of keys itself.
                    if (extensionStarted) {
                        extensionStarted = false;
                    }
                    // An END_TAG whose depth equals initialDepth closes the bind element.
                    if (parser.getDepth() == initialDepth) {
                        bind.addExtension(extension);
                        return bind;
                    }
                    break;
            }
        }
    }

}
