/*
 * Builds one client endpoint and one server endpoint on two protocol stacks and, for
 * generator-driven traffic, wires a message generator into the client and sinks onto both
 * endpoints. The parameter constructor picks the endpoint kind and generator from TrafficType; it
 * reads transport, network protocol, congestion control and port from the parameters first. The
 * deprecated constructors instead create time-controlled endpoints and post calendar events that
 * start greedy sending at startTime and optionally stop it at stopTime. clientGenerator is
 * non-null only for the generator-driven traffic types, and attachTwoPointMeterClientToServer
 * depends on that.
 */
package ikr.protocolsupport.net;

import ikr.protocolsupport.entities.endpoints.BidirectionalConnectionEndpoint;
import ikr.protocolsupport.entities.endpoints.DistributionTimeControlledConnectionEndpoint;
import ikr.protocolsupport.entities.endpoints.GeneratorVolumeControlledConnectionEndpoint;
import ikr.protocolsupport.entities.endpoints.GreedyConnectionEndpoint;
import ikr.protocolsupport.entities.endpoints.ParametersTimeControlledConnectionEndpoint;
import ikr.protocolsupport.entities.endpoints.TimeControlledConnectionEndpoint;
import ikr.protocolsupport.entities.generators.AtBtParsingGenerator;
import ikr.protocolsupport.entities.generators.DelayBasedGenerator;
import ikr.protocolsupport.tcpinterface.Stack;
import ikr.simlib.distributions.continuous.ContinuousDistribution;
import ikr.simlib.distributions.discrete.DiscreteDistribution;
import ikr.simlib.entities.Entity;
import ikr.simlib.entities.generators.Generator;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.entities.sinks.Sink;
import ikr.simlib.events.CalendarCallback;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.meters.TwoPointMeter;
import ikr.simlib.meters.time.TimeMeter;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;
import ikr.simlib.random.IndependentRNGFactory;
import ikr.simlib.random.RandomNumberGenerator;
import ikr.simlib.statistics.UnweightedSampleCollector;
import ikr.simlib.statistics.sample.StdSampleStatistic;

public class BiDirectionalConnection extends Entity {

	private enum TrafficType {
		Greedy,
		Std,				// old GeneratorVolumeControlledConnectionEndpoint with no parameters
		AtBtParsing,
		Parameters,			// old ParametersTimeControlledConnectionEndpoint
		ParametersTime,
		GeneratorVolume,	// old GeneratorVolumeControlledConnectionEndpoint
		DistributionTime,
		GeneratorVolumeGeneratorIAT,
		GeneratorVolumeGeneratorDelay
	}

	private final BidirectionalConnectionEndpoint clientEP, serverEP;

	/**
	 * Field initializers run after the super constructor call, so simNode set up by Entity is
	 * already available here.
	 */
	private final Sink clientSink = new Sink(simNode.createChildNode("ClientSink"));
	private final Sink serverSink = new Sink(simNode.createChildNode("ServerSink"));

	@Deprecated
	public BiDirectionalConnection(final SimNode ownNode, final Stack client, final Stack server,
			final boolean sendBidirectional) {
		// Equal start and stop times of ZERO schedule the greedy start at time zero and no stop
		// event.
		this(ownNode, client, server, sendBidirectional, PointInTime.ZERO, PointInTime.ZERO);
	}

	@Deprecated
	public BiDirectionalConnection(final SimNode ownNode, final Stack client, final Stack server,
			final boolean sendBidirectional, final PointInTime startTime, final PointInTime stopTime) {
		super(ownNode);
		// Stored before scheduling because the start callback reads it only when the event
		// executes.
		bidirectional = sendBidirectional;

		serverEP = new TimeControlledConnectionEndpoint(simNode.createChildNode("Server"), server,
				true, null, null, null, null, null, null, null, null, null);
		clientEP = new TimeControlledConnectionEndpoint(simNode.createChildNode("Client"), client,
				false, null, null, null, null, null, null, null, null, null);
		scheduleGreedyConnectionSetup(startTime, stopTime);
	}

