package com.torvodor.dtu;

import com.prisaren.util.LogUtils;
import com.torvodor.dtu.message.DtuAuth;
import com.torvodor.dtu.message.DtuMessageRoot;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class DtuClient {
	public static String LOG_TAG = DtuClient.class.getSimpleName();
	private static DtuClient instance = null;
	
	private String dtuServer_ip = null;
	private int dtuServer_port = 0;
	private IoConnector connector = null;
	private ConnectFuture future = null;
	private IoSession session = null;
	private boolean isConnection = false;

	public void init(String ip, int port) {
		this.dtuServer_ip = ip;
		this.dtuServer_port = port;
	}

	private static DtuClient getInstance() {
		if (instance == null) {
			instance = new DtuClient();
		}
		return instance;
	}


	public boolean connectToServer() {
		// 创建客户端连接器.
		connector = new NioSocketConnector();

		// 设置过滤器
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new DtuCodecFactory()));

		// 设置消息处理器
		connector.setHandler(new DtuMessageHandler_client());

		try {
			// awaitUninterruptibly blocks the caller until MINA settles the attempt. Any exception
			// during connect or getSession lands in the catch below and leaves isConnection false.
			future = connector.connect(new InetSocketAddress(dtuServer_ip, dtuServer_port));
			// 等待连接创建完成
			future.awaitUninterruptibly();
			// 获得session
			session = future.getSession();
			isConnection = true;
		} catch (Exception e) {
			isConnection = false;
			LogUtils.e(LOG_TAG, "主链路连接失败,服务器:"+dtuServer_ip+":"+dtuServer_port);
		}
		return isConnection;
	}

	/**
	 * 发送消息
	 * 
	 * @param msg
	 */
	public boolean SendMessage(DtuMessageRoot msg) {
		boolean bRet = false;
		try {
			// Returns false without writing when there is no session or it has dropped. True only
			// means the write was handed to MINA, which sends it asynchronously.
			if (session != null && session.isConnected()) {
				session.write(msg);
				bRet = true;
			}
		} catch (Exception ex) {
			bRet = false;
			System.out.println("send msg error:"+ex.getMessage());
			LogUtils.e(LOG_TAG, ex.getMessage());
		}
		return bRet;
	}

	/**
	 * 关闭连接
	 */
	public void disconnect() {
		if (connector != null) {
			// 连接失败时没有session
			if (session != null) {
				// close(true) closes at once without waiting for queued writes.
				session.close(true);
			}
			connector.getFilterChain().clear();
			connector.dispose();
			connector = null;
		}
	}
	
	public static void main(String args[]){
		DtuClient client = DtuClient.getInstance();
		client.init(System.getProperty("dtu.server.ip", "127.0.0.1"), Integer.getInteger("dtu.server.port", 8111));
		
		boolean isConn = client.connectToServer(); 
		if (isConn){
			DtuAuth auth = new DtuAuth();
			auth.getHeader().setDtuNum("13800010001");
			auth.getHeader().setSeqID(1);
			auth.setCode("1111");
			client.SendMessage(auth);
			
			try {
				// The pause gives the asynchronous write, and any reply, time to happen before
				// disconnect closes the session.
				Thread.sleep(3000);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		client.disconnect();
		
	}
}
