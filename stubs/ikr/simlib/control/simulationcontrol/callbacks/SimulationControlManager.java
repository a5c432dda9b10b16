/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.control.simulationcontrol.callbacks;

import ikr.simlib.control.Simulation;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls the registered callbacks, in the order of registration, when the simulation starts and
 * stops.
 */
public class SimulationControlManager {

	private static SimulationControlManager instance = new SimulationControlManager();

	private final List<StartSimulationCallbackI> startCallbacks = new ArrayList<StartSimulationCallbackI>();
	private final List<StopSimulationCallbackI> stopCallbacks = new ArrayList<StopSimulationCallbackI>();

	public static SimulationControlManager getInstance() {
		return instance;
	}

	public static void reset() {
		instance = new SimulationControlManager();
	}

	public void registerStartSimulationCallback(StartSimulationCallbackI callback) {
		startCallbacks.add(callback);
	}

	public void registerStopSimulationCallback(StopSimulationCallbackI callback) {
		stopCallbacks.add(callback);
	}

	public void startSimulation(Simulation sim) {
		for (StartSimulationCallbackI callback : new ArrayList<StartSimulationCallbackI>(startCallbacks)) {
			callback.handleStartSimulation(sim);
		}
	}

	public void stopSimulation() {
		for (StopSimulationCallbackI callback : new ArrayList<StopSimulationCallbackI>(stopCallbacks)) {
			callback.handleStopSimulation();
		}
	}
}
