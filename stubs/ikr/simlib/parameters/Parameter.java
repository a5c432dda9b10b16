/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.parameters;

import ikr.simlib.model.SimNode;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * One parameter value, read as the type the caller asks for.
 */
public class Parameter {

	private final String key;
	private final String value;

	public Parameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String asString() {
		return value;
	}

	public int asInteger() {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ParameterException(key + " = " + value + " is no integer.");
		}
	}

	public long asLong() {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new ParameterException(key + " = " + value + " is no long.");
		}
	}

	public double asDouble() {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new ParameterException(key + " = " + value + " is no number.");
		}
	}

	public boolean asBoolean() {
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		throw new ParameterException(key + " = " + value + " is no boolean.");
	}

	public <E extends Enum<E>> E asEnum(Class<E> type) {
		try {
			return Enum.valueOf(type, value);
		} catch (IllegalArgumentException e) {
			throw new ParameterException(key + " = " + value + " is none of " + Arrays.toString(type.getEnumConstants()));
		}
	}

	/**
	 * The value names a class. It is created by its static createInstance(node, pars, more...) or,
	 * without one, by a public constructor taking these arguments, and must be a type.
	 */
	public <T> T asInstance(Class<T> type, SimNode node, Parameters pars, Object... more) {
		Object[] arguments = new Object[more.length + 2];
		arguments[0] = node;
		arguments[1] = pars;
		System.arraycopy(more, 0, arguments, 2, more.length);
		Object instance;
		try {
			Class<?> named = Class.forName(value);
			try {
				instance = MethodUtils.invokeStaticMethod(named, "createInstance", arguments);
			} catch (NoSuchMethodException e) {
				instance = ConstructorUtils.invokeConstructor(named, arguments);
			}
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new ParameterException(key + ": creating " + value + " failed: " + e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ParameterException(key + ": cannot create " + value + " with " + arguments.length + " arguments: " + e);
		}
		if (!type.isInstance(instance)) {
			throw new ParameterException(key + ": " + value + " is no " + type.getName());
		}
		return type.cast(instance);
	}
}
