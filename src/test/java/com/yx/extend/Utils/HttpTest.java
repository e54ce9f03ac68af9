/*
 * Runs HttpUtils get and post against a local server and checks the requests the server records,
 * then parses weather RSS with XmlParser.
 */
package com.yx.extend.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

	@Test
	public void getAndPostAgainstTheServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		try (LocalServer server = new LocalServer()) {
			server.answer = "hello";
			// A space in the path is sent encoded as %20.
			HttpResponse response = HttpUtils.get(context, server.url("/a b"));
			assertEquals("hello", EntityUtils.toString(response.getEntity()));
			assertEquals("GET", server.requests.get(0).method);
			assertEquals("/a%20b", server.requests.get(0).path);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(
					new BasicNameValuePair("name", "x y"), new BasicNameValuePair("Cookie", "sid=7")));
			// The Cookie pair goes out as a header, and only name is form-encoded into the body,
			// with the space as +.
			HttpUtils.post(context, server.url("/pay"), params);
			LocalServer.Request post = server.requests.get(1);
			assertEquals("POST", post.method);
			assertEquals("sid=7", post.cookie);
			assertEquals("name=x+y", post.body);

			server.status = 302;
			// A 302 is returned as is; three requests in all show that no redirect was followed.
			assertEquals(302, HttpUtils.get(context, server.url("/moved")).getStatusLine().getStatusCode());
			assertEquals(3, server.requests.size());
		}
		int closedPort;
		// Binds a free port and then closes it, so nothing listens there and get returns null.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertNull(HttpUtils.get(context, "http://localhost:" + closedPort + "/"));
	}

	@Test
	public void weatherCodeIsTheLastCondition() {
		// Of the two condition elements, the later one, inside item, gives the code; with no
		// condition the result is an empty string.
		assertEquals("32", XmlParser.parseWeatherResult("<rss xmlns:yweather=\"http://x\"><channel>"
				+ "<yweather:condition text=\"Rain\" code=\"11\"/><item>"
				+ "<yweather:condition text=\"Sunny\" code=\"32\"/></item></channel></rss>"));
		assertEquals("", XmlParser.parseWeatherResult("<rss><channel/></rss>"));
	}
}
