/*
 * Gives every MINA session the same DtuEncoder and DtuDecoder, created once with the factory, so
 * all sessions share these two objects.
 */
package com.torvodor.dtu;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * DTU协议编解码工厂：编码用DtuEncoder，解码用DtuDecoder
 */
public class DtuCodecFactory implements ProtocolCodecFactory {
	private final DtuEncoder encoder = new DtuEncoder();
	private final DtuDecoder decoder = new DtuDecoder();

	@Override
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
