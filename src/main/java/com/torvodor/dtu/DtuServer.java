/*
 * Singleton that runs the DTU server on Apache MINA. start binds an NIO acceptor with the DTU
 * codec, a logging filter and a cached thread pool, installs DtuMessageHandler, starts the
 * CloseSessionTaskManager task and reports to an optional listener. It also holds one current
 * client session, set from outside, which sendMessage and stopEcuUpload write to, along with
 * device info and a sequence counter for outgoing headers. setPort and setListener take effect
 * only when called before start. stop cancels the task, unbinds the port, closes every managed
 * session and disposes the acceptor.
 */
package com.torvodor.dtu;

import com.prisaren.util.LogUtils;
import com.torvodor.dtu.exception.DtuException;
import com.torvodor.dtu.message.DtuEndReporting;
import com.torvodor.dtu.message.DtuReportDeviceInfo;
import com.torvodor.dtu.task.CloseSessionTaskManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * DTU服务器<br/>
 * <p>
 * <b>本类</b>负责DTU服务器的连接、启动、停止及发送消息到DTU客户端等工作<br/>
 */
public class DtuServer {
	public static final int EXCEPTION_CODE_PORT_ALREADY_USE = 0;	//服务器端口被占用的异常码

	public static interface DtuServerListener {

		/**
		 * 当服务器启动成功后会调用
		 */
		public void onStart();

		/**
		 * 当服务器启动发生异常时会调用
		 */
		public void onStartException(int exceptionCode);
	}

	public static String LOG_TAG = DtuServer.class.getSimpleName();

	private static DtuServer instance = null;
	private HashMap<String, String> propMap;
	private NioSocketAcceptor acceptor = null;
	private int port = 8111;
	private DtuServerListener listener;
	private IoSession session;
	private DtuReportDeviceInfo deviceInfo;
	private boolean isClientConnected;

	/**
	 * getSeqId pre-increments this short, so after 32767 the next value returned is -32768.
	 */
	private volatile short seqId = 0;// 流水号

	private DtuServer() {
	}

	public static HashMap<String, String> getPropMap() {
		return getInstance().propMap;
	}
	
	protected void setPropMap(HashMap<String, String> map){
		propMap = map;
	}

	public static DtuServer getInstance() {
		// The first call creates the instance, and every later call returns that same one.
		return instance == null ? instance = new DtuServer() : instance;
	}

	/**
	 * 启动DTU服务器
	 * @throws DtuException 
	 */
	public void start() throws DtuException {
		acceptor = new NioSocketAcceptor();
		acceptor.getSessionConfig().setReadBufferSize(2048);// 接收缓冲区大小
		// A session with neither reads nor writes for 10 seconds is reported idle to the handler.
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);// 连接空闲时间10秒

		// 注册过滤器
		acceptor.getFilterChain().addLast("dtuFilter", new ProtocolCodecFilter(new DtuCodecFactory()));
		acceptor.getFilterChain().addLast("logger", new LoggingFilter("DteServerLogger"));
		// Filter order matters: inbound data passes the codec and logger on the I/O thread first,
		// so the pool threads only receive decoded messages.
		acceptor.getFilterChain().addLast("threadPool", new ExecutorFilter(Executors.newCachedThreadPool()));

		acceptor.setHandler(new DtuMessageHandler());
		// A static MINA setting: every IoBuffer allocated after this point, in the whole process,
		// uses heap memory.
		IoBuffer.setUseDirectBuffer(false);
		try {
			acceptor.bind(new InetSocketAddress(port));
			CloseSessionTaskManager.getInstance().startTask();
		} catch (IOException e) {
			// Any IOException from bind or from starting the task is reported as the port-in-use
			// code. The listener hears about it before the DtuException is thrown.
			if (listener != null) {
				listener.onStartException(EXCEPTION_CODE_PORT_ALREADY_USE);
			}
			throw new DtuException("端口"+port+"已被占用");
		}
		LogUtils.i(LOG_TAG, "服务已启动，监听端口：" + port + "......");
		if (listener != null) {
			listener.onStart();
		}
	}

	/**
	 * 发送停止终端上传消息指令
	 */
	public void stopEcuUpload() {
		if (session != null && session.isConnected()) {
			DtuEndReporting dtuEndReport = new DtuEndReporting();
			// Without device info, the header keeps whatever DTU number DtuEndReporting starts
			// with.
			if (deviceInfo != null) {
				dtuEndReport.getHeader().setDtuNum(deviceInfo.getDeviceNumber());
			}
			// Each message uses up a fresh sequence number, even if the write later fails.
			dtuEndReport.getHeader().setSeqID(this.getSeqId());
			session.write(dtuEndReport);
		}
	}
	
	/**
	 * 向当前客户端发送一条消息
	 * @param message
	 */
	public void sendMessage(Object message){
		if (session != null && session.isConnected()) {
			session.write(message);
		}
	}

	/**
	 * 停止DTU服务器
	 */
	public synchronized void stop() {
		CloseSessionTaskManager.getInstance().cancelTask();
		if (acceptor != null) {
			// 解除端口绑定
			acceptor.unbind();
			// 强制每个会话都关闭
			Iterator<Long> it = acceptor.getManagedSessions().keySet().iterator();
			// Unbinding first stops new sessions from arriving. close(false) then lets each
			// existing session flush its queued writes before it closes.
			while (it.hasNext()) {
				IoSession session = acceptor.getManagedSessions().get(it.next());
				session.close(false);
			}
			// 停止服务
			acceptor.dispose();
			acceptor = null;
		}
	}

	public boolean isStarted() {
		// False before start, after stop, and whenever the acceptor exists but is not active.
		return acceptor != null ? acceptor.isActive() : false;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public NioSocketAcceptor getAcceptor() {
		return acceptor;
	}

	public void setListener(DtuServerListener listener) {
		this.listener = listener;
	}

	public boolean isClientConnected() {
		return isClientConnected;
	}

	public void setClientConnected(boolean isClientConnected) {
		this.isClientConnected = isClientConnected;
	}

	public IoSession getSession() {
		return session;
	}

	public void setSession(IoSession session) {
		this.session = session;
	}

	public DtuReportDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DtuReportDeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	// 流水号自增（+1），并返回相应值
	public short getSeqId() {
		return ++seqId;
	}

	// 设置流水号
	public void setSeqId(short seqId) {
		this.seqId = seqId;
	}

}
