package ikr.protocolsupport.entities.generators;

import ikr.protocolsupport.messages.AtBtMessage;
import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.entities.generators.Generator;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.Duration;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.exceptions.SimulationException;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.random.RandomNumberGenerator;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * This generator parses ATBT trace files with space-separated columns.
 * 
 * The first column is read as the arrival time (in seconds). The columns from the offset
 * (default 2) on are values, either plain numbers or prefixed with a type letter
 * (a, b or t) and one separator character, e.g.,
 * 
 * 15 5.54802 a=0.000211647 b=0.371435
 * 
 * The generator reads a line from the trace, parses the arrival time, and 
 * then schedules the next message at the point in simulation time which is given in 
 * this "arrival time" column (unless it is in the past). Then the next line is read, etc.
 * If an IAT distribution is given, it is used instead of the arrival times from the trace.
 *
 */
public class AtBtParsingGenerator extends Generator {
	
	protected ContinuousDistribution transactionIATDist;
	
	/**
	 * Multiplies the arrival times read from the trace. It is only used when no IAT distribution
	 * is set. For example, 15 with a factor of 0.5 gives 7.5 s.
	 */
	protected double arrivalTimeScalingFactor = 1;

	protected String traceFileName;
	
	protected BufferedReader traceReader;
	
	private  PointInTime nextEventTime = PointInTime.ZERO;
	
	private AtBtMessage message = null;
	
	/**
	 * Index of the first value column. Column 0 is the arrival time, and columns before the offset
	 * are not parsed as values.
	 */
	private int offset = 2;

		
	
	/**
	 * 
	 * @param ownNode
	 * @param traceFileName
	 * @param iatDistribution Artificially changes the interarrival times of the messages. If null, times from trace are used
	 */
	public AtBtParsingGenerator(SimNode ownNode, String traceFileName, ContinuousDistribution iatDistribution) {
		super(ownNode);
		
		this.transactionIATDist = iatDistribution;
		this.traceFileName = traceFileName;
		
		try {
			traceReader = new BufferedReader(new FileReader(traceFileName));
		}
		catch (Exception e) { throw new SimulationException("Error opening ATBT trace file " + traceFileName); }
	}
	
	public static AtBtParsingGenerator createInstance(SimNode ownNode, Parameters pars) {
		return new AtBtParsingGenerator(ownNode, pars);
	}
	
	public AtBtParsingGenerator(SimNode ownNode, String traceFileName, double arrivalTimeScalingFactor) {
		this(ownNode, traceFileName, (ContinuousDistribution) null);
		
		this.arrivalTimeScalingFactor = arrivalTimeScalingFactor;
	}
	
	public AtBtParsingGenerator(SimNode ownNode, String traceFileName) {
		this(ownNode, traceFileName, (ContinuousDistribution) null);
	}
	
	public AtBtParsingGenerator(SimNode ownNode, Parameters pars) {
		super(ownNode);
		
		// Load IAT distribution. If no distribution was specified, use measurements from trace as IATs.
		if(pars.hasParameter(ownNode, "TransactionIATDist")) {
			// An IAT distribution takes precedence. When it is given, ArrivalTimeScalingFactor is
			// not read at all.
			transactionIATDist = pars.get(simNode, "TransactionIATDist")
					.asInstance(ContinuousDistribution.class, simNode.createChildNode("TransactionIATDist"), pars, RandomNumberGenerator.getSystemRNG());			
		}
		// Instead apply arrival time scaling factor
		else if (pars.hasParameter(ownNode, "ArrivalTimeScalingFactor")) {
			arrivalTimeScalingFactor = pars.getOrUseDefault(ownNode, "ArrivalTimeScalingFactor", "1.0").asDouble();
		}
		
		traceFileName = pars.get(ownNode, "TraceFile").asString();
		
		try {
			traceReader = new BufferedReader(new FileReader(traceFileName));
		}
		catch (Exception e) { throw new SimulationException("Error opening ATBT trace file " + traceFileName); }
	}
	
	protected Message createMessage() {
		return message;
	}
	
	protected void readNextLine() {
		
		String line = null;
		
		try {
			line = traceReader.readLine();			
		}
		catch(Exception e) {
			throw new SimulationException("error while reading from ATBT trace file");
		}
		
		// Running out of lines ends the simulation with an error, so the trace must cover the
		// whole run.
		if(line == null)
			throw new SimulationException("End of ATBT trace file reached!");
		
		// Columns must be separated by exactly one space. A double space yields an empty token,
		// and the substring call below fails on it.
		String[] tokens = line.split(" ");		
		// At least one value column is required after the offset.
		if(tokens.length < offset + 1)
			throw new SimulationException("Invalid line in ATBT file (too short): " + line);

		
		if(transactionIATDist != null) {
			// With a distribution, times are relative to now, and the arrival column of the trace
			// is ignored.
			nextEventTime = Calendar.getInstance().getSystemTime()
					.plus(Duration.fromSeconds(transactionIATDist.next()));			
		} else {
			// Trace times are absolute simulation times in seconds.
			nextEventTime = PointInTime.fromSeconds(Double.valueOf(tokens[0]) * arrivalTimeScalingFactor);			
		}



		double values[] = new double[tokens.length - offset];
		String types[] = new String[tokens.length - offset];
		
		for(int i = offset; i < tokens.length; i++) {
			// A prefixed token is a type letter, one separator character, then the number. For
			// example, "a=0.000211647" gives type "a" and value 0.000211647. For unprefixed
			// values, the type stays null.
			String nextType = tokens[i].substring(0, 1);
			if(nextType.equals("a") || nextType.equals("b") || nextType.equals("t")) {
				values[i-offset] = Double.parseDouble(tokens[i].substring(2));
				types[i - offset] = tokens[i].substring(0, 1);
			}
			else
				values[i-offset] = Double.parseDouble(tokens[i]);
		}		
		
		message = new AtBtMessage(values, types);
	}
	
	protected PointInTime getNextEventTime(PointInTime currentTime) {	
		
		// Each call consumes one line and rebuilds the message that createMessage returns, so a
		// message always matches the most recently read line.
		readNextLine();
		
		// Times already in the past fire at the current time instead.
		if(nextEventTime.isAfterOrEqual(currentTime)) {
			return nextEventTime;
		} else {
			// In this case, fire immediately.
			return currentTime;
		}
	}
	
	public void setOffset(int offset) {
		// Without a distribution, the arrival time must stay in column 0, which is outside the
		// value columns, so the offset must be at least 1.
		if(transactionIATDist == null && offset < 1)
			throw new SimulationException("No IAT given: use artifical distribution or first row in trace file");
		
		this.offset = offset;
	}
}
