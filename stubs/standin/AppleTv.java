// Stand-in for an Apple TV (AirPlay receiver), a device that can't be had here: a plain stand-in that advertises
// _airplay._tcp with JmDNS on an address of this machine and takes PUT /photo over HTTP, keeping the bytes of each
// picture it got and answering 200. Started by the tests, which can also have it leave the LAN.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AppleTv
{
	private final List<byte[]> photos = new CopyOnWriteArrayList<byte[]>();
	private JmDNS jmdns;

	/** Listens on a free port of the address and advertises it there under the given name. */
	public static AppleTv start(InetAddress address, String name) throws IOException
	{
		final AppleTv tv = new AppleTv();
		HttpServer http = HttpServer.create(new InetSocketAddress(address, 0), 0);
		http.createContext("/photo", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				int code = 405;
				if ("PUT".equals(exchange.getRequestMethod()))
				{
					ByteArrayOutputStream got = new ByteArrayOutputStream();
					InputStream in = exchange.getRequestBody();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) got.write(buffer, 0, n);
					tv.photos.add(got.toByteArray());
					code = 200;
				}
				exchange.sendResponseHeaders(code, -1);
				exchange.close();
			}
		});
		http.start();
		tv.jmdns = JmDNS.create(address, name);
		tv.jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name, http.getAddress().getPort(), "model=AppleTV"));
		return tv;
	}

	/** Leaves the LAN: its service is unregistered. */
	public void leave() throws IOException
	{
		jmdns.close();
	}

	/** The bodies of the PUT /photo requests, in the order they came. */
	public List<byte[]> photos()
	{
		return photos;
	}
}
