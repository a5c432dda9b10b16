/*
 * Stand-in for the simulation library ikr.simlib (outside code, not part of this repository).
 * It holds only what this library calls, plus what a caller needs to build and run a model.
 */
package ikr.simlib.parameters.reflection;

/**
 * Marks a class that can be created by name from two arguments of types A and B, through its
 * static createInstance(A, B).
 */
public interface ReflectionConstructable2<A, B> {
}
