/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.control;

import ikr.simlib.control.simulationcontrol.callbacks.SimulationControlManager;
import ikr.simlib.events.calendar.Calendar;
import ikr.simlib.events.time.PointInTime;
import ikr.simlib.random.RandomNumberGenerator;
import ikr.simlib.statistics.Statistic;

/**
 * One simulation run. Create it before the model: it sets up a fresh calendar, control manager,
 * statistics registry and system random number generator. Then build the model and call run.
 */
public class Simulation {

	public Simulation() {
		Calendar.reset();
		SimulationControlManager.reset();
		Statistic.clearRegistry();
		RandomNumberGenerator.resetSystemRNG();
	}

	/**
	 * Runs the start callbacks, every event up to stopTime, then the stop callbacks; events still
	 * pending at the end run their ifNeverRun callbacks.
	 */
	public void run(PointInTime stopTime) {
		SimulationControlManager.getInstance().startSimulation(this);
		Calendar.getInstance().runUntil(stopTime);
		SimulationControlManager.getInstance().stopSimulation();
		Calendar.getInstance().cancelPendingEvents();
	}
}