	public BiDirectionalConnection(final SimNode ownNode, final Parameters pars, final Stack[] stacks) {
		// The Client and Server parameters are indices into stacks; an index outside the array
		// throws ArrayIndexOutOfBoundsException.
		this(ownNode, pars, stacks[pars.get(ownNode, "Client").asInteger()], stacks[pars.get(ownNode, "Server").asInteger()]);
	}

	public BiDirectionalConnection(final SimNode ownNode, final Parameters pars,
			final Stack client, final Stack server) {
		super(ownNode);


		FiveTuple.TransportProtocol transP = pars.getOrUseDefault(simNode,
				"TransportLayerProtocol", "TCP").asEnum(FiveTuple.TransportProtocol.class);
		Stack.NetworkProtocol netP = pars.getOrUseDefault(simNode, "NetworkLayerProtocol", "IPv4")
				.asEnum(Stack.NetworkProtocol.class);

		SimNode srvSimNode = simNode.createChildNode("Server");
		SimNode clntSimNode = simNode.createChildNode("Client");

		String srvCC = null;
		String clntCC = null;
		Integer port = null;

		// For a non-TCP transport, congestion control and port stay null and are passed to the
		// endpoint factories as such. The values "<default>" and "-1" are also mapped to null.
		if (transP == FiveTuple.TransportProtocol.TCP) {
			srvCC = pars.getOrUseDefault(srvSimNode, "CongestionControl", "<default>").asString();
			srvCC = srvCC.equals("<default>") ? null : srvCC;
			port = pars.getOrUseDefault(srvSimNode, "Port", "-1").asInteger();
			port = port == -1 ? null : port;
			clntCC = pars.getOrUseDefault(clntSimNode, "CongestionControl", "<default>").asString();
			clntCC = clntCC.equals("<default>") ? null : clntCC;
		}

		// Stays null for the Parameters, ParametersTime, DistributionTime and Greedy cases, which
		// makes the block after the switch skip generator wiring and sinks.
		clientGenerator = null;

		// Warning, deprecated. has been replaced by TrafficType
		TrafficType traff = TrafficType.Greedy;
		// The legacy GeneratorType value only serves as the default for TrafficType, so
		// TrafficType wins when both are set; with neither, the type is Greedy.
		if (pars.hasParameter(simNode, "GeneratorType")) {
			System.out.println("Deprecated use of parameter \"GeneratorType\" for BidirectionalConnection. Use TrafficType instead.");
			traff = pars.get(simNode, "GeneratorType").asEnum(TrafficType.class);
		}

		traff = pars.getOrUseDefault(simNode, "TrafficType", traff.toString()).asEnum(TrafficType.class);

		switch (traff) {
			// Std, GeneratorVolume and GeneratorVolumeGeneratorIAT share one setup.
			case Std:
			case GeneratorVolume:
			case GeneratorVolumeGeneratorIAT:
				// Locals declared in this case stay in scope for the later cases of the switch,
				// which is why those cases assign them without declaring them; each case assigns
				// them before use.
				boolean openNewConnForEachMsg = pars.getOrUseDefault(srvSimNode, "OpenNewConnForEachMsg", "false").asBoolean();
				boolean closeConnWhenDone = pars.getOrUseDefault(srvSimNode, "CloseConnectionWhenDone", "false").asBoolean();


				serverEP = GeneratorVolumeControlledConnectionEndpoint.createServer(srvSimNode, server,
						openNewConnForEachMsg, closeConnWhenDone, netP, transP, port, srvCC);


				openNewConnForEachMsg = pars.getOrUseDefault(clntSimNode, "OpenNewConnForEachMsg", "false").asBoolean();
				closeConnWhenDone = pars.getOrUseDefault(clntSimNode, "CloseConnectionWhenDone", "false").asBoolean();
				clientEP = GeneratorVolumeControlledConnectionEndpoint.createClient(clntSimNode, client,
					serverEP, openNewConnForEachMsg, closeConnWhenDone, clntCC);

				// One generator per connection, keyed by the entity name, feeds both the
				// inter-arrival and the length distribution.
				RandomNumberGenerator myRng = IndependentRNGFactory.getNewRNG(this.getName());

				ContinuousDistribution conDist = pars.get(clntSimNode, "IATDistributionInSeconds")
						.asInstance(ContinuousDistribution.class, clntSimNode.createChildNode("IATDistributionInSeconds"), pars, myRng);
				DiscreteDistribution disDist   = pars.get(clntSimNode, "LengthDistributionInByte")
						.asInstance(DiscreteDistribution.class, clntSimNode.createChildNode("LengthDistributionInByte"), pars, myRng);
				clientGenerator = new StdGenerator(conDist, disDist, simNode.createChildNode("StdGeneratorClient"), null, true);
				clientGenerator.activate();
				break;
			case GeneratorVolumeGeneratorDelay: {
				openNewConnForEachMsg = pars.getOrUseDefault(srvSimNode, "OpenNewConnForEachMsg", "false").asBoolean();
				closeConnWhenDone = pars.getOrUseDefault(srvSimNode, "CloseConnectionWhenDone", "false").asBoolean();


				serverEP = GeneratorVolumeControlledConnectionEndpoint.createServer(srvSimNode, server,
						openNewConnForEachMsg, closeConnWhenDone, netP, transP, port, srvCC);


				openNewConnForEachMsg = pars.getOrUseDefault(clntSimNode, "OpenNewConnForEachMsg", "false").asBoolean();
				closeConnWhenDone = pars.getOrUseDefault(clntSimNode, "CloseConnectionWhenDone", "false").asBoolean();
				clientEP = GeneratorVolumeControlledConnectionEndpoint.createClient(clntSimNode, client,
					serverEP, openNewConnForEachMsg, closeConnWhenDone, clntCC);

				myRng = IndependentRNGFactory.getNewRNG(this.getName());

				conDist = pars.get(clntSimNode, "DelayDistributionInSeconds")
						.asInstance(ContinuousDistribution.class, clntSimNode.createChildNode("DelayDistributionInSeconds"), pars, myRng);
				disDist   = pars.get(clntSimNode, "LengthDistributionInByte")
						.asInstance(DiscreteDistribution.class, clntSimNode.createChildNode("LengthDistributionInByte"), pars, myRng);
				// Same endpoints as the generator-volume cases, but the first distribution is read
				// from DelayDistributionInSeconds. The generator is also handed the server sink's
				// input port.
				clientGenerator = new DelayBasedGenerator(conDist, disDist, simNode.createChildNode("StdGeneratorClient"), null, true);
				((DelayBasedGenerator)clientGenerator).attachSink(serverSink.getInput());
				clientGenerator.activate();
				break;
			}
			case AtBtParsing:
				openNewConnForEachMsg = pars.getOrUseDefault(srvSimNode, "OpenNewConnForEachMsg", "false").asBoolean();
				closeConnWhenDone = pars.getOrUseDefault(srvSimNode, "CloseConnectionWhenDone", "false").asBoolean();


				serverEP = GeneratorVolumeControlledConnectionEndpoint.createServer(srvSimNode, server,
						openNewConnForEachMsg, closeConnWhenDone, netP, transP, port, srvCC);


				openNewConnForEachMsg = pars.getOrUseDefault(clntSimNode, "OpenNewConnForEachMsg", "false").asBoolean();
				closeConnWhenDone = pars.getOrUseDefault(clntSimNode, "CloseConnectionWhenDone", "false").asBoolean();
				clientEP = GeneratorVolumeControlledConnectionEndpoint.createClient(clntSimNode, client,
					serverEP, openNewConnForEachMsg, closeConnWhenDone, clntCC);
				// This generator is configured from the parameters alone, with no distribution or
				// random generator built here.
				clientGenerator = new AtBtParsingGenerator(simNode.createChildNode("AtBtGeneratorClient"), pars);



				clientGenerator.activate();
				break;
			// The endpoints drive their own traffic from the parameters, so no generator is
			// created.
			case Parameters:
			case ParametersTime:
				serverEP = ParametersTimeControlledConnectionEndpoint.createServer(srvSimNode, server,
						netP, transP, port, srvCC, pars);
				clientEP = ParametersTimeControlledConnectionEndpoint.createClient(clntSimNode, client,
					serverEP, clntCC, pars);
				break;
			case DistributionTime:
				serverEP = DistributionTimeControlledConnectionEndpoint.createServer(srvSimNode, server,
						netP, transP, port, srvCC, pars);
				clientEP = DistributionTimeControlledConnectionEndpoint.createClient(clntSimNode, client,
					serverEP, clntCC, pars);
				break;
			case Greedy:
			default:
				// Greedy is also the fallback for any other enum value. The server may start
				// sending on each new server socket, and the client may trigger sending in the
				// reverse direction.
				boolean startSendingOnNewServerSocket = pars.getOrUseDefault(srvSimNode, "startSendingOnNewServerSocket", "false").asBoolean();
				Boolean triggerReverseSending = pars.getOrUseDefault(clntSimNode, "triggerReverseSending", "false").asBoolean();
				serverEP = GreedyConnectionEndpoint.createServer(srvSimNode, server,
					startSendingOnNewServerSocket, netP, transP, port, srvCC);
				clientEP = GreedyConnectionEndpoint.createClient(clntSimNode, client,
					serverEP, triggerReverseSending, clntCC);
				break;
		}

		if (clientGenerator != null) {
			// The generator's messages enter the client endpoint, which sends them over the client
			// stack toward the server.
			clientGenerator.connect("output", clientEP, "input");

			// The optional TimeMeter measures the time from generator output to arrival at the
			// server sink.
			if (pars.getOrUseDefault(simNode, "MeterTransmissionTimes", "false").asBoolean()) {
				// @suppress("Resource leak")
				TimeMeter transmTimeMeter = TimeMeter.createWithDoubleStatistic((UnweightedSampleCollector) new StdSampleStatistic(ownNode.createChildNode("TransferTime")));
				transmTimeMeter.attachFromPort(clientGenerator.getOutput());
				transmTimeMeter.attachToPort(serverSink.getInput());
			}

			// Reached only in the four generator cases, all of which build
			// GeneratorVolumeControlledConnectionEndpoint pairs, so the asserts in connect hold.
			connect();
		}
	}

