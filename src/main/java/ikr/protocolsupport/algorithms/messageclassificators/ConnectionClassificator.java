package ikr.protocolsupport.algorithms.messageclassificators;

import ikr.protocolsupport.net.FiveTuple;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/**
 * {@link FiveTupelClassificator} mit ignorieren der Richtung der 
 * TCP-Verbindung.
 * Das Tupel wird so ausgerichtet, dass die Client-IP als kleiner angesehen wird als die Server-IP.
 */
public class ConnectionClassificator<C> extends FiveTupelClassificator<C>{

	public ConnectionClassificator() {}

	/**
	 * The parameters are not read. The implicit super() still creates the consumer map, so this
	 * instance is ready to use.
	 */
	public ConnectionClassificator(SimNode ownNode, Parameters pars){
	}
	
	@SuppressWarnings("rawtypes")
	public static ConnectionClassificator createInstance(SimNode ownNode, Parameters pars){
		return new ConnectionClassificator(ownNode, pars);
	}
	
	@Override
	protected FiveTuple getFiv(Message msg) {
		//Beide Richtungen einer Verbindung auf denselben FiveTuple abbilden
		FiveTuple fiv=FiveTuple.getFiv(msg);
		if(fiv!=null)
			fiv=(fiv.getClientIP().getHostAddress().compareTo(fiv.getServerIP().getHostAddress())<0? fiv:fiv.getPeerFiveTuple());
		return fiv;
	}
}
