/*
 * A bounded FIFO queue that, on every store decision, records whether the message is dropped and
 * writes a trace line. The line holds the queue length, the cumulative lost units and messages,
 * and one loss flag per known flow. Flows are keyed by the TCP source port of Ethernet frames.
 * Each new flow takes a loss-probability statistic from a pool filled at construction, and the
 * statistic is updated with a loss or no-loss sample per message. The map keeps first-seen order,
 * which fixes the order of the per-flow columns.
 */
package ikr.protocolsupport.algorithms.queuingDisciplines;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.EthernetFrame;
import ikr.protocolsupport.messages.IPPacket;
import ikr.protocolsupport.messages.TCPMessage;
import ikr.simlib.algorithms.queuingDisciplines.BoundedFIFOQDisc;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.statistics.probability.ProbabilityStatistic;
import ikr.simlib.statistics.probability.StdProbabilityStatistic;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class PerFlowTracingBoundedFIFOQDisc extends BoundedFIFOQDisc implements Tracing {
	 LineWriter writer = null;
	 int lostUnits = 0;
	 int lostMessages = 0; 
	 int loss;
	 
	 protected final Map<Integer, ProbabilityStatistic> mapOfStats;	
	 protected final LinkedList<ProbabilityStatistic> listOfStats;
	 
	 ////////////////////////////////////////////////////
	 // Constructor
	 public PerFlowTracingBoundedFIFOQDisc(SimNode ownNode, Parameters pars) { 
		 // The queue size parameter has no default here, unlike the flow count.
		 this(ownNode, pars, pars.get(ownNode, "MaxSizeInUnits").asInteger());					
	 }
	 public PerFlowTracingBoundedFIFOQDisc(SimNode ownNode, Parameters pars, int size) { 
		 super(ownNode, size);
		 // Trace lines go to a CSV file named after the node's full name.
		 writer = new LineWriter(simNode.getFullName()+".csv");				
		 writer.writeHeader(getHeader());
		 	
		 mapOfStats = new LinkedHashMap<Integer, ProbabilityStatistic>();
		 listOfStats = new LinkedList<ProbabilityStatistic>();
		 // The pool holds one loss statistic per expected flow, one by default; the bound is read
		 // from the parameters again on each iteration.
		 for(int i = 0; i<pars.getOrUseDefault(simNode, "MaxNumOfFlows", "1").asInteger(); i++ ) {
			 listOfStats.add(new StdProbabilityStatistic(simNode.createChildNode("LossFlow"+i)));
		 }
	 }	 
	 
	 /**
	  * A null writer turns off all trace output, and the constructor then writes no header.
	  */
	 public PerFlowTracingBoundedFIFOQDisc(SimNode ownNode, int size, int maxNumFlows, LineWriter writer) {
		 super(ownNode, size);
		 this.writer = writer;

		 if (this.writer!=null) {
			 this.writer.writeHeader(getHeader());			
		 }
		 		 
		 
		 mapOfStats = new LinkedHashMap<Integer, ProbabilityStatistic>();
		 listOfStats = new LinkedList<ProbabilityStatistic>();
		 for(int i = 0; i<maxNumFlows; i++ ) {
			 listOfStats.add( new StdProbabilityStatistic(simNode.createChildNode("LossFlow"+i)) );
		 }
	 }
	 public static PerFlowTracingBoundedFIFOQDisc createInstance(SimNode ownNode, Parameters pars) {		
		 return new PerFlowTracingBoundedFIFOQDisc(ownNode, pars);
	 }
	 public static PerFlowTracingBoundedFIFOQDisc createInstance(SimNode ownNode, Parameters pars, Integer size) {			
		 return new PerFlowTracingBoundedFIFOQDisc(ownNode, pars, size);
	 }	 
	 
	 ////////////////////////////////////////////////
	 // Queuing discipline methods
	 @Override
	 public boolean wouldStore(Message msg) {
		 //let parent class tell us whether msg would be stored in QDisc
		 boolean wouldStore = super.wouldStore(msg);
		 
		 //find corresponding flow ID
		 ProbabilityStatistic stat = null;		 
		 // Port 0 stands for a message that is not TCP over Ethernet; such messages update no
		 // per-flow statistic.
		 int tcpPort = 0;
		 if (msg instanceof EthernetFrame) {
			 IPPacket packet =  new IPPacket((DataMessage) msg);
			 if (packet.nextIsTCP()) {
				 TCPMessage tcpmsg = new TCPMessage((DataMessage) msg);
				 tcpPort = tcpmsg.getSourcePortNum();
				 stat = mapOfStats.get(tcpPort);
				 if (stat == null) {
					 //new flow arrived
					 if (listOfStats.size()>0) {
						 stat = listOfStats.pop();
						 mapOfStats.put(tcpPort, stat);					 
					 }
				 }
			 }
		 }
		 
		 String lossPerFlow = "";
		 loss = 0;		 
		 if (!wouldStore) {
			 //update overall lost packets and units
			 lostUnits+= msg.getLength();
			 lostMessages++;
			 loss = 1;
			 
			 //packet lost, save it in helper data structure
			 if (stat != null) {
				 stat.update(1, true);
			 }			 			 
			 			 
			 //Loss event per flow
			 if (writer != null) {
				 // The number of columns grows as flows arrive, so earlier lines are shorter than
				 // later ones. A lost message from a flow without its own map entry yields all
				 // zeros.
				 for (int key : mapOfStats.keySet()) {
					if (key == tcpPort) {
						lossPerFlow+=writer.getDelimiter() + "1";
						
					} else {				
						lossPerFlow+=writer.getDelimiter() + "0";
					}
				 }
			 }
		 } else {
			 if (stat != null) {
				 stat.update(1, false);
			 }
			 
			//No loss for any flow
			if (writer != null) {
				for (int i = 0; i<mapOfStats.size(); i++) {
					lossPerFlow+=writer.getDelimiter() + "0"; 
				}
			}
		 }
								
		 if (writer != null) { 
			 writer.write(getCurrentNumberOfUnits() + writer.getDelimiter() +
					      lostUnits + writer.getDelimiter() +
					      lostMessages + 
					      lossPerFlow);
		 }
		 return wouldStore;
	}

	////////////////////////////////////////////////
	// Methods from interface Tracing
	@Override
	public String getStatus() {			
		return null;
	}
	@Override
	public String getStatus(String key) {
		return null;
	}
	
	@Override
	public String getHeader() {		
		// Needs a non-null writer, since the delimiter is read from it.
		return "#time" + writer.getDelimiter() +
	           "current queue length" + writer.getDelimiter() +
			   "total number of lost units" +  writer.getDelimiter() +
	           "total number of lost messages" + writer.getDelimiter() +
	           "1 if loss occurred for each flow";
	}
	@Override
	public void setLineWriter(LineWriter writer) {
		// Only swaps the writer; unlike the constructors, it writes no header.
		this.writer = writer;
		
	}
}
