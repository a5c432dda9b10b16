/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.parameters;

import ikr.simlib.model.SimNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The model parameters: values keyed by "Full.Node.Name.ParameterName". They are set one by one or
 * loaded from a text file of "Full.Node.Name.ParameterName = value" lines (blank lines and lines
 * starting with '#' are skipped).
 */
public class Parameters {

	private final Map<String, String> values = new HashMap<String, String>();

	public Parameters() {
	}

	public Parameters(String fileName) throws IOException {
		for (String line : Files.readAllLines(Paths.get(fileName))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int separator = line.indexOf('=');
			if (separator < 0) {
				throw new ParameterException(fileName + ": no '=' in line: " + line);
			}
			set(line.substring(0, separator), line.substring(separator + 1));
		}
	}

	public Parameters set(String key, String value) {
		values.put(key.trim(), value.trim());
		return this;
	}

	public Parameter get(SimNode node, String name) {
		String key = node.getFullName() + "." + name;
		String value = values.get(key);
		if (value == null) {
			throw new ParameterException("Parameter " + key + " is not set.");
		}
		return new Parameter(key, value);
	}

	public Parameter getOrUseDefault(SimNode node, String name, String defaultValue) {
		return hasParameter(node, name) ? get(node, name) : new Parameter(node.getFullName() + "." + name, defaultValue);
	}

	public boolean hasParameter(SimNode node, String name) {
		return values.containsKey(node.getFullName() + "." + name);
	}
}
