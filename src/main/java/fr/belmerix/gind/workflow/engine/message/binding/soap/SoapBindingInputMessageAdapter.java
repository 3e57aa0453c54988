package fr.belmerix.gind.workflow.engine.message.binding.soap;

import fr.belmerix.gind.workflow.engine.message.BindingInputMessageAdapter;

/**
 * Messages received in the body of SOAP document/literal requests.
 */
public class SoapBindingInputMessageAdapter implements BindingInputMessageAdapter {
}
