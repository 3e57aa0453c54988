package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * The start: java fr.belmerix.gind.workflow.engine.Main settings.properties process-resource request.xml. Deploys the
 * process resource (a zip, or a folder with the process file and its world models), runs the request (a SOAP
 * envelope whose body is runSync or runASync) and prints the reply envelope.
 */
public class Main {

	public static void main(String[] args) {
		try {
			Properties settings = new Properties();
			try (FileReader in = new FileReader(args[0])) {
				settings.load(in);
			}
			Engine engine = new Engine(settings);
			String process = engine.deploy(new File(args[1])).getServiceQName().getLocalPart();
			Document request = DOMUtil.getInstance().parse(new File(args[2]));
			Document reply = DOMUtil.getInstance().newDocument();
			reply.appendChild(reply.importNode(engine.run(process, request), true));
			System.out.println(XMLPrettyPrinter.print(SOAPSender.createSOAPMessageRequest(reply, null)));
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
