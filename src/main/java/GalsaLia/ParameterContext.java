package GalsaLia;

/**
 * The context in which a statement's parameters are bound, handed to each ParameterValue.
 */
public class ParameterContext {
}
