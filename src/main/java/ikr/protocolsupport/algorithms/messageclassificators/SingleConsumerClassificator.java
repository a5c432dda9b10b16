/*
 * Hands every message to the same single consumer, whatever its content. insertConsumer replaces
 * that consumer, removeConsumer clears it, and the message argument is never read.
 */
package ikr.protocolsupport.algorithms.messageclassificators;

import ikr.simlib.algorithms.MessageClassificator;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class SingleConsumerClassificator<Consumer> implements MessageClassificator<Object, Consumer>{
	private Consumer consumer;
	
	public SingleConsumerClassificator(){
		this.consumer = null;
	}
	
	public SingleConsumerClassificator(SimNode ownNode, Parameters pars){
		this();
	}
	
	@SuppressWarnings("rawtypes")
	public static SingleConsumerClassificator createInstance(SimNode ownNode, Parameters pars){
		return new SingleConsumerClassificator(ownNode, pars);
	}
	
	@Override
	public Consumer getConsumer(Message msg) {
		return this.consumer;
	}

	/**
	 * Clears the consumer even when msg differs from the message passed at insertion.
	 */
	public void removeConsumer(Message msg) {
		this.consumer = null;
	}

	@Override
	public void insertConsumer(Message msg, Consumer c) {
		this.consumer = c;
	}

	/**
	 * Liefert eine Liste mit dem Consumer.
	 */
	@Override
	public Collection<Consumer> getConsumers() {
		// A new list is built on each call, so changes to it do not affect the stored consumer;
		// when none is set, the list holds one null element.
		LinkedList<Consumer> ret = new LinkedList<Consumer>();
		ret.add(this.consumer);
		return ret;
	}

	/**
	 * Wird nicht unterstuetzt, liefert immer null.
	 */
	@Override
	public Set<Map.Entry<Object, Consumer>> getEntrySet() {
		return null;
	}
}
