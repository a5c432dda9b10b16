/*
 * Turns a text file into a message stream, one line per message, with gaps drawn from an
 * interarrival distribution. The file is opened once in the constructor and the reader stays open,
 * so each createMessage call consumes the next line in order. Reaching the end of the file stops
 * the run with a SimulationException rather than wrapping around.
 */
package ikr.protocolsupport.entities.generators;

import ikr.protocolsupport.messages.AppDataMessage;
import ikr.simlib.distributions.Distribution;
import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.entities.generators.Generator;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * This generator parses text files with line-separated data.
 * Every line is sent out to the output port as an {@link AppDataMessage}.
 * 
 *
 */
public class LineParsingGenerator extends Generator {
	
	protected ContinuousDistribution transactionIATDist;

	protected String fileName;
	
	protected BufferedReader fileReader;

	public LineParsingGenerator(SimNode ownNode, String traceFileName, ContinuousDistribution iatDistribution) {
		super(ownNode);
		
		this.transactionIATDist = iatDistribution;
		this.fileName = traceFileName;
		
		try {
			fileReader = new BufferedReader(new FileReader(traceFileName));
		}
		catch (Exception e) { 
			throw new SimulationException("Error opening ATBT trace file " + traceFileName); 
		}
	}
					
	/**
	 * Both the TransactionIATDist and FileName parameters are read unconditionally, so a
	 * configuration that lacks either one cannot build this generator.
	 */
	public LineParsingGenerator(SimNode ownNode, Parameters pars) {
		super(ownNode);

		transactionIATDist = pars.get(ownNode, "TransactionIATDist")
				.asInstance(ContinuousDistribution.class, simNode.createChildNode("TransactionIATDist"), pars, Distribution.getDefaultRNG());				
		
		fileName = pars.get(ownNode, "FileName").asString();
		
		try {
			fileReader = new BufferedReader(new FileReader(fileName));
		}
		catch (Exception e) { throw new SimulationException("Error opening file " + fileName); }
	}
	
	public static LineParsingGenerator createInstance(SimNode ownNode, Parameters pars) {
		return new LineParsingGenerator(ownNode, pars);
	}

	@Override
	protected Message createMessage() {
		String line = null;
		
		try {
			line = fileReader.readLine();			
		}
		catch(Exception e) {
			throw new SimulationException("error while reading from ATBT trace file");
		}
		
		if(line == null)
			throw new SimulationException("End of ATBT trace file reached!");

		
		// readLine has already stripped the line terminator, and getBytes uses the platform
		// default charset, so a line such as abc becomes a three-byte payload.
		return new AppDataMessage(line.getBytes());
	}

	@Override
	protected PointInTime getNextEventTime(PointInTime currentTime) {	
		
		// The currentTime argument is not used; the result is the calendar's system time plus one
		// sample, e.g. a sample of 0.5 at time 10 s gives 10.5 s.
		return Calendar.getInstance().getSystemTime()
				.plus(Duration.fromSeconds(transactionIATDist.next()));
	}	
}
