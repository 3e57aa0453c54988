package fr.belmerix.gind.workflow.engine.message.binding.soap;

import fr.belmerix.gind.workflow.engine.message.BindingOutputMessageAdapter;

/**
 * Messages replied in the body of SOAP document/literal responses.
 */
public class SoapBindingOutputMessageAdapter implements BindingOutputMessageAdapter {
}
