/*
 * Routes messages to consumers by a FiveTuple key. The lookup, insert and remove methods all
 * derive the key through the protected getFiv hook, so a subclass that overrides it changes the
 * keying of all three at once. Matching relies on FiveTuple's equals and hashCode.
 */
package ikr.protocolsupport.algorithms.messageclassificators;

import ikr.protocolsupport.net.FiveTuple;
import ikr.simlib.algorithms.MessageClassificator;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FiveTupelClassificator<Consumer> implements MessageClassificator<FiveTuple, Consumer>{
	/**
	 * Insertion-ordered, so getConsumers and getEntrySet iterate in the order keys were first
	 * added; putting an existing key again replaces its consumer without moving it.
	 */
	private LinkedHashMap<FiveTuple, Consumer> consumers;

	public FiveTupelClassificator(){
		this.consumers = new LinkedHashMap<FiveTuple, Consumer>();
	}
	
	public FiveTupelClassificator(SimNode ownNode, Parameters pars){
		this();
	}
	
	@SuppressWarnings("rawtypes")
	public static FiveTupelClassificator createInstance(SimNode ownNode, Parameters pars){
		return new FiveTupelClassificator(ownNode, pars);
	}
	
	@Override
	public Consumer getConsumer(Message msg) {
		FiveTuple fiv = getFiv(msg);
		if(consumers.containsKey(fiv)) return consumers.get(fiv);
		return null;
	}

	public void removeConsumer(Message msg) {
		consumers.remove(getFiv(msg));
	}

	@Override
	public void insertConsumer(Message msg, Consumer c) {
		consumers.put(getFiv(msg), c);
	}

	@Override
	public Collection<Consumer> getConsumers() {
		return this.consumers.values();
	}

	@Override
	public Set<Map.Entry<FiveTuple, Consumer>> getEntrySet() {
		return this.consumers.entrySet();
	}
	
	/**
	 * Holt den FiveTuple der Message, der als Schluessel dient.
	 */
	protected FiveTuple getFiv(Message msg){
		return FiveTuple.getFiv(msg);
	}
}