	private Generator clientGenerator;

	public BidirectionalConnectionEndpoint getServer(){
		return serverEP;
	}

	public BidirectionalConnectionEndpoint getClient(){
		return clientEP;
	}

	private void connect() {
		// Both endpoints' outputs end in sinks, so delivered messages are consumed rather than
		// left at an unconnected port.
		assert (serverEP instanceof GeneratorVolumeControlledConnectionEndpoint);
		assert (clientEP instanceof GeneratorVolumeControlledConnectionEndpoint);

		// connect the sink just to "pop" the generated messages
		// could be replaced by statistics ...
		serverEP.connect("output", serverSink, "input");
		clientEP.connect("output", clientSink, "input");
	}


	/**
	 * The stop callback uses the fiveTuple stored by the start callback. Posting the stop only
	 * when stopTime is after startTime ensures the start has run first.
	 */
	private void scheduleGreedyConnectionSetup(final PointInTime startTime, final PointInTime stopTime) {
		assert (clientEP instanceof TimeControlledConnectionEndpoint);

		Calendar.getInstance().postEvent(
				new CalendarCallback() {
					@Override
					public  void execute() {
						fiveTuple = ((TimeControlledConnectionEndpoint) clientEP).
								connectAndGreedilySendto(serverEP, bidirectional);

					}
				},
				null, // no state required
				startTime
		);

		// Equal or earlier stop times leave the connection running with no stop event.
		if(stopTime.isAfter(startTime)) {
			Calendar.getInstance().postEvent(
					new CalendarCallback() {
						@Override
						public  void execute() {
							((TimeControlledConnectionEndpoint) clientEP).
									stopSendAndReceive(fiveTuple);
						}
					},
					null, // no state required
					stopTime
			);
		}
	}

	/**
	 * Usable only when a generator was created; otherwise clientGenerator is null and this call
	 * throws NullPointerException. Like the transfer-time meter, it spans from generator output to
	 * the server sink input.
	 */
	public void attachTwoPointMeterClientToServer(final TwoPointMeter tpMeter) {
		tpMeter.attachFromPort(clientGenerator.getOutput());
		tpMeter.attachToPort(serverSink.getInput());
	}

	/**
	 * Set only by the deprecated greedy start event and read by its stop event; the parameter
	 * constructor leaves both fields unused.
	 */
	private FiveTuple fiveTuple;
	private boolean bidirectional;
}
