/*
 * Parses a headlineType element by hand, reading the text of its type child and returning a
 * HeadlineTypeExtension that carries that value.
 */
package com.solveren.im.module.extension;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HeadlineTypeProvider extends ExtensionElementProvider<HeadlineTypeExtension> {

	@Override
	public HeadlineTypeExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		String headLineType = "";

		boolean done = false;
		// Walks parser events until the closing headlineType tag. If no type child appears the
		// result keeps the empty string; if several appear, the last one wins.
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();

			if (eventType == XmlPullParser.START_TAG && HeadlineTypeExtension.TYPE.equals(elementName)) {
				headLineType = parser.nextText();
			}

			// nextText() already consumes the </type> tag, so stop at the end of the extension element
			if (eventType == XmlPullParser.END_TAG && HeadlineTypeExtension.ELEMENTNAME.equals(elementName)) {
				done = true;
			}
		}

		HeadlineTypeExtension extension = new HeadlineTypeExtension();
		extension.setType(headLineType);
		return extension;
	}
}
