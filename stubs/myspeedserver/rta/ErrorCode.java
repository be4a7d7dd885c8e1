package myspeedserver.rta;

/**
 * Stand-in for the RTA engine's ErrorCode, which a plug-in may report to the engine.
 */
public class ErrorCode
{
}
