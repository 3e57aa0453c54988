package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.standin.StandInServer;

import java.io.File;

import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The stand-in server of the tests, started once on a free loopback port, and engine settings pointing at it.
 */
final class StandIn {

	private static StandInServer server = null;
	private static int port = 0;

	private StandIn() {
	}

	static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = new StandInServer();
			port = server.start(0).getAddress().getPort();
		}
		return server;
	}

	static String url(String path) throws Exception {
		server();
		return "http://localhost:" + port + path;
	}

	/**
	 * @return the reply of the run of the request on the deployed process, run on a thread of its own
	 */
	static CompletableFuture<Element> runAsync(Engine engine, String process, String request) throws Exception {
		Document envelope = DOMUtil.getInstance().parse(new File(request));
		return CompletableFuture.supplyAsync(() -> {
			try {
				return engine.run(process, envelope);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, r -> new Thread(r).start());
	}

	/**
	 * @return the settings of an engine using the stand-in's services, monitoring on
	 */
	static Properties settings(Path repository, boolean standalone) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("repository", repository.toString());
		settings.setProperty("standalone", String.valueOf(standalone));
		settings.setProperty("governance", url("/gov"));
		settings.setProperty("humantask", url("/humantask"));
		settings.setProperty("monitoring", "true");
		settings.setProperty("monitoring-server", url("/monitoring"));
		settings.setProperty("host", "localhost");
		return settings;
	}
}
