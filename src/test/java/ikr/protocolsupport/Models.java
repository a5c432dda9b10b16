package ikr.protocolsupport;

import ikr.simlib.distributions.continuous.ConstantDistribution;
import ikr.simlib.entities.Entity;
import ikr.simlib.entities.generators.StdGenerator;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.factories.Factory;
import ikr.simlib.messages.Message;
import ikr.simlib.model.SimNode;
import ikr.simlib.ports.input.InputPort;
import ikr.simlib.ports.output.SynchronousOutputPort;
import ikr.simlib.statistics.Statistic;
import ikr.simlib.statistics.rate.StdRateStatistic;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the generator and recording sink at both ends of a model under test.
 */
public final class Models {

	private Models() {
	}

	/** Sends the factory's messages every interArrivalTime seconds, from the start of the run. */
	public static StdGenerator generator(SimNode parent, double interArrivalTime, Factory<Message> factory) {
		return new StdGenerator(new ConstantDistribution(interArrivalTime), null, parent.createChildNode("Generator"),
				factory, true);
	}

	/** Sends what a test hands it on its port "output". */
	public static final class Source extends Entity {
		public final SynchronousOutputPort output = new SynchronousOutputPort(this);

		public Source(SimNode ownNode) {
			super(ownNode);
		}
	}

	/** Takes every message indicated on its port "input" and records it with its time in seconds. */
	public static final class Recorder extends Entity {
		public final List<Message> messages = new ArrayList<Message>();
		public final List<Double> times = new ArrayList<Double>();

		public Recorder(SimNode ownNode) {
			super(ownNode);
			new InputPort(this) {
				@Override
				protected void handleMessageIndication(Message msg) {
					messages.add(getMessage());
					times.add(Double.parseDouble(Calendar.getInstance().getSystemTime().toString()));
				}
			};
		}
	}

	/** The bytes (sum / 8) the rate statistic of that name has counted, read at each of the times. */
	public static List<Double> bytesAt(String statistic, double... seconds) {
		List<Double> bytes = new ArrayList<Double>();
		for (double time : seconds) {
			Calendar.getInstance().postEvent(() -> bytes.add(((StdRateStatistic) Statistic.get(statistic)).getSum() / 8), null,
					PointInTime.fromSeconds(time));
		}
		return bytes;
	}

	public static List<String> lines(Path file) {
		try {
			return Files.readAllLines(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
