// Stand-in for WeChat's API server (a sign-in service, not rebuilt): an in-memory HTTP server on loopback
// that answers the app's four calls, GET or POST alike. Login codes come from the WeChat app stand-in
// (WXAPIFactory) through issueCode(); what it does not know gets errcode and errmsg.
package wxapiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WXApiServer implements HttpHandler {
	private static final Set<String> sCodes = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, String> mOpenIdOfToken = new HashMap<String, String>();
	private final Map<String, String> mOpenIdOfRefreshToken = new HashMap<String, String>();
	private HttpServer mServer;

	public static String issueCode() {
		String code = UUID.randomUUID().toString();
		sCodes.add(code);
		return code;
	}

	public String start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this);
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null) ? new String[0] : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		byte[] body;
		try {
			body = answer(exchange.getRequestURI().getPath(), params).toString().getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject answer(String path, Map<String, String> params) throws JSONException {
		String openid;
		// Any non-null appid and secret are accepted here, unlike WeChat's server, which checks
		// them against the registered app.
		if (path.equals("/sns/oauth2/access_token") && params.get("appid") != null
				&& params.get("secret") != null && sCodes.remove(params.get("code"))) {
			String refreshToken = UUID.randomUUID().toString();
			openid = UUID.randomUUID().toString();
			mOpenIdOfRefreshToken.put(refreshToken, openid);
			return tokens(openid, refreshToken);
		}
		if (path.equals("/sns/oauth2/refresh_token")
				&& (openid = mOpenIdOfRefreshToken.get(params.get("refresh_token"))) != null) {
			return tokens(openid, params.get("refresh_token"));
		}
		openid = mOpenIdOfToken.get(params.get("access_token"));
		if (openid != null && openid.equals(params.get("openid"))) {
			if (path.equals("/sns/userinfo"))
				return new JSONObject().put("openid", openid).put("nickname", "user " + openid.substring(0, 8));
			if (path.equals("/sns/auth"))
				return new JSONObject().put("errcode", 0).put("errmsg", "ok");
		}
		return new JSONObject().put("errcode", 40001).put("errmsg", "unknown code or token");
	}

	private JSONObject tokens(String openid, String refreshToken) throws JSONException {
		String accessToken = UUID.randomUUID().toString();
		mOpenIdOfToken.put(accessToken, openid);
		return new JSONObject().put("access_token", accessToken).put("expires_in", 7200)
				.put("refresh_token", refreshToken).put("openid", openid);
	}
}
