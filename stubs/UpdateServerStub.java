// STAND-IN for the maker's update server, for trying GarmeDor out; not part of the product.
// It serves the given version file (plain text, e.g. "1.2.3") at every path, read anew on each request.
// Run: java stubs/UpdateServerStub.java <port> <version file>  (port 0 = a free port);
// it prints its address, to pass as -Dcom.garmedor.updateUrl=<address>.
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServerStub {

	public static void main(String[] args) throws Exception {
		Path file = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("http://localhost:" + server.getAddress().getPort() + "/version.txt");
	}
}
