/*
 * Starts and stops the socket service using a properties file loaded from the classpath. launch
 * loads the message definitions, reads the port, builds an RSA key pair from the modulus and the
 * two exponents, stores the key pair in DtuData, and only then starts the DtuServer singleton.
 * stop shuts the same singleton down. Every failure during launch is logged and rethrown, so the
 * caller always sees it.
 */
package com.torvodor.dtu;

import com.prisaren.util.LogUtils;
import com.torvodor.dtu.exception.DtuException;
import com.torvodor.dtu.param.MessageIDParam;
import com.torvodor.dtu.util.PropertyUtil;
import com.torvodor.dtu.util.RSAUtil;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;

/**
 * 808Platform服务启动类、属性等文件装载处理
 */
public class DtuServerLauncher {
	/**
	 * The tag is taken from DtuServer's simple name, so this launcher's log lines appear under
	 * that name.
	 */
	public static String LOG_TAG = DtuServer.class.getSimpleName();

	/**
	 * 808Platform服务启动，传入配置文件路径(如果为null,则使用默认值dtuServer.properties)
	 * 
	 * @param propertiesPath
	 *            配置文件地址，一般为dtuServer.properties文件路径地址
	 */
	public void launch(String propertiesPath) throws Exception {
		try {
			if (propertiesPath == null) {
				propertiesPath = "dtuServer.properties";
			}
			MessageIDParam.initMessageObject();
			// 加载配置文件，获取服务端口，并设置配置信息
			HashMap<String, String> properties = PropertyUtil
					.getConfigFromClassPath(propertiesPath);
			DtuServer.getInstance().setPropMap(properties);
			String portString = properties.get("port");
			// A missing or non-numeric port makes Integer.valueOf throw NumberFormatException,
			// which is handled by the generic catch below.
			DtuServer.getInstance().setPort(Integer.valueOf(portString));

			// 加载用于后台数据加密解密的非对称密钥对，同时设置到参数中去
			String n = properties.get("RSA.n");
			String publicE = properties.get("RSA.public.e");
			String privateE = properties.get("RSA.private.e");

			PublicKey publicKey = RSAUtil.generatePublicKey(n, publicE);
			PrivateKey privateKey = RSAUtil.generatePrivateKey(n, privateE);
			// Both keys share the same modulus n and differ only in their exponent.
			KeyPair serverKeyPair = new KeyPair(publicKey, privateKey);
			DtuData.setServerKeyPair(serverKeyPair);

			// Started last, so a bad port or a failure building the keys stops launch before the
			// server ever runs.
			DtuServer.getInstance().start();
			LogUtils.i(LOG_TAG, "808Socket服务启动成功！监听端口为【" + portString + "】");
		} catch (IOException e) {
			LogUtils.e(LOG_TAG, "服务启动出错，找不到配置文件：" + propertiesPath);
			throw e;
		} catch (DtuException e) {
			LogUtils.e(LOG_TAG, "服务启动出错，" + e.getMessage());
			throw e;
		} catch (Exception e) {
			LogUtils.e(LOG_TAG, "服务启动出错，请检查配置文件参数设置是否正确");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 停止808服务接口
	 */
	public void stop() {
		DtuServer.getInstance().stop();
		LogUtils.i(LOG_TAG, "808Socket服务已关闭!");
	}
}
