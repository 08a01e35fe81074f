// STAND-IN for the maker's licence server, for trying GarmeDor out; not part of the product.
// It refuses every key (HTTP 403). Run: java stubs/LicenseServerStub.java <port>  (0 = a free port);
// it prints its address, to pass as -Dcom.garmedor.licenseServer=<address>.
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServerStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] body = "key refused\n".getBytes();
			exchange.sendResponseHeaders(403, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
	}
}
